/*
 * Runs the demo and the page creator against an HTTPS server built from ../stubs/data.txt, then
 * reads the server's in-memory pages to check titles, owners, content and permissions. A new
 * server is started before and stopped after every test, so the page map begins empty each time.
 * The two failure tests prove that a bad module code or a rejected login leaves no page behind.
 */
package uk.ac.calvozo.sbr.api.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uk.ac.calvozo.sbr.api.stubs.StubServer;

/**
 * Runs 002's jobs against the stand-in services: 001's APIsDemo with 002's
 * classes first.
 */
class APIsDemoTest {

  private static final String PROFILES = "/services/its/servicessupport/web/"
      + "sitebuilder2/training/using_webarch_apis/example2/profiles";
  /**
   * Expected host of every page, as the server strips the port from the request's Host header.
   */
  private static final String HOST = "sitebuilder.example";

  private StubServer services;

  @BeforeEach
  void startServices() throws Exception {
    // Resolved against the working directory, so tests must run from a folder beside stubs.
    services = StubServer.start(Path.of("../stubs/data.txt"));
  }

  @AfterEach
  void stopServices() {
    // Frees loopback port 443, which the next test's server must bind again.
    services.stop();
  }

  @Test
  void createsAPagePerModuleMemberThenWhatsNew() {
    APIsDemo.main(new String[0]);

    assertMemberPage("u1100001", "Alice Archer",
        "a 2nd year undergraduate student in Computer Science.",
        "<p>You can visit my blog: <a href='https://blogs.university.example/"
        + "u1100001/'>Alice&#39;s notes</a>.</p>");
    assertMemberPage("u0800002", "Bob Baker",
        "a 4th year postgraduate student in Computer Science.", "");
    assertMemberPage("cusccl", "Carol Clark",
        "a member of staff in Computer Science.", "");
    assertMemberPage("exddix", "Dan Dixon", "in Library.", "");
    StubServer.Page whatsNew = services.pages().get(PROFILES + "/whatsnew");
    assertEquals(HOST, whatsNew.host());
    assertEquals("What's new?", whatsNew.properties().get("title"));
    assertEquals("SiteChangesPageTransformation",
        whatsNew.properties().get("contentType"));
    // Exactly four member pages and the changes page.
    assertEquals(5, services.pages().size());
  }

  @Test
  void unknownModuleCodeMakesNoPage() {
    ModuleProfilesPageCreator creator = new ModuleProfilesPageCreator(
        PROFILES, "xx999", "sb-apis-test", "YOUR_PASSWORD");
    IllegalArgumentException e =
        assertThrows(IllegalArgumentException.class, creator::createPages);
    // The failure must name the unknown code, and must come before any page is made.
    assertTrue(e.getMessage().contains("xx999"), e.getMessage());
    assertTrue(services.pages().isEmpty());
  }

  @Test
  void wrongPasswordMakesNoPage() {
    ModuleProfilesPageCreator creator = new ModuleProfilesPageCreator(
        PROFILES, "cs403", "sb-apis-test", "wrong");
    IllegalStateException e =
        assertThrows(IllegalStateException.class, creator::createPages);
    // The wrong password fails the server's Basic check against the data file's account.
    assertTrue(e.getMessage().contains("does the user have permission?"),
        e.getMessage());
    assertTrue(services.pages().isEmpty());
  }

  private void assertMemberPage(String usercode, String name, String sentence,
      String blog) {
    StubServer.Page page = services.pages().get(PROFILES + "/" + usercode);
    assertEquals(HOST, page.host());
    assertEquals("<html><body><p>Hello, my name is " + name + " and I'm "
        + sentence + "</p>" + blog + "</body></html>", page.content());
    assertEquals(name, page.properties().get("title"));
    assertEquals(usercode, page.properties().get("owner"));
    // An equal one-entry map rejects any extra grant.
    assertEquals(Map.of(usercode, "CONTRIBUTOR"), page.permissions());
  }
}
