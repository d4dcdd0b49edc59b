/*
 * Tests structure documents through the plugin and ruag APIs. setUp enables the workflow and
 * creates Book.Main from Templates.Manual with the Book page type, three children, and a Leaf
 * under Book.One. It also gives Book.One a German menu name containing quotes and a user with a
 * first and last name, and makes Book.Main the context document. The tests read the tree and its
 * JSON, then rearrange it through restructureSave.
 */
package com.dorvora.plugin;

import static ch.pelvovia.TestWiki.addObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.pelvovia.TestWiki;
import ch.pelvovia.api.DocumentApi;
import ch.pelvovia.plugin.PelvoviaPluginApi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xpn.xwiki.XWikiContext;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class StructureTest {

  private XWikiContext context;

  private PelvoviaPluginApi api;

  private RuagPluginApi ruag;

  @Before
  public void setUp() throws Exception {
    context = TestWiki.start();
    context.setUser("XWiki.Anna");
    api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia", context);
    ruag = (RuagPluginApi) context.getWiki().getPluginApi("ruag", context);
    TestWiki.addWorkflow(context);
    addObject("XWiki.Anna", "XWiki.XWikiUsers", context, "first_name", "Anna", "last_name",
        "Meier");
    // A null parent makes Book.Main the top of the tree; the other documents name it or Book.One
    // as their parent.
    api.createManDoc("Templates.Manual", "Book.Main", null, true);
    addObject("Book.Main", "Celements2.PageType", context, "page_type", "Book");
    for (String child : new String[] { "Book.One", "Book.Two", "Book.Three" }) {
      api.createManDoc("Templates.Manual", child, "Book.Main", true);
    }
    api.createManDoc("Templates.Manual", "Book.Leaf", "Book.One", true);
    addObject("Book.One", "Celements2.MenuName", context, "lang", "de", "menu_name", "Eins \"1\"");
    context.setDoc(context.getWiki().getDocument("Book.Main", context));
  }

  /**
   * Joins the backendId values with single spaces, for example "Book.One Book.Two", so the tests
   * can compare the order with one string.
   */
  private String names(JsonArray nodes) {
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < nodes.size(); i++) {
      names.append(nodes.get(i).getAsJsonObject().get("backendId").getAsString()).append(' ');
    }
    return names.toString().trim();
  }

  @Test
  public void testTreeAndItsJson() throws Exception {
    // After Three is deleted, Main has two children, and the assertions below rely on that count.
    api.getPelvoviaDocument("Book.Three").delete();
    DocumentApi one = api.getPelvoviaDocument("Book.One");
    assertTrue(one.isPartOfStructDoc());
    assertTrue(one.isStructNode());
    assertFalse(api.getPelvoviaDocument("Book.Main").isStructNode());
    assertEquals("Book.Main", one.getStructMainDocName());
    assertEquals("Book.Main", one.getStructMain1CDocument().getFullName());
    assertEquals("Book", one.getStructDocSpace());
    assertNull(api.getPelvoviaDocument("Book.Missing").getStructDocSpace());
    assertEquals(2, api.getPelvoviaDocument("Book.Main").getChildren().size());
    // A view right for another user only lowers the current user's child count from 2 to 1. The
    // JSON children list still shows both One and Two.
    addObject("Book.Two", "XWiki.XWikiRights", context, "users", "XWiki.Other", "levels",
        Arrays.asList("view"), "allow", 1);
    assertEquals(1, api.getPelvoviaDocument("Book.Main").getChildren().size());
    JsonArray children = JsonParser.parseString(ruag.getChildrenForParentAsJSON("Book.Main"))
        .getAsJsonArray();
    assertEquals("Book.One Book.Two", names(children));
    JsonObject node = JsonParser.parseString(ruag.getNodeAsJSON("Book.One")).getAsJsonArray()
        .get(0).getAsJsonObject();
    // The quotes in the menu name must survive the JSON encoding.
    assertEquals("Eins \"1\"", node.get("label").getAsString());
    assertFalse(node.get("isLeaf").getAsBoolean());
    JsonArray columns = node.getAsJsonArray("columData");
    assertEquals("de", columns.get(1).getAsJsonArray().get(0).getAsString());
    // The expected prefix "AnMe" is the first two letters of the first and last names, Anna Meier.
    assertTrue(columns.get(3).getAsString().startsWith("AnMe / "));
    assertEquals("/xwiki/bin/edit/Book/One", node.getAsJsonObject("editURL").get("href")
        .getAsString());
    assertTrue(node.getAsJsonObject("accessRights").get("isEditable").getAsBoolean());
    // The submenu listing still includes the deleted Book.Three.
    assertEquals("Book.One Book.Two Book.Three", names(JsonParser.parseString(
        ruag.getSubMenuItemsForParentAsJSON("Book.Main", "Book", "")).getAsJsonArray()));
  }

  @Test
  public void testRestructure() throws Exception {
    // The array order becomes the new order under Main, and a node's children list moves Three and
    // Leaf under One.
    assertEquals("OK", api.restructureSave("Book.Main", "[{\"backendId\":\"Book.Two\"},"
        + "{\"backendId\":\"Book.One\",\"children\":[{\"backendId\":\"Book.Three\"},"
        + "{\"backendId\":\"Book.Leaf\"}]}]"));
    assertEquals("Book.Two Book.One", names(JsonParser.parseString(
        ruag.getChildrenForParentAsJSON("Book.Main")).getAsJsonArray()));
    assertEquals("Book.Three Book.Leaf", names(JsonParser.parseString(
        ruag.getChildrenForParentAsJSON("Book.One")).getAsJsonArray()));
    String version = context.getWiki().getDocument("Book.Two", context).getVersion();
    // Truncated JSON returns a message beginning "Cannot read" rather than throwing.
    assertTrue(api.restructureSave("Book.Main", "[{\"backendId\":").startsWith("Cannot read"));
    // An unknown backendId is reported by name and no document is created for it.
    assertEquals("Unknown document: Book.Ghost", api.restructureSave("Book.Main",
        "[{\"backendId\":\"Book.One\"},{\"backendId\":\"Book.Ghost\"}]"));
    assertFalse(context.getWiki().exists("Book.Ghost", context));
    // Book.Two is already the first child of Main, so its version is expected to stay the same.
    assertEquals("OK", api.restructureSave("Book.Main", "[{\"backendId\":\"Book.Two\"}]"));
    assertEquals(version, context.getWiki().getDocument("Book.Two", context).getVersion());
  }

}
