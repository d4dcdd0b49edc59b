/*
 * Runs the managed-document workflow end to end. It covers creation from Templates.Manual, status
 * changes with version numbering, releasing a structured document with its chapters, translations,
 * updates from request parameters, and deletion. setUp sets the acting user and installs the
 * workflow through TestWiki.addWorkflow before any document is created. The create helper fails
 * the test unless creation succeeds, then returns the page's API object for the test to read and
 * change.
 */
package ch.pelvovia.plugin;

import static ch.pelvovia.TestWiki.addObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.pelvovia.TestWiki;
import ch.pelvovia.api.DocumentApi;
import ch.pelvovia.api.StatusApi;
import ch.pelvovia.events.IManEvent;
import ch.pelvovia.events.IManListener;

import com.celements.web.plugin.cmd.ExternalJavaScriptFilesCommand;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class WorkflowTest {

  private XWikiContext context;

  private PelvoviaPluginApi api;

  @Before
  public void setUp() throws Exception {
    context = TestWiki.start();
    context.setUser("XWiki.Anna");
    api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia", context);
    TestWiki.addWorkflow(context);
  }

  private DocumentApi create(String fullName, String parent) throws Exception {
    // Asserting here stops the test at once if creation fails.
    assertTrue(api.createManDoc("Templates.Manual", fullName, parent, true));
    return api.getPelvoviaDocument(fullName);
  }

  @Test
  public void testCreateFromTemplate() throws Exception {
    DocumentApi first = create("Space.First", "Content.Space");
    DocumentApi second = create("Space.Second", "Content.Space");
    XWikiDocument secondDoc = second.getXWikiDocument().getDocument();
    assertEquals("Content.Space", secondDoc.getParent());
    // The second page under the same parent gets menu position 2, after the first.
    assertEquals(2, secondDoc.getObject("Celements2.MenuItem").getIntValue("menu_position"));
    // No connector id is assigned at creation, whichever flag is passed.
    assertEquals("", second.get1CDocId());
    assertEquals("", second.get1CDocId(true));
    assertEquals("Stati.Initial", second.getStatus());
    // A new page starts in Stati.Initial at version 0.1.
    assertEquals("0.1", second.getStatusVersion());
    assertEquals("initial", first.getSystemStatus());
    // Creating over an existing page returns false.
    assertFalse(api.createManDoc("Templates.Manual", "Space.First", "Content.Space", true));
  }

  @Test
  public void testChangeStatus() throws Exception {
    final List<IManEvent<?, ?>> events = new ArrayList<IManEvent<?, ?>>();
    api.getPlugin().getEventListenerRegistery().addListener(new IManListener() {
      public void notifyManEvent(IManEvent<?, ?> event) {
        events.add(event);
      }
    });
    DocumentApi doc = create("Space.Page", "Content.Space");
    Date from = new Date();
    XWikiDocument xdoc = doc.getXWikiDocument().getDocument();
    // publishfrom is set on the German metadata object before any change, to show that the release
    // copies it.
    xdoc.getObject("Pelvovia.MetaDataClass", "language", "de").setDateValue("publishfrom", from);
    context.getWiki().saveDocument(xdoc, context);
    StatusApi draft = doc.changeStatus("Stati.Draft", "work", "XWiki.Beat");
    // A draft raises the minor number, from 0.1 to 0.2.
    assertEquals("0.2", draft.getVersion());
    assertEquals("XWiki.Beat", draft.getNextAuthor());
    StatusApi released = doc.changeStatus("Stati.Released", "done", "XWiki.Anna");
    // Release raises the major number and resets the minor, giving 1.0.
    assertEquals("1.0", released.getVersion());
    assertEquals(from, released.getPublishFrom());
    // The new status is also written to the status field of the metadata object.
    assertEquals("Stati.Released", api.getPelvoviaDocument("Space.Page").getMetaDataObject()
        .getValue("status"));
    // each change also writes the status protocol of the -i and the -ri copy
    assertEquals(9, events.size());
  }

  @Test
  public void testReleaseStructDocument() throws Exception {
    DocumentApi book = create("Book.Main", null);
    addObject("Book.Main", "Celements2.PageType", context, "page_type", "Book");
    // The parent has page type Book, which makes the chapter a node of a structured document.
    DocumentApi chapter = create("Book.Chapter", "Book.Main");
    assertTrue(chapter.isPartOfStructDoc());
    assertTrue(chapter.isStructNode());
    api.getPelvoviaDocument("Book.Main").changeStatus("Stati.Released", "", "XWiki.Anna");
    // Releasing the main document also releases the chapter, both at 1.0.
    assertEquals("1.0", api.getPelvoviaDocument("Book.Chapter").getStatusVersion());
    assertEquals("1.0", api.getPelvoviaDocument("Book.Main").getStatusVersion());
    // The object fetched before the release already reports the new status.
    assertEquals("Stati.Released", book.getStatus());
    chapter.delete();
    // A deleted chapter goes to Stati.StructNodeDeleted, not Stati.Deleted.
    assertEquals("Stati.StructNodeDeleted", chapter.getStatus());
    assertTrue(chapter.isDeleted());
  }

  @Test
  public void testNewTranslationDeleteAndUpdate() throws Exception {
    DocumentApi doc = create("Space.Page", "Content.Space");
    DocumentApi english = api.getPelvoviaDocument("Space.Page", "en");
    // Creates the English translation with its own metadata object; the API object is fetched
    // again afterwards to see the result.
    english.initalizeNewVersion();
    english = api.getPelvoviaDocument("Space.Page", "en");
    assertFalse(english.isNew());
    assertEquals("Stati.Initial", english.getStatus());
    assertEquals("en", english.getXWikiDocument().getDocument().getLanguage());
    assertEquals("en", english.getMetaDataObject().getValue("language"));
    // Parameter names follow class, object number and field; the change then shows on the page's
    // MetaDataClass object.
    context.getRequest().setParameter("Pelvovia.MetaDataClass_0_classification", "secret");
    // The returned list has one entry.
    assertEquals(1, doc.updateFromRequest("Space.Page").size());
    BaseObject meta = context.getWiki().getDocument("Space.Page", context).getObject(
        "Pelvovia.MetaDataClass");
    assertEquals("secret", meta.getStringValue("classification"));
    doc.delete();
    assertEquals("Stati.Deleted", doc.getStatus());
    // Deleting sets Stati.Deleted and removes the menu item from the page.
    assertTrue(doc.isDeleted());
    assertEquals(null, context.getWiki().getDocument("Space.Page", context).getObject(
        "Celements2.MenuItem"));
  }

  @Test
  public void testUpdateDateFromRequest() throws Exception {
    DocumentApi doc = create("Space.Page", "Content.Space");
    // Dates in request parameters are read in dd.MM.yyyy form.
    context.getRequest().setParameter("Pelvovia.MetaDataClass_1_publishfrom", "01.03.2026");
    assertEquals(1, doc.updateFromRequest("Space.Page").size());
    // The release carries the parsed day into the status, at midnight local time.
    assertEquals(new GregorianCalendar(2026, Calendar.MARCH, 1).getTime(),
        doc.changeStatus("Stati.Released", "", "XWiki.Anna").getPublishFrom());
  }

  @Test
  public void testCalendarJavaScript() throws Exception {
    // Outside the edit action, no extra script files are listed.
    assertEquals(0, new ExternalJavaScriptFilesCommand(context).getAllExternalJavaScriptFiles()
        .size());
    context.setAction("edit");
    List<String> files = new ExternalJavaScriptFilesCommand(context)
        .getAllExternalJavaScriptFiles();
    // In edit mode seven files are listed, starting with the YUI base file and ending with the
    // date script.
    assertEquals(7, files.size());
    assertTrue(files.get(0).endsWith("celJS/yui/yahoo-dom-event/yahoo-dom-event.js"));
    assertTrue(files.get(6).endsWith("manJS/date.js"));
    // Heading entries are removed even when they carry an attribute list; the other elements are
    // kept in their order.
    assertEquals("p,strong", api.removeHeadingsFromTinyMCEValidElements("p,h1,h2[class],strong"));
  }

}
