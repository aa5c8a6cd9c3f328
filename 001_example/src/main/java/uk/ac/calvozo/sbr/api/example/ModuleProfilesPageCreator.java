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
 * Creates pages in Sitebuilder corresponding to each user on a module, where each page is populated
 * with some information, and is owned by the corresponding user.
 */
public final class ModuleProfilesPageCreator {

	/** The parent page where all pages will be created (e.g. /services/its/training/module_profiles). */
	private final String page;
	/** The module to process, e.g. "cs403". */
	private final String moduleCode;
	/** The username used for authentication. */
	private final String username;
	/** The password to use to authenticate. */
	private final String password;
	
	/** Used to perform AtomPub operations. Encapsulates authentication. */
	private final AtomClient atomClient;

	/** The Webgroups API accessor. */
	private final WebgroupsAccessor webgroupsService = new WebgroupsAccessor();
	/** The Websignon API accessor. */
	private final WebsignonAccessor userInfoService = new WebsignonAccessor();
	/** The Blogs API accessor. */
	private final BlogsAccessor blogsService = new BlogsAccessor();
	
	/**
	 * Constructs a new instance of this class with the given parameters.
	 * @param theProfilesPage The URL of the parent page where all pages will be created.
	 * @param theModuleCode The module code for the module to be processed.
	 * @param theUsername The username to use for API access.
	 * @param thePassword The password to use for API access.
	 */
	public ModuleProfilesPageCreator(final String theProfilesPage,
			final String theModuleCode,
			final String theUsername,
			final String thePassword) {
		this.page = theProfilesPage;
		this.moduleCode = theModuleCode;
		this.username = theUsername;
		this.password = thePassword;
		// Every page created through atomClient is placed under this parent page, using these
		// credentials.
		atomClient = new AtomClient(page, username, password);
	}

	/**
	 * Creates a page in Sitebuilder for each person on the module. These pages will be owned by those users.
	 * Pages are populated with some content, the URL of a person's blog (if they have one), 
	 * and some page metadata.
	 */
	public void createPages() {
		// This throws IllegalArgumentException when no group of type Module exists, and then no
		// pages are created at all.
		String groupName = webgroupsService.getModuleGroup(moduleCode);
		List<String> usercodes = webgroupsService.getUsersInGroup(groupName);
		// Pages are created one user at a time. An exception partway through leaves the pages
		// already made in place and skips the "what's new" page.
		for (String usercode : usercodes) {
			WebsignonAccessor.User user = userInfoService.getUserInformation(usercode);
			createPage(user); // creates a page for this user
		}
		
		
		// now let's add a "what's new" page for site changes.
		
		// setup the initial page to be empty except for macro
		String content = "<html><body><!-- SITEBUILDER_MERGE_DYNAMIC_STATIC --></body></html>";
		
		// use Atom client to create page and get page url
		String pageUrl = atomClient.createPage("whatsnew", content);
		
		// edit page metadata
		this.editPageProperties(new NameValuePair[]{
				new NameValuePair("page", pageUrl),
				new NameValuePair("_submit", "submit"),
				new NameValuePair("title", "What's new?"),
				new NameValuePair("shortTitle", "What's new?"),
				new NameValuePair("linkTitle", "What's new?"),
				new NameValuePair("description", "Recent changes in contributed module content for " + moduleCode),
				new NameValuePair("keywords", "user contributed content, whats new, " + moduleCode),
				new NameValuePair("pageOrder", "100"),
				new NameValuePair("contentType", "SiteChangesPageTransformation"),
		});
		
	}

	/**
	 * Creates the page for the given individual and sets its ownership and metadata.
	 */
	private void createPage(final WebsignonAccessor.User user) {
		// The usercode becomes the page name, so each user's page sits directly under the parent
		// page.
		String pageName = user.getUsercode();
		String pageContent = generatePageContent(user);
		
		// use Atom client to create page with this info
		String pageUrl = atomClient.createPage(pageName, pageContent);
		
		// now we use the 'normal' traditional HTTP API to edit permissions and metadata.
		applyUserMetadata(pageUrl, user);
		// Both calls need the URL that createPage returned, so they must run after it.
		addPermission(pageUrl, user, "CONTRIBUTOR");
	}
	
