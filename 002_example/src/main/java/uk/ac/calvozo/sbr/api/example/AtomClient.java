package uk.ac.calvozo.sbr.api.example;

import java.net.URISyntaxException;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.protocol.Response;
import org.apache.abdera.protocol.client.AbderaClient;
import org.apache.abdera.protocol.client.ClientResponse;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * A client that creates pages in SiteBuilder using the ATOM API.
 * 
 * <p>New pages are created under the content folder specified in this
 * class's constructor.</p>
 */
public final class AtomClient {

  private static final String ATOM_API_URL = 
      "https://sitebuilder.example/sitebuilder2/edit/atom/atom.htm";

  /**
   * The page in SiteBuilder where profile pages will be created.
   */
  private final String basePage;

  /**
   * The Websignon username to use to create profile pages in SiteBuilder.
   */
  private final String username;

  /**
   * The Websignon password to use to create profile pages in SiteBuilder.
   */
  private final String password;

  /**
   * Constructor for the client, sets the corresponding properties.
   * 
   * @param theProfilesPage A fully-qualified SiteBuilder URL pointing to
   *    where the profile pages should be created.
   * @param theUsername Your Websignon username.
   * @param thePassword Your Websignon password.
   */
  public AtomClient(final String theProfilesPage, final String theUsername,
      final String thePassword) {
    this.basePage = theProfilesPage;
    this.username = theUsername;
    this.password = thePassword;
  }

  /**
   * Creates a page in SiteBuilder under the base page.
   * 
   * <p>This is done using the ATOM interface. The page is created with the
   * given name and content, then its ATOM entry is fetched to find the
   * path of the new page.</p>
   * 
   * <p>This is all done in one method to maintain object integrity between
   * the ATOM Entry/Atom* classes and the Abdera client.</p>
   * 
   * @param pageName The name of the page to create.
   * @param pageContent The HTML content of the new page.
   * @return returns path of the new page, e.g. /si/editsbsysadmin/test
   */
  public String createPage(String pageName, String pageContent) {
    final Abdera abdera = new Abdera();
    final AbderaClient client;
    try {
      client = new AbderaClient(abdera)
      .addCredentials(ATOM_API_URL, null, null, 
          new UsernamePasswordCredentials(this.username, this.password));
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Invalid API url: " 
          + ATOM_API_URL, e);
    }
    
    try {
      /* POST /edit/atom/atom.htm */
      ClientResponse response;
      Entry newPage = abdera.newEntry();
      newPage.setTitle(pageName);
      newPage.setContent(pageContent);
      
      String uri = ATOM_API_URL + "?forcebasic=true&page=" + this.basePage;
      response = client.post(uri, newPage);
      
      /* Bail if it failed for any reason */
      if (response.getType() != Response.ResponseType.SUCCESS) {
        throw new IllegalStateException("Could not create page - does " 
            + "the user have permission?");
      }
      
      /* GET {newPageIri} */
      String newPageAtomUrl = response.getLocation().toString() 
          +  "&forcebasic=true";
      response = client.get(newPageAtomUrl);
      newPage = (Entry) response.getDocument().getRoot();
      return newPage.getLinkResolvedHref("alternate").getPath();
    } finally {
      client.clearState();
    }
  }
}
