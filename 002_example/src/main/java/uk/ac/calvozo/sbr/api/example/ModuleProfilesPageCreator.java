package uk.ac.calvozo.sbr.api.example;

import java.io.IOException;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Creates a SiteBuilder page for each user in the group of a module.
 * 
 * It relies on these services to do this:
 * 
 * <ul>
 * <li>Websignon: for attribute resolution, to fetch a user's department,
 *  and so forth, and personalise their profile page.</li>
 * <li>Webgroups: for fetching an inventory of group members.</li>
 * <li>Blogs: for linking to a user's personal blog.</li>
 * <li>ATOM and Page Admin Ajax interfaces: for 
 *  programmatically creating pages and setting permissions.</li>
 * </ul>
 * 
 * 
 */
public final class ModuleProfilesPageCreator {

  /**
   * The SiteBuilder page to create pages in.
   */
  private final String page;
  
  /**
   * The module code to use to create pages.
   */
  private final String moduleCode;
  
  /**
   * Your Websignon username, used for SiteBuilder access.
   */
  private final String username;
  
  /**
   * Your Websignon password, used for SiteBuilder access.
   */
  private final String password;
  
  /**
   * An AtomClient instance used for manipulating SiteBuilder pages.
   */
  private final AtomClient atomClient;
  
  /**
   * A WebgroupsAccessor instance, used for fetching an inventory of usernames.
   */
  private final WebgroupsAccessor webgroupsService = new WebgroupsAccessor();
  
  /**
   * A WebsignonAccessor instance, used for fetching user information for
   * the user profile pages.
   */
  private final WebsignonAccessor userInfoService = new WebsignonAccessor();
  
  /**
   * A BlogsAccessor instance.
   */
  private final BlogsAccessor blogsService = new BlogsAccessor();
  
  /**
   * Constructor. Sets the various properties used to configure the class.
   * 
   * @param theProfilesPage The SiteBuilder page to create pages under.
   * @param theModuleCode The code of the module whose members get pages.
   * @param theUsername Your Websignon username.
   * @param thePassword Your Websignon password.
   */
  public ModuleProfilesPageCreator(final String theProfilesPage, 
      final String theModuleCode,
      final String theUsername, final String thePassword) {
    this.page = theProfilesPage;
    this.moduleCode = theModuleCode;
    this.username = theUsername;
    this.password = thePassword;
    this.atomClient = new AtomClient(this.page, this.username, this.password);
  }
  
  
  /**
   * Runs the ModuleProfilesPageCreator. Loops through the users in the
   * module's group, and creates a page in the corresponding profiles folder
   * for each one, followed by a "What's new?" page.
   * 
   * <p>Note that this doesn't check whether or not the pages already
   * exist.</p>
   */
  public void createPages() {
    String groupName = webgroupsService.getModuleGroup(moduleCode);
    List<String> usercodes = webgroupsService.getUsersInGroup(groupName);
    for (String usercode : usercodes) {
      WebsignonAccessor.User user = userInfoService.getUserInformation(usercode);
      createPage(user);
    }
    
    /* Lightweight what's new page */
    String pageUrl = atomClient.createPage("whatsnew", "<html><body>" +
    		"<!-- SITEBUILDER_MERGE_DYNAMIC_STATIC --></body></html>");
    NameValuePair[] properties = new NameValuePair[] {
        new NameValuePair("page", pageUrl),
        new NameValuePair("_submit", "submit"),
        new NameValuePair("title", "What's new?"),
        new NameValuePair("shortTitle", "What's new?"),
        new NameValuePair("linkTitle", "What's new?"),
        new NameValuePair("description", "Recent changes in contributed "
            + "module content for " + moduleCode),
        new NameValuePair("keywords", "user contributed content, whats new, "
            + moduleCode),
        new NameValuePair("pageOrder", "100"),
        new NameValuePair("contentType", "SiteChangesPageTransformation")
    };
    editPageProperties(properties);
  }
  
  /**
   * Creates an individual page, applies appropriate metadata, and sets the
   * corresponding permissions to allow the user to edit the page.
   * 
   * @param user The user to create the page for.
   */
  private void createPage(WebsignonAccessor.User user) {
    String pageName = user.getUsercode();
    String pageContent = generatePageContent(user);
    String pageUrl = atomClient.createPage(pageName, pageContent);
    
    applyUserMetadata(pageUrl, user);
    addPermission(pageUrl, user, "CONTRIBUTOR");
  }
  
