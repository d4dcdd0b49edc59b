/*
 * Checks folder-right propagation and the programming-right reset of the plugin's rights API.
 * setUp creates three groups with members and a Content tree: Content.X carries a man_rights_edit
 * action for group G, Content.Z carries man_rights_view, and Content.Y is a Released child of X.
 * It also creates a Released document, X.Manual, whose Manual page type has the StructDocument
 * category. The tests set the context document, call the API, and read back the rights objects for
 * group G.
 */
package ch.pelvovia.rights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.pelvovia.TestWiki;
import ch.pelvovia.plugin.PelvoviaPluginApi;

import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiLauncher;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class RightsServiceApiTest {

  private XWikiContext context;

  private XWiki wiki;

  private PelvoviaPluginApi api;

  @Before
  public void setUp() throws Exception {
    context = TestWiki.start();
    context.setUser("XWiki.Bob");
    wiki = context.getWiki();
    api = (PelvoviaPluginApi) wiki.getPluginApi("pelvovia", context);
    save("XWiki.G", "", "XWiki.XWikiGroups", "member", "XWiki.Anna");
    save("XWiki.XWikiAdminGroup", "", "XWiki.XWikiGroups", "member", "XWiki.Admin");
    save("XWiki.Pelvovia_10_SystemAdminGroup", "", "XWiki.XWikiGroups", "member", "XWiki.Sina");
    // The trailing argument becomes the levels list, so this object gets levels [man_rights_edit]
    // and allow 1.
    save("Content.X", "", "Pelvovia.StatusActionClass", "groups", "G", "man_rights_edit");
    save("Content.Y", "Content.X", "Pelvovia.MetaDataClass", "status", "Stati.Released");
    save("Content.Z", "Content.X", "Pelvovia.StatusActionClass", "groups", "G", "man_rights_view");
    save("X.Manual", "", "Pelvovia.MetaDataClass", "status", "Stati.Released");
    save("X.Manual", "", "Celements2.PageType", "page_type", "Manual");
    save("PageTypes.Manual", "", "Celements2.PageTypeProperties", "category", "StructDocument");
  }

  /** Saves the document with its parent and one more object, with the levels when given. */
  private void save(String fullName, String parent, String className, String field,
      String value, String... levels) throws Exception {
    XWikiDocument doc = wiki.getDocument(fullName, context);
    doc.setParent(parent);
    BaseObject obj = doc.newObject(className, context);
    obj.setStringValue(field, value);
    // Level names make the object a rights entry: its levels list is set and allow becomes 1.
    // Calls without levels only set the single field.
    if (levels.length > 0) {
      obj.setListValue("levels", Arrays.asList(levels));
      obj.setIntValue("allow", 1);
    }
    wiki.saveDocument(doc, context);
  }

  /**
   * Finds the object of the class whose groups field is G and returns its levels as one
   * comma-joined string, for example "view,comment,edit", or null when there is none.
   */
  private String levels(String fullName, String className) throws Exception {
    BaseObject obj = wiki.getDocument(fullName, context).getObject(className, "groups", "G");
    return (obj == null) ? null : obj.getStringValue("levels");
  }

  /**
   * Starting from Content.X, edit rights for G are expected on X, on child Y, and on
   * WebPreferences in X and its -i, -p, -ri and -rp spaces. No WebPreferences is expected for Z or
   * Manual-ri, and users outside the groups gain no edit right.
   */
  @Test
  public void testSetFolderRightsDownTheTree() throws Exception {
    context.setDoc(wiki.getDocument("Content.X", context));
    RightsServiceApi rightsApi = api.getRightsServiceApi();
    rightsApi.setFolderRights();
    assertEquals("view,comment,edit", levels("Content.X", "XWiki.XWikiRights"));
    assertEquals("view,comment,edit", levels("X.WebPreferences", "XWiki.XWikiGlobalRights"));
    assertEquals("view,comment,edit", levels("X-i.WebPreferences", "XWiki.XWikiGlobalRights"));
    assertEquals("view,comment,edit", levels("X-p.WebPreferences", "XWiki.XWikiGlobalRights"));
    assertEquals("view,comment,edit", levels("X-ri.WebPreferences", "XWiki.XWikiGlobalRights"));
    assertEquals("view,comment,edit", levels("X-rp.WebPreferences", "XWiki.XWikiGlobalRights"));
    assertFalse(wiki.exists("Manual-ri.WebPreferences", context));
    assertEquals("view,comment,edit", levels("Content.Y", "XWiki.XWikiRights"));
    assertTrue(wiki.getRightService().hasAccessLevel("edit", "XWiki.Anna", "Content.Y", context));
    assertFalse(wiki.exists("Z.WebPreferences", context));
    assertEquals("man_rights_edit", rightsApi.getFolderRight("G"));
    assertTrue(wiki.getRightService().hasAccessLevel("edit", "XWiki.Anna", "X.Manual", context));
    assertFalse(wiki.getRightService().hasAccessLevel("edit", "XWiki.Bob", "X.Manual", context));
    // The system admin group is expected to receive the same folder right as G.
    assertEquals("man_rights_edit", rightsApi.getFolderRight("XWiki.Pelvovia_10_SystemAdminGroup"));
    assertTrue(wiki.getRightService().hasAccessLevel("edit", "XWiki.Sina", "X.Manual", context));
    assertFalse(wiki.getRightService().hasAccessLevel("edit", "XWiki.Bob", "Content.X", context));
  }

  @Test
  public void testDeprecatedFolderRightsScript() throws Exception {
    // With Content.Z as context, the script path through $xwiki.pelvovia renders the
    // man_rights_view right of G.
    context.setDoc(wiki.getDocument("Content.Z", context));
    assertEquals("man_rights_view", XWikiLauncher.render(
        "$xwiki.pelvovia.setFolderRights()$xwiki.pelvovia.getFolderRight('G')", context));
  }

  /**
   * A non-admin gets false and the content author stays unchanged. After switching to an admin,
   * the call succeeds and Content.Y's content author becomes the admin.
   */
  @Test
  public void testResetProgrammingRightsOnlyForAdmins() throws Exception {
    assertFalse(api.resetProgrammingRights());
    assertEquals("XWiki.Bob", wiki.getDocument("Content.Y", context).getContentAuthor());
    context.setUser("XWiki.Admin");
    assertTrue(api.resetProgrammingRights());
    assertEquals("XWiki.Admin", wiki.getDocument("Content.Y", context).getContentAuthor());
  }

}
