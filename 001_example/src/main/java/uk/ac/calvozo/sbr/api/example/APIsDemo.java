package uk.ac.calvozo.sbr.api.example;

/**
 * Example that demonstrates the usage of multiple APIs in conjunction:
 * <ul><li>Webgroups API to get a list of users on a module</li>
 * <li>Websignon API to get additional information about users</li>
 * <li>Blogs API to find whether each user has a personal blog</li>
 * <li>Sitebuilder API to create pages corresponding to each user with some basic content</li></ul>
 * <p>
 * This class simply sets up and creates an instance of {@link ModuleProfilesPageCreator},
 * which actually does all the work.
 */
public final class APIsDemo {

	/** The URL of the page where pages will be created for each user on the module. */
	private static final String MODULE_PROFILES_BASE_PAGE_URL =
			"/services/its/servicessupport/web/sitebuilder2/training/using_webarch_apis/example2/profiles";
	/** The module that is being processed in this example. */
	private static final String MODULE_CODE = "cs403";
	
	/** The username to authenticate with the APIs. */
    private static final String USERCODE = "sb-apis-test";
    /** The password to authenticate with the APIs. */
    private static final String PASSWORD = "YOUR_PASSWORD";

	public static void main(final String[] args) {
		ModuleProfilesPageCreator creator = new ModuleProfilesPageCreator(
				MODULE_PROFILES_BASE_PAGE_URL, MODULE_CODE, USERCODE, PASSWORD);
		creator.createPages(); 
		System.out.println();
		System.out.println("ALL DONE!");
	}

}
