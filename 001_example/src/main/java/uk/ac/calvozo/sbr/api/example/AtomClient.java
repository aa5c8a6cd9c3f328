package uk.ac.calvozo.sbr.api.example;

import java.net.URISyntaxException;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.protocol.Response;
import org.apache.abdera.protocol.client.AbderaClient;
import org.apache.abdera.protocol.client.ClientResponse;
import org.apache.commons.httpclient.UsernamePasswordCredentials;

/**
 * Uses the Atom API to create a new page in Sitebuilder.
 */
public final class AtomClient {
	
	/** The URL of the Sitebuilder Atom API. */
	private static final String ATOM_API_URL = "https://sitebuilder.university.example/sitebuilder2/edit/atom/atom.htm";

	/** The parent page where all pages will be created (e.g. /services/its/training/module_profiles). */
	private final String basePage;
	/** The username used for authentication. */
	private final String username;
	/** The password to use to authenticate. */
	private final String password;
	
	/**
	 * Creates a new instance of {@link AtomClient}.
	 * @param theProfilesPage The url of the page under which to put all new pages.
	 * @param theUsername The username to authenticate with.
	 * @param thePassword The password to authenticate with.
	 */
	public AtomClient(final String theProfilesPage, final String theUsername, final String thePassword) {
		this.basePage = theProfilesPage;
		this.username = theUsername;
		this.password = thePassword;
	}
	
	/**
	 * Creates a page with the given name and contents and returns the new page's path.
	 */
	public String createPage(final String pageName, final String pageContent) {
		// set up the client with authentication
		Abdera abdera = new Abdera();
		AbderaClient client;
		try {
			client = new AbderaClient(abdera)
					.addCredentials(ATOM_API_URL, null, null,
							new UsernamePasswordCredentials(username, password));
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException("Invalid API url: " + ATOM_API_URL, e);
		}

		try {
			// set up the entry and POST it to the API
			Entry newPage = abdera.newEntry();
		    newPage.setTitle(pageName);
		    newPage.setContent(pageContent);
			String uri = ATOM_API_URL + "?forcebasic=true&page=" + basePage;
			ClientResponse response = client.post(uri, newPage);
			if (response.getType() == Response.ResponseType.SUCCESS) {				
				// page was created; build the Atom URL of the new entry
				String newPageAtomUrl = response.getLocation().toString() + "&forcebasic=true"; 
				
				// GET the new entry to find the URL of the newly-created page
				response = client.get(newPageAtomUrl);
				newPage = (Entry) response.getDocument().getRoot();								
				return newPage.getLinkResolvedHref("alternate").getPath();
			} else {
				throw new IllegalStateException("Could not create page - does the user have permission?");
			}
		}
		finally {
			client.clearState();
		}
	}		
}
