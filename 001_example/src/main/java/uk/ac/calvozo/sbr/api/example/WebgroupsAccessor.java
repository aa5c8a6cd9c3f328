/*
 * Finds a module's Webgroups group by searching the service by name, then lists the members of a
 * named group. The two public methods build a GET URL, send it through the shared HttpClient via
 * getXMLResponse, and walk the returned DOM. The group name from getModuleGroup is the input that
 * getUsersInGroup expects. A non-200 status ends the process, while IO or XML failures become
 * IllegalStateException.
 */
package uk.ac.calvozo.sbr.api.example;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Provides user-focused access to the Webgroups API.
 */
public final class WebgroupsAccessor {
	
	private final HttpClient client = new HttpClient();
		
	/**
	 * Returns the name attribute of the first group element whose type child reads exactly
	 * "Module". For example, results listing a "Web" group and then a "Module" group give the
	 * second group's name. If no group matches, including an empty result, it throws
	 * IllegalArgumentException.
	 */
	public String getModuleGroup(final String moduleCode) {
		String url = "https://webgroups.university.example/query/search/name/" + moduleCode;
		GetMethod method = new GetMethod(url);
		
		Document document = getXMLResponse(method);

		NodeList nodes = document.getElementsByTagName("group");
		for (int i=0; i<nodes.getLength();i++) {
			Element groupElement = (Element) nodes.item(i);
			String name = groupElement.getAttribute("name");
			String type = XMLParserUtils.getText(XMLParserUtils.getFirstMatchingElement(groupElement, "type"));
			if (type.equals("Module")) {
				return name;
			}
		}
		throw new IllegalArgumentException("Could not find any type=Module groups for the module code " + moduleCode);
	}
	
	/**
	 * Collects the userId attribute of each user element in document order, keeping duplicates; a
	 * group with no user elements gives an empty list.
	 */
	public List<String> getUsersInGroup(final String groupName) {
		String url = "https://webgroups.university.example/query/group/" + groupName + "/details";
		GetMethod method = new GetMethod(url);
		
		Document document = getXMLResponse(method);

		List<String> usercodes = new ArrayList<String>();
		NodeList nodes = document.getElementsByTagName("user");
		for (int i=0; i<nodes.getLength();i++) {
			Element userElement = (Element) nodes.item(i);
			String usercode = userElement.getAttribute("userId");
			usercodes.add(usercode);
		}
		return usercodes;
	}

	/**
	 * A status other than 200 prints the body and calls System.exit(1) rather than throwing. The
	 * finally block releases the connection so the shared client can serve the next call.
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
			return XMLParserUtils.parseXmlStream(method.getResponseBodyAsStream());
		} catch (IOException e) {
			throw new IllegalStateException("There was an exception executing the method", e);
		} catch (XMLParsingException e) {
			throw new IllegalStateException("There was a problem accessing the API - the XML was malformed. Please contact support@mail.example");
		}
		finally {
			method.releaseConnection();
		}
	}
}
