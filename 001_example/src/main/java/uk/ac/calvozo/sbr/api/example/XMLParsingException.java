package uk.ac.calvozo.sbr.api.example;

/** 
 * Indicates that there was an error parsing some XML.
 */
public final class XMLParsingException extends Exception {

	private static final long serialVersionUID = 8318505171831832814L;

	public XMLParsingException(final String message, final Throwable t) {
		super(message, t);
	}
}