	/**
	 * Sets the passed-in user to have the given permission level on the page.
	 * @param pageUrl The page to edit permissions for 
	 * @param user The user who will have the given permission
	 * @param permissionLevel The permission level, e.g. CONTRIBUTOR
	 */
	private void addPermission(final String pageUrl, final WebsignonAccessor.User user,
			final String permissionLevel) {
		// A new client is built per call. The credentials below are scoped to the Sitebuilder host
		// on port 443 only.
		HttpClient client = new HttpClient();
		String url = "https://sitebuilder.university.example/sitebuilder2/edit/permissions/ajax/addPermission.html?forcebasic=true";
		
		// POST to the permissions API to update permissions
		PostMethod method = new PostMethod(url);
		method.setRequestHeader(new Header("User-Agent", "Sample Developer (developer@mail.example), IT Services, x00000")); // BE NICE!

		method.setRequestBody(new NameValuePair[]{
			new NameValuePair("page", pageUrl),
			new NameValuePair("groupName", user.getUsercode()), // exact usercode (not pattern)
			new NameValuePair("matchmethod", "matches"),
			new NameValuePair("includeSection", "false"),
			new NameValuePair("permissionAsString", permissionLevel)			
		});
		// This lets the client answer an authentication challenge with the credentials registered
		// for the AuthScope below.
		method.setDoAuthentication(true);
		client.getState().setCredentials(
				new AuthScope("sitebuilder.university.example", 443),
				new UsernamePasswordCredentials(username, password));

		try {
			int status = client.executeMethod(method);
			// Only 200 counts as success for this endpoint. The properties endpoint instead
			// signals success with 302.
			if (status != HttpStatus.SC_OK) {
				// page edit failed
				System.err.println(method.getResponseBodyAsString());
				throw new IllegalStateException("There was an error editing the permissions for the page, status code was " + status);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not edit permissions for page", e);
		}
		finally {
			method.releaseConnection();
		}		
	}	
	
	
	
	
	
	/**
	 * Sets the metadata for the given page. 
	 */
	private void applyUserMetadata(final String pageUrl, final WebsignonAccessor.User user) {
        // The page is hidden from local navigation, opened to comments and given the user as
        // owner. For example, the description reads "Contributed module data for module cs403 for
        // " followed by the user's name.
        NameValuePair[] properties = new NameValuePair[]{
				new NameValuePair("page", pageUrl),
				new NameValuePair("_submit", "submit"),
				new NameValuePair("title", user.getName()),
				new NameValuePair("shortTitle", user.getName()),
				new NameValuePair("linkTitle", user.getName()),
				new NameValuePair("showInLocalNavigation", "false"),
				new NameValuePair("commentable", "true"),
				new NameValuePair("description", "Contributed module data for module " + moduleCode + " for " + user.getName()),
				new NameValuePair("keywords", "user contributed content, " + user.getName() + ", " + moduleCode),
				new NameValuePair("owner", user.getUsercode())
        };
		editPageProperties(properties);
    }
	
	

	/**
	 * Sets the properties of a page as contained in the passed properties.
	 * @param properties All valid properties for the page
	 */
	private void editPageProperties(final NameValuePair[] properties) {
		// This uses a fresh client and the same host-scoped credentials as addPermission.
		HttpClient client = new HttpClient();
		String url = "https://sitebuilder.university.example/sitebuilder2/edit/page/properties/submit.html?forcebasic=true";
		
		PostMethod method = new PostMethod(url);
		method.setRequestHeader(new Header("User-Agent", "Sample Developer (developer@mail.example), IT Services, x00000")); // BE NICE!

		// NOTE successes return code 302
		method.setRequestBody(properties);
		method.setDoAuthentication(true);
		client.getState().setCredentials(
				new AuthScope("sitebuilder.university.example", 443),
				new UsernamePasswordCredentials(username, password));

		try {
			int status = client.executeMethod(method);
			// HttpClient does not follow redirects for POST requests, so the 302 arrives here
			// unchanged. Any other status, 200 included, is logged and thrown.
			if (status != HttpStatus.SC_MOVED_TEMPORARILY) {
				// page edit failed
				System.err.println(method.getResponseBodyAsString());
				throw new IllegalStateException("There was an error editing the page properties for the page, status code was " + status);
			}
		} catch (IOException e) {
			throw new IllegalStateException("Could not edit properties for page", e);
		}
		finally {
			method.releaseConnection();
		}
	}

	/**
	 * Returns some content about the given user as a String of HTML.
	 * Considers all information available on the user's Websignon record and on their blog (if any).
	 * @param user The user to use to generate the content
	 * @return The User's bio HTML
	 */
	private String generatePageContent(final WebsignonAccessor.User user) {
		StringBuilder html = new StringBuilder();
		html.append("<html><body>");
		html.append("<p>Hello, my name is ");
		html.append(escapeHtml(user.getName()));
		html.append(" and I'm ");
		
		if (user.isStudent()) {
			html.append("a ");
			// A year of 0 means the record had no year key, and the year phrase is left out.
			// Values from 4 up take "th", so 4 gives "4th year ".
			if (user.getWarwickYearOfStudy() > 0) {
				switch (user.getWarwickYearOfStudy()) {
				case 1:
					html.append("1st year ");
					break;
				case 2:
					html.append("2nd year ");
					break;
				case 3:
					html.append("3rd year ");
					break;
				default:
					html.append(user.getWarwickYearOfStudy() + "th year ");
					break;
				}
			}
			
			// Any category other than exactly "U" is written as postgraduate.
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
		html.append(escapeHtml(user.getDept()));
		html.append(".</p>");
		
		// The result is null when the user has no personal, listed blog or the Blogs response
		// could not be parsed, and then the blog paragraph is left out.
		BlogsAccessor.Blog blog = blogsService.getPersonalBlog(user.getUsercode());
		if (blog != null) {
			html.append("<p>You can visit my blog: ");
			// The href is single-quoted, so escaping ' to &#39; keeps a quote in the URL from
			// ending the attribute.
			html.append("<a href='" + escapeHtml(blog.getUrl()) + "'>");
			html.append(escapeHtml(blog.getTitle()));
			html.append("</a>.</p>");
		}	
		html.append("</body></html>");
		return html.toString();
	}

	/** Escapes text for use in HTML content and quoted attributes. */
	private static String escapeHtml(final String text) {
		// Null input is returned as null, not as an empty string.
		if (text == null) {
			return null;
		}
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again. "<" becomes "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	public String getPage() {
		return page;
	}

	public String getModuleCode() {
		return moduleCode;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}
}
