package uk.ac.calvozo.sbr.api.example;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Helper methods for reading the XML responses of the Webgroups and Blogs APIs.
 */
public final class XMLParserUtils {

	/**
	 * Parses an XML response body into a {@link Document}.
	 * @param stream The response body
	 * @return The parsed document
	 * @throws XMLParsingException if the body is not well-formed XML
	 * @throws IOException if the body can't be read
	 */
	public static Document parseXmlStream(final InputStream stream) throws XMLParsingException, IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
		} catch (ParserConfigurationException | SAXException e) {
			throw new XMLParsingException("Could not parse the XML response", e);
		}
	}

	/**
	 * Returns the first element with the given tag name inside the given element, or null if there is none.
	 */
	public static Element getFirstMatchingElement(final Element element, final String tagName) {
		return (Element) element.getElementsByTagName(tagName).item(0);
	}

	/**
	 * Returns the text of the given element, without surrounding whitespace.
	 */
	public static String getText(final Element element) {
		return element.getTextContent().trim();
	}

	/**
	 * Returns the text of the first element with the given tag name inside the given element as a boolean;
	 * false if there is no such element.
	 */
	public static boolean getBooleanValue(final Element element, final String tagName) {
		Element child = getFirstMatchingElement(element, tagName);
		return child != null && Boolean.parseBoolean(getText(child));
	}
}
