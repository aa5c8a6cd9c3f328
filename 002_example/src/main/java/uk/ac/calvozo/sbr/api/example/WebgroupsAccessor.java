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
 * A class for fetching information about webgroups from the Webgroups API.
 * 
 */
public final class WebgroupsAccessor {

  private final HttpClient client = new HttpClient();
  
  /**
   * Returns the name of the first group of type "Module" found for a module
   * code.
   * @param moduleCode The module code to search for.
   * @return The group name for the module.
   */
  public String getModuleGroup(String moduleCode) {
    String url = "https://webgroups.example/query/search/name/" 
      + moduleCode;
    GetMethod method = new GetMethod(url);
    Document document = getXMLResponse(method);
    NodeList nodes = document.getElementsByTagName("group");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element groupElement = (Element) nodes.item(i);
      String name = groupElement.getAttribute("name");
      String type = XMLParserUtils.getText(
          XMLParserUtils.getFirstMatchingElement(groupElement, "type"));
      if (type.equals("Module")) {
        return name;
      }
    }
    throw new IllegalArgumentException("Could not find any type=Module groups" +
    		" for the module code " + moduleCode);
  }
  
  /**
   * Returns a List of usercodes that correspond to a provided group name.
   * @param groupName The group name to return the usercodes for.
   * @return A List of usercodes, in no particular order.
   */
  public List<String> getUsersInGroup(String groupName) {
    String url = "https://webgroups.example/query/group/" 
        + groupName + "/details";
    GetMethod method = new GetMethod(url);
    Document document = getXMLResponse(method);
    List<String> usercodes = new ArrayList<String>();
    NodeList nodes = document.getElementsByTagName("user");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element userElement = (Element) nodes.item(i);
      String usercode = userElement.getAttribute("userId");
      usercodes.add(usercode);
    }
    return usercodes;
  }
  
  /**
   * Executes an HTTP method and returns the XML response as a Document.
   * 
   * @param method An HTTP GET method to execute.
   * @return The XML response to the HTTP GET request specified in the method,
   *    as a Document.
   */
  private Document getXMLResponse(HttpMethod method) {
    method.setRequestHeader(new Header("User-Agent", 
        "Sample Author (author@mail.example), IT Services, x00000"));
    try {
      int statusCode = client.executeMethod(method);
      if (statusCode != HttpStatus.SC_OK) {
        System.err.println("Got HTTP status code " + statusCode);
        System.err.println(method.getResponseBodyAsString());
        System.exit(1);
      }
      return XMLParserUtils.parseXmlStream(method.getResponseBodyAsStream());
    } catch (IOException e) {
      throw new IllegalStateException(
          "There was an exception executing the method", e);
    } catch (XMLParsingException e) {
      throw new IllegalStateException("There was a problem accessing the API " 
          + "- the XML was malformed. Please contact api-support@mail.example");
    } finally {
      method.releaseConnection();
    }
  }
}
