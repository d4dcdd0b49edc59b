/*
 * Covers how a managed page is opened through the plugin and how connector ids are issued and
 * looked up. setUp configures the Manual page type with the prefix DOC. It makes Space.Page
 * managed, with id DOC0041 on its default metadata object and DOC0041d on its German one.
 * Content.Space carries a menu item and comes back as the page's folder document.
 */
package ch.pelvovia.plugin;

import static ch.pelvovia.TestWiki.addObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.pelvovia.TestWiki;
import ch.pelvovia.api.DocumentApi;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiLauncher;
import com.xpn.xwiki.doc.XWikiDocument;

import org.junit.Before;
import org.junit.Test;

public class ManagedDocumentTest {

  private XWikiContext context;

  private PelvoviaPluginApi api;

  @Before
  public void setUp() throws Exception {
    context = TestWiki.start();
    api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia", context);
    addObject("PageTypes.Manual", "Pelvovia.DocTypeConfigClass", context, "idprefix", "DOC");
    addManaged("Space.Page", "DOC0041", "Manual");
    addObject("Content.Space", "Celements2.MenuItem", context, "menu_position", 1);
  }

  /**
   * Writes a page type and two metadata objects, both in Stati.Draft: one with an empty language
   * and the given id, one for de with the id plus d.
   */
  private void addManaged(String fullName, String connectorId, String pageType) throws Exception {
    addObject(fullName, "Celements2.PageType", context, "page_type", pageType);
    addObject(fullName, "Pelvovia.MetaDataClass", context, "language", "", "connectorid",
        connectorId, "status", "Stati.Draft");
    addObject(fullName, "Pelvovia.MetaDataClass", context, "language", "de", "connectorid",
        connectorId + "d", "status", "Stati.Draft");
  }

  @Test
  public void testOpenManagedDocumentThroughScript() throws Exception {
    // One render reads all the derived names: the published copy lives in space Space-p and the
    // internal copy in Space-i.
    String out = XWikiLauncher.render("#set($d = $xwiki.pelvovia.getPelvoviaDocument('Space.Page'))"
        + "$d.fullName|$d.docLanguage|$d.publishedDocFullName|$d.internPublishedDocFullName"
        + "|$d.isActive()|$d.isDeleted()|$d.getMetaDataObject().getValue('connectorid')"
        + "|$d.getMetaDataDefObject().getValue('connectorid')|$d.getFolderDocument().fullName",
        context);
    // Read as the metadata object, the language-specific one (DOC0041d) wins over the default one
    // (DOC0041), which is read as the def object.
    assertEquals("Space.Page|de|Space-p.Page|Space-i.Page|false|false|DOC0041d|DOC0041|Content.Space",
        out);
    DocumentApi english = api.getPelvoviaDocument("Space.Page", "en");
    assertEquals("en", english.getDocLanguage());
    // A language with no metadata yields a new document whose metadata object is null.
    assertTrue(english.isNew());
    assertNull(english.getMetaDataObject());
    XWikiDocument fresh = context.getWiki().getDocument("Space.Fresh", context);
    fresh.setDefaultLanguage("de");
    // The id is taken before the first save and equals the one the saved document gets.
    long freshId = api.getPelvoviaDocument("Space.Fresh").getDocId();
    context.getWiki().saveDocument(fresh, context);
    assertEquals(fresh.getId(), freshId);
  }

  @Test
  public void testConnectorIds() throws Exception {
    // The next id is one above the highest number in use, kept at four digits; each call moves on,
    // although nothing is saved in between.
    assertEquals("DOC0042", api.getNextFreeConnectorId("Manual"));
    assertEquals("DOC0043", api.getNextFreeConnectorId("Manual"));
    assertEquals("DOC0041", api.getConnectorIdForDoc("Space.Page"));
    assertEquals("Space.Page", api.getDocByDocId("DOC0041"));
    // An unknown id gives an empty string.
    assertEquals("", api.getDocByDocId("DOC0099"));
    assertEquals("Space.Page", api.getPelvoviaDocByDocId("DOC0041").getFullName());
    assertEquals("Space.Page", api.getDocWithConnectorId("DOC0041").getFullName());
    assertEquals("Space.Page", api.getDocWithConnectorId("Space", "DOC0041").getFullName());
    assertNull(api.getDocWithConnectorId("Other", "DOC0041"));
    assertEquals("DOC0041d", api.getPelvoviaDocument("Space.Page").get1CDocId());
    // With a different context document, an unused id is valid and one held by Space.Page is not.
    context.setDoc(context.getWiki().getDocument("Space.Other", context));
    assertTrue(api.isValidConnectorId("DOC0099"));
    assertFalse(api.isValidConnectorId("DOC0041"));
    addManaged("Space.Copy", "DOC0041", "Manual");
    // Once two pages share an id, the lookup returns null rather than either page.
    assertNull(api.getDocByDocId("DOC0041"));
  }

}
