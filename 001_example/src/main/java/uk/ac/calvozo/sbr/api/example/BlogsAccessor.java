package uk.ac.calvozo.sbr.api.example;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides user-focused access to the Blogs API.
 */
public final class BlogsAccessor {
	
	private final HttpClient client = new HttpClient();
	
	/**
	 * Returns the user's personal blog, or returns null if they don't have one.
	 * @param usercode The user whose blog information is being requested
	 * @return The user's personal blog, or null if they don't have one
	 */
	public Blog getPersonalBlog(final String usercode) {
		String serviceUrl = "https://blogs.university.example/blogbuilder/sysadmin/blogInfoWebService.spr?userId=" + usercode;
		GetMethod method = new GetMethod(serviceUrl);
		
		// A null document here only means the body could not be parsed as XML. A non-200 status
		// has already ended the process inside getXMLResponse.
		Document document = getXMLResponse(method);
		if (document == null) return null;
		
		NodeList nodes = document.getElementsByTagName("blog");
		for (int i=0; i<nodes.getLength();i++) {
			Element blogElement = (Element) nodes.item(i);
			String title = XMLParserUtils.getText(XMLParserUtils.getFirstMatchingElement(blogElement, "title"));
			String url = XMLParserUtils.getText(XMLParserUtils.getFirstMatchingElement(blogElement, "url"));
			// A blog qualifies only if it is flagged personal and its "indirectory" flag is true.
			// Either flag being false skips it.
			boolean isPersonal = XMLParserUtils.getBooleanValue(blogElement, "personal");
			boolean isHidden = !XMLParserUtils.getBooleanValue(blogElement, "indirectory");
			if (isPersonal && !isHidden) {
				// if there are multiple, the first match is used
				Blog blog = new Blog();
				blog.setTitle(title);
				blog.setUrl(url);
				return blog;
			}
		}
		return null;
	}

	/**
	 * A non-200 status ends the whole process, so callers never see it. An IOException is rethrown
	 * as IllegalStateException, and an unparseable body gives null.
	 */
	private Document getXMLResponse(final HttpMethod method) {
		method.setRequestHeader(new Header("User-Agent", "Sample Developer (developer@mail.example), IT Services, x00000")); // BE NICE!
		try {
			int status = client.executeMethod(method);
			if (status != HttpStatus.SC_OK) {
				System.err.println("Got HTTP status code " + status);
				System.err.println(method.getResponseBodyAsString());
				System.exit(1);
			}
			// The body stream is parsed here, inside the try, because the finally block releases
			// the connection that the stream reads from.
			return XMLParserUtils.parseXmlStream(method.getResponseBodyAsStream());
		} catch (IOException e) {
			throw new IllegalStateException("There was an exception executing the method", e);
		} catch (XMLParsingException e) {
			// unparseable response: treat as no blog
			return null;
		}
		finally {
			// The client is shared by every call on this accessor, so the connection must be
			// handed back on every path, including exceptions.
			method.releaseConnection();
		}
	}
	
	/** Data class representing a user's blog. */
	public static class Blog {
		private String url;
		private String title;
		public String getUrl() { return url;}
		public void setUrl(final String url) {this.url = url;}
		public String getTitle() { return title;}
		public void setTitle(final String title) {this.title = title;}
	}

}
