/*
 * Exercises two features in a wiki stored as ISO-8859-1: the HTML diff between the last released
 * version and the current text, and the import of a Word attachment into HTML with chosen style
 * mappings. Each test starts its own wiki, so settings and request parameters do not carry over
 * between tests. The umlauts in the asserted strings show that text survives the non-UTF-8
 * encoding.
 */
package ch.pelvovia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.pelvovia.TestWiki;
import ch.pelvovia.api.DocumentApi;
import ch.pelvovia.parser.FontElement;
import ch.pelvovia.parser.XhtmlParsing;

import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiDocument;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class DiffAndWordImportTest {

  /** Starts a wiki whose encoding is not UTF-8. */
  private static XWikiContext startIsoWiki() throws Exception {
    Properties settings = new Properties();
    settings.setProperty("xwiki.encoding", "ISO-8859-1");
    return TestWiki.start(settings);
  }

  @Test
  public void testDifferencesOfReleasedVersionAndLaterEdits() throws Exception {
    XWikiContext context = startIsoWiki();
    XWiki wiki = context.getWiki();
    PelvoviaPluginApi api = (PelvoviaPluginApi) wiki.getPluginApi("pelvovia", context);
    // Creates the two status types that the later status changes refer to.
    for (String status : new String[] {"released", "draft"}) {
      XWikiDocument statusDoc = wiki.getDocument("Stati." + status, context);
      statusDoc.newObject("Pelvovia.StatusTypeClass", context).setStringValue("system_status",
          status);
      wiki.saveDocument(statusDoc, context);
    }
    XWikiDocument doc = wiki.getDocument("Space.Page", context);
    doc.setContent("<p>The old text</p>");
    wiki.saveDocument(doc, context);
    // Before any release there is nothing to compare with, so the current content comes back
    // unchanged.
    assertEquals("<p>The old text</p>", api.getDifferences("Space.Page"));

    DocumentApi manDoc = api.getPelvoviaDocument("Space.Page");
    // Releasing and then reopening as draft fixes the released text as the base of the diff.
    manDoc.changeStatus("Stati.released", "", context.getUser());
    manDoc.changeStatus("Stati.draft", "new version", context.getUser());
    doc = wiki.getDocument("Space.Page", context);
    doc.setContent("<p>The new Größe</p>");
    wiki.saveDocument(doc, context);

    String diff = api.getDifferences("Space.Page");
    // The old wording is wrapped in a diff-html-removed element and the new wording in a
    // diff-html-added element, in that order.
    assertTrue(diff, diff.matches("(?s).*diff-html-removed[^>]*>old.*diff-html-added[^>]*>new.*"));
    // With hideDeletions set, removed text is dropped from the output.
    context.getRequest().setParameter("hideDeletions", "true");
    diff = api.getDifferences("Space.Page");
    assertTrue(diff, diff.contains("new Größe") && !diff.contains("old"));
  }

  /**
   * word.doc was made once with LibreOffice from an HTML page: a heading and a paragraph, whose
   * texts POI later replaced with "Übersicht" and "Größe", and an 8x8 PNG.
   */
  @Test
  public void testWordImport() throws Exception {
    XWikiContext context = startIsoWiki();
    XWiki wiki = context.getWiki();
    PelvoviaPluginApi api = (PelvoviaPluginApi) wiki.getPluginApi("pelvovia", context);
    XWikiDocument doc = wiki.getDocument("Space.Page", context);
    // The file is read from the test classpath and stored as an attachment before the import.
    doc.addAttachment("word.doc", IOUtils.toByteArray(getClass().getResourceAsStream(
        "/word.doc")), context);
    wiki.saveDocument(doc, context);
    // The import finds its source through these request parameters, not through method arguments.
    context.getRequest().setParameter("fullname", "Space.Page");
    context.getRequest().setParameter("attname", "word.doc");

    // One font style is returned per paragraph style of the file, heading first and paragraph
    // second.
    List<FontElement> styles = api.getImportedDocumentFontStyles();
    assertEquals(2, styles.size());
    assertEquals("ml_rte_header1", api.getFontStyleDisplayNameKey(styles.get(0)));
    assertEquals("ml_rte_paragraph", api.getFontStyleDisplayNameKey(styles.get(1)));

    // With these two mappings for style 1, the heading is written as H2 and the body paragraph
    // keeps a span around its text.
    context.getRequest().setParameter("userFontStyle_1", "h1");
    context.getRequest().setParameter("pelvoviaStyles_1", "h2");
    String html = api.importWordFileAsHtml();
    assertTrue(html, html.contains("<H2>Übersicht</H2><P><span>Größe</span></P>"));
    // Embedded images become attachments of the page, linked through its download path.
    assertTrue(html, html.contains("<img src=\"/download/Space/Page/image1.png\""));
    byte[] image = wiki.getDocument("Space.Page", context).getAttachment("image1.png")
        .getContent(context);
    // Bytes 1 to 3 of a PNG file hold the letters of its signature, so this shows the stored
    // attachment holds the image data itself.
    assertEquals("PNG", new String(image, 1, 3, "US-ASCII"));
    // the font size goes, the declarations after it stay
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Calls the parser directly, with an empty header map.
    new XhtmlParsing().parseWithDescendingHeaderValues("<html><body><p style=\"font-size:12pt;"
        + "color:red\">x</p></body></html>", out, Collections.<String, String>emptyMap());
    assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("<p style=\"color:red\">"));

    final List<String> errors = new ArrayList<String>();
    Logger.getLogger(PelvoviaPluginApi.class.getName()).addHandler(new Handler() {
      public void publish(LogRecord record) {
        // Only SEVERE records are kept, so messages at lower levels cannot upset the exact
        // comparison below.
        if (record.getLevel() == Level.SEVERE) {
          errors.add(record.getMessage());
        }
      }
      public void flush() {
      }
      public void close() {
      }
    });
    context.getRequest().setParameter("attname", "missing.doc");
    // A missing attachment makes the import return null and log one SEVERE message.
    assertNull(api.importWordFileAsHtml());
    assertEquals("[Failed to importWordFile As HTML.]", errors.toString());
  }

}
