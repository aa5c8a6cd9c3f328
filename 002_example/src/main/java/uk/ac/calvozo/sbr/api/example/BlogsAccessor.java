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
 * A class for fetching information about blogs from the Blogs API.
 *
 */
public final class BlogsAccessor {
  
  private final HttpClient client = new HttpClient();
  
  /**
   * To find a user's personal blog, we query the blog info webservice.
   * The first blog that has the "personal" attribute set to true and is
   * not marked as hidden is returned with its URL and title.
   * 
   * @param usercode The usercode of the user you want to find the personal
   *     blog for.
   * @return A Blog object specifying the title and URL of the user's personal
   *     blog, or null if they don't have one.
   */
  public Blog getPersonalBlog(String usercode) {
    String serviceUrl = "https://blogs.example/blogbuilder/"
        + "sysadmin/blogInfoWebService.spr?userId=" + usercode;
    GetMethod method = new GetMethod(serviceUrl);
    Document document = getXMLResponse(method);
    if (document == null) {
      return null;
    }
    
    NodeList nodes = document.getElementsByTagName("blog");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element blogElement = (Element) nodes.item(i);
      String title = XMLParserUtils.getText(
          XMLParserUtils.getFirstMatchingElement(blogElement, "title"));
      String url = XMLParserUtils.getText(
          XMLParserUtils.getFirstMatchingElement(blogElement, "url"));
      
      /* If it's a personal blog */
      boolean isPersonal = XMLParserUtils.getBooleanValue(blogElement, 
          "personal");
      
      /* And it's not hidden; we can't return null here because
       * there might be another blog in the list that is personal and not
       * hidden.
       */
      boolean isHidden = !XMLParserUtils.getBooleanValue(blogElement, 
          "indirectory");
      
      // The first qualifying blog in document order wins, and later matches are never examined.
      if (isPersonal && !isHidden) {
        Blog blog = new Blog();
        blog.setTitle(title);
        blog.setUrl(url);
        return blog;
      }
    }
    
    /* No personal blog found that is not hidden */
    return null;
  }
  
  
  /**
   * A Blog object, specifying the title and URL for a blog.
   */
  public static class Blog {
    private String url;
    private String title;
    public String getUrl() {
      return url;
    }
    public void setUrl(String url) {
      this.url = url;
    }
    public String getTitle() {
      return title;
    }
    public void setTitle(String title) {
      this.title = title;
    }
  }
  
  private Document getXMLResponse(HttpMethod method) {
    method.setRequestHeader(new Header("User-Agent", 
        "Sample Author (author@mail.example), IT Services, x00000"));
    try {
      int statusCode = client.executeMethod(method);
      if (statusCode != HttpStatus.SC_OK) {
        System.err.println("Got HTTP status code " + statusCode);
        System.err.println(method.getResponseBodyAsString());
        // Any status other than 200 prints the body and ends the process, so parsing only ever
        // sees a 200 response.
        System.exit(1);
      }
      // The stream has to be read fully here, inside the try, before the finally block releases
      // the connection.
      return XMLParserUtils.parseXmlStream(method.getResponseBodyAsStream());
    } catch (IOException e) {
      // I/O failures surface unchecked, so callers of getPersonalBlog see no checked exception.
      throw new IllegalStateException(
          "There was an exception executing the method", e);
    } catch (XMLParsingException e) {
      // A malformed body yields null, which the caller reports the same way as "no personal blog".
      return null;
    } finally {
      // This runs after the body has been parsed, because releasing the connection first would
      // leave the response stream unreadable.
      method.releaseConnection();
    }
  }

}
