/*
 * Tests author and admin lookup through group membership, and HTTP Basic login, through the plugin
 * API. setUp creates four users with password secret, one of them inactive, and places each in one
 * of three groups.
 */
package ch.pelvovia.plugin;

import static ch.pelvovia.TestWiki.addObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.pelvovia.TestWiki;

import com.xpn.xwiki.XWikiContext;

import java.util.Arrays;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;

public class UsersTest {

  private XWikiContext context;

  private PelvoviaPluginApi api;

  @Before
  public void setUp() throws Exception {
    context = TestWiki.start();
    api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia", context);
    addUser("XWiki.zmeier", "Zora", "Meier", 1);
    addUser("XWiki.ameier", "Anna", "Meier", 1);
    addUser("XWiki.bauer", "Beat", "Bauer", 1);
    addUser("XWiki.old", "Otto", "Alt", 0);
    addObject("XWiki.Pelvovia_30_AuthorsGroup", "XWiki.XWikiGroups", context, "member",
        "XWiki.zmeier");
    addObject("XWiki.Pelvovia_30_AuthorsGroup", "XWiki.XWikiGroups", context, "member",
        "XWiki.old");
    addObject("XWiki.Pelvovia_40_FreigeberGroup", "XWiki.XWikiGroups", context, "member",
        "XWiki.ameier");
    addObject("XWiki.Pelvovia_10_SystemAdminGroup", "XWiki.XWikiGroups", context, "member",
        "XWiki.bauer");
  }

  /**
   * active is 1 or 0; the inactive user matters for the active-only author list.
   */
  private void addUser(String fullName, String first, String last, int active) throws Exception {
    addObject(fullName, "XWiki.XWikiUsers", context, "first_name", first, "last_name", last,
        "active", active, "password", "secret");
  }

  @Test
  public void testAuthorsAndAdmins() throws Exception {
    // Only active members of the three groups, ordered by last name and then first name: Bauer
    // first, then the two Meiers by first name.
    assertEquals(Arrays.asList("XWiki.bauer", "XWiki.ameier", "XWiki.zmeier"),
        api.getAuthors(true));
    // Without the active filter, the inactive user, last name Alt, comes first.
    assertEquals(Arrays.asList("XWiki.old", "XWiki.bauer", "XWiki.ameier", "XWiki.zmeier"),
        api.getAuthors(false));
    assertTrue(api.isAuthor("XWiki.ameier"));
    // An inactive member is not an author.
    assertFalse(api.isAuthor("XWiki.old"));
    context.setUser("XWiki.bauer");
    // Membership in the system admin group makes a Pelvovia admin; the context user is set to the
    // user being checked.
    assertTrue(api.isPelvoviaAdmin("XWiki.bauer"));
    context.setUser("XWiki.ameier");
    assertFalse(api.isPelvoviaAdmin("XWiki.ameier"));
  }

  @Test
  public void testBasicLogin() throws Exception {
    // With no Authorization header there is no login.
    assertNull(api.basicAuth());
    context.getRequest().setHeader("Authorization", basic("ameier:wrong"));
    assertNull(api.basicAuth());
    // A wrong password leaves the guest as context user.
    assertEquals("XWiki.XWikiGuest", context.getUser());
    context.getRequest().setHeader("Authorization", basic("ameier:secret"));
    assertEquals("XWiki.ameier", api.basicAuth().getUser());
    // A correct login returns the user and also switches the context user.
    assertEquals("XWiki.ameier", context.getUser());
  }

  private String basic(String credentials) {
    // Encodes user:password in Base64 with the platform charset, as the Basic scheme expects.
    return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
  }

}