  /**
   * Adds a permission to allow the user to edit their profile page.
   * @param pageUrl The SiteBuilder URL (not the ATOM URL) of the page to set
   *    the permissions on.
   * @param user The user to add the permission for - should be the user who
   *    has created the page above.
   * @param permissionLevel The permission level of the user.
   */
  private void addPermission(String pageUrl, WebsignonAccessor.User user,
      String permissionLevel) {
    HttpClient client = new HttpClient();
    String url = "https://sitebuilder.example/sitebuilder2/edit/permissions/ajax/"
      + "addPermission.html?forcebasic=true";
    
    PostMethod method = new PostMethod(url);
    method.setRequestHeader(new Header("User-Agent", 
        "Sample Author (author@mail.example), IT Services, x00000"));
    
    method.setRequestBody(new NameValuePair[] {
        new NameValuePair("page", pageUrl),
        new NameValuePair("groupName", user.getUsercode()),
        new NameValuePair("matchmethod", "matches"),
        new NameValuePair("includeSection", "false"),
        new NameValuePair("permissionAsString", permissionLevel)
    });
    method.setDoAuthentication(true);
    client.getState().setCredentials(new AuthScope("sitebuilder.example", 443), 
        new UsernamePasswordCredentials(this.username, this.password));
    try {
      int statusCode = client.executeMethod(method);
      if (statusCode != HttpStatus.SC_OK) {
        System.err.println(method.getResponseBodyAsString());
        throw new IllegalStateException(
            "There was an error editing the permissions for the page, "
            + "status code was " + statusCode);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Could not edit permissions for page", e);
    } finally {
      method.releaseConnection();
    }
  }
  
  /**
   * Applies page properties to the page.
   * @param pageUrl The SiteBuilder URL (not the ATOM URL) of the page to set
   *    the properties on.
   * @param user The user to set the properties for - should be the user who
   *    owns the page above.
   */
  private void applyUserMetadata(String pageUrl, WebsignonAccessor.User user) {
    NameValuePair[] properties = new NameValuePair[] {
        new NameValuePair("page", pageUrl),
        new NameValuePair("_submit", "submit"),
        new NameValuePair("title", user.getName()),
        new NameValuePair("shortTitle", user.getName()),
        new NameValuePair("linkTitle", user.getName()),
        new NameValuePair("showInLocalNavigation", "false"),
        new NameValuePair("commentable", "true"),
        new NameValuePair("description", "Contributed module data for module "
            + moduleCode + " for " + user.getName()),
        new NameValuePair("keywords", "user contributed content, " + 
            user.getName() + ", " + moduleCode),
        new NameValuePair("owner", user.getUsercode())
    };
    editPageProperties(properties);
  }
  
  /**
   * Edits the properties for a page.
   * @param properties An array of properties to set on the page, including
   *    the "page" property naming the SiteBuilder URL of the page.
   */
  private void editPageProperties(NameValuePair[] properties) {
    HttpClient client = new HttpClient();
    String url = "https://sitebuilder.example/sitebuilder2/edit/page/properties/"
      + "submit.html?forcebasic=true";
    
    PostMethod method = new PostMethod(url);
    method.setRequestHeader(new Header("User-Agent", 
        "Sample Author (author@mail.example), IT Services, x00000"));
    
    method.setRequestBody(properties);
    method.setDoAuthentication(true);
    client.getState().setCredentials(new AuthScope("sitebuilder.example", 443), 
        new UsernamePasswordCredentials(this.username, this.password));
    try {
      int statusCode = client.executeMethod(method);
      if (statusCode != HttpStatus.SC_MOVED_TEMPORARILY) {
        System.err.println(method.getResponseBodyAsString());
        throw new IllegalStateException(
            "There was an error editing the page properties for the page, "
            + "status code was " + statusCode);
      }
    } catch (IOException e) {
      throw new IllegalStateException("Could not edit properties for page", e);
    } finally {
      method.releaseConnection();
    }
  }
  
  /**
   * Creates a string of SiteBuilder content markup.
   * @param user The user to personalise the content for.
   * @return The generated SiteBuilder markup.
   */
  private String generatePageContent(WebsignonAccessor.User user) {
    StringBuilder html = new StringBuilder();
    html.append("<html><body>");
    html.append("<p>Hello, my name is ");
    html.append(escapeHtml(user.getName()));
    html.append(" and I'm ");
    
    /* print the user's status */
    if (user.isStudent()) {
      html.append("a ");
      /* if they are a student, print their year of study */
      if (user.getWarwickYearOfStudy() > 0) {
        switch (user.getWarwickYearOfStudy()) {
          case 1: html.append("1st year "); break;
          case 2: html.append("2nd year "); break;
          case 3: html.append("3rd year "); break;
          default: html.append(user.getWarwickYearOfStudy() 
              + "th year "); break;
        }
      }
      if (user.getWarwickCategory().equals("U")) {
        html.append("undergraduate ");
      } else {
        html.append("postgraduate ");
      }
      html.append("student in ");
    } else if (user.isStaff()) {
      html.append("a member of staff in ");
    } else {
      html.append("in ");
    }
    
    /* print the user's department */
    html.append(escapeHtml(user.getDept()));
    html.append(".</p>");
    
    // ------------------------------------------------------------------
    // Check for a personal blog.
    // ------------------------------------------------------------------
    BlogsAccessor.Blog blog = blogsService.getPersonalBlog(user.getUsercode());
    if (blog != null) {
      html.append("<p>You can visit my blog: ");
      html.append("<a href='" + escapeHtml(blog.getUrl()) + "'>");
      html.append(escapeHtml(blog.getTitle()));
      html.append("</a>.</p>");
    }
    
    html.append("</body></html>");
    return html.toString();
  }

  /**
   * Encodes text for inclusion in HTML content or a quoted attribute.
   * @param text The plain text to encode.
   * @return The HTML-encoded text.
   */
  private static String escapeHtml(String text) {
    String value = String.valueOf(text);
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&': out.append("&amp;"); break;
        case '<': out.append("&lt;"); break;
        case '>': out.append("&gt;"); break;
        case '"': out.append("&quot;"); break;
        case '\'': out.append("&#39;"); break;
        default: out.append(c); break;
      }
    }
    return out.toString();
  }

  /**
   * Returns the SiteBuilder page to create pages under.
   */
  public String getPage() {
    return page;
  }

  /**
   * Returns the module code used to find the module's group of people.
   */
  public String getModuleCode() {
    return moduleCode;
  }

  /**
   * Returns your Websignon username, used for SiteBuilder access.
   */
  public String getUsername() {
    return username;
  }

  /**
   * Returns your Websignon password, used for SiteBuilder access.
   */
  public String getPassword() {
    return password;
  }

}
