/*
 * setUp starts a wiki with XWiki.Admin as user. Each test saves its documents through the save
 * helper, then reads results from the plugin API, the context request or the context response. The
 * format set test follows a chain: a page's type points to a doc type config, whose fields name
 * one output template per format, and each template names a format set document. The search test
 * relies on document rights and a language filter. The feed title test swaps the whole request for
 * each case.
 */
package ch.pelvovia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.pelvovia.TestWiki;
import ch.pelvovia.api.OutputTemplateApi;
import ch.pelvovia.plugin.lucene.PelvoviaSearchResults;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Attachment;
import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.web.XWikiRequest;
import com.xpn.xwiki.web.XWikiResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Format sets and output templates, search and feed title, attachment as response, page-type
 * categories, through the plugin's script API.
 */
public class TemplatesSearchAttachmentsTest {

  private XWikiContext context;

  private PelvoviaPluginApi api;

  @Before
  public void setUp() throws Exception {
    context = TestWiki.start();
    context.setUser("XWiki.Admin");
    api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia", context);
  }

  /** Saves a document with that content and, given a class, one object with the field values. */
  private XWikiDocument save(String fullName, String content, String className,
      Object... fields) throws Exception {
    XWikiDocument doc = context.getWiki().getDocument(fullName, context);
    doc.setContent(content);
    if (className != null) {
      for (int i = 0; i < fields.length; i += 2) {
        doc.getObject(className, true, context).set((String) fields[i], fields[i + 1], context);
      }
    }
    context.getWiki().saveDocument(doc, context);
    return doc;
  }

  @Test
  public void testFormatSetsAndOutputTemplates() throws Exception {
    // Docs.Manual is of type Handbook, so this config decides its four templates.
    save("PageTypes.Handbook", "", "Pelvovia.DocTypeConfigClass", "htmlinput", "Tpl.In",
        "htmloutput", "Tpl.Out", "pdfoutput", "Tpl.Pdf", "rtfoutput", "Tpl.Rtf");
    for (String tpl : new String[] {"In", "Out", "Pdf", "Rtf"}) {
      // All four templates share header, footer and cover; only the PDF template has a table of
      // contents.
      save("Tpl." + tpl, "", "Pelvovia.OutputTemplateClass", "formatset", "Fmt." + tpl,
          "header", "Parts.Head", "footer", "Parts.Foot", "cover", "Parts.Cover",
          "toc", "Pdf".equals(tpl) ? 1 : 0);
    }
    // Only Fmt.In is created, so it is the one format set with block formats; the RTF template
    // names a format set with no document, which reports not valid.
    save("Fmt.In", "", "Classes.RTEConfigTypePropertiesClass", "blockformats", "p,h1,h2");
    // Header content is Velocity; rendered, it gives Head 42.
    save("Parts.Head", "#set($n = 6 * 7)Head $n", null);
    save("Parts.Foot", "Foot", null);
    save("Parts.Cover", "Cover of $doc.fullName", null);
    Document doc = new Document(save("Docs.Manual", "", "Celements2.PageType", "page_type",
        "Handbook"), context);

    assertEquals("Fmt.In", api.getHTMLinputFormatSet(doc).getFullName());
    assertEquals("p,h1,h2", api.getHTMLinputFormatSet(doc).getBlockFormats());
    assertTrue(api.getHTMLinputFormatSet(doc).isValid());
    assertEquals("Fmt.Out", api.getHTMLoutputFormatSet(doc).getFullName());
    assertEquals("Fmt.Pdf", api.getPDFoutputFormatSet(doc).getFullName());
    assertFalse(api.getRTFoutputFormatSet(doc).isValid());
    assertEquals("Tpl.In", api.getHTMLinputOutputTemplate(doc).getFullName());
    assertEquals("Tpl.Out", api.getHTMLoutputOutputTemplate(doc).getFullName());
    assertEquals("Tpl.Rtf", api.getRTFoutputOutputTemplate(doc).getFullName());
    assertFalse(api.getHTMLinputOutputTemplate(doc).hasTOC());
    OutputTemplateApi pdf = api.getPDFoutputOutputTemplate(doc);
    assertTrue(pdf.hasTOC());
    assertEquals("Parts.Head|Parts.Foot|Parts.Cover", pdf.getHeaderFN() + "|" + pdf.getFooterFN()
        + "|" + pdf.getCoverPageFN());
    // The cover renders $doc.fullName as Main.WebHome, the context document, not Docs.Manual.
    assertEquals("Head 42|Foot|Cover of Main.WebHome", pdf.getHeaderContent() + "|"
        + pdf.getFooterContent() + "|" + pdf.getCoverPageContent());
  }

  @Test
  public void testSearchEscapeAndLuceneDate() throws Exception {
    save("Docs.Alpha", "An apple a day", null);
    save("Docs.Beta", "A banana a day", null);
    // Gamma holds apple only in a tag, yet it is found.
    save("Docs.Gamma", "", "XWiki.TagClass", "tags", "apple tree");
    // A rights object limits viewing of Docs.Secret to XWiki.Editors, whose only member is
    // XWiki.Eva.
    save("Docs.Secret", "apple pie", "XWiki.XWikiRights", "groups", "XWiki.Editors", "levels",
        "view", "allow", 1);
    save("XWiki.Editors", "", "XWiki.XWikiGroups", "member", "XWiki.Eva");
    PelvoviaSearchResults results = api.getSearchResults("apple", "de,en");
    // The current user is not in that group, so there are two hits, Alpha and Gamma; Beta has no
    // apple.
    assertEquals(2, results.getHitcount());
    List<String> found = new ArrayList<String>();
    // getResults takes a start index and a count; the names are sorted here before comparing.
    for (Document doc : results.getResults(0, 5)) {
      found.add(doc.getFullName());
    }
    Collections.sort(found);
    assertEquals(Arrays.asList("Docs.Alpha", "Docs.Gamma"), found);
    // Starting at index 1 leaves one of the two hits.
    assertEquals(1, results.getResults(1, 5).size());
    // Restricting the languages to fr finds nothing.
    assertEquals(0, api.getSearchResults("apple", "fr").getHitcount());
    context.setUser("XWiki.Eva");
    // As a group member, XWiki.Eva also sees Docs.Secret.
    assertEquals(3, api.getSearchResults("apple", "de,en").getHitcount());
    // Query syntax characters such as + and : each get a backslash.
    assertEquals("a\\+b\\:c", api.escapeLuceneQuery("a+b:c"));
    // Converts a dd.MM.yyyy string into yyyyMMdd digits.
    assertEquals("20101224", api.formatLuceneDate("24.12.2010"));
    try {
      api.formatLuceneDate("Christmas");
      fail();
    } catch (IllegalArgumentException exp) {
      assertEquals("Failed to parse Christmas using dd.MM.yyyy format", exp.getMessage());
    }
  }

  @Test
  public void testFeedTitleByRequestParameter() throws Exception {
    save("Docs.Alpha", "", "Celements2.MenuName", "lang", "de", "menu_name", "Alpha title");
    // Each row lists the parameters to set, all to Docs.Alpha; the title at the same index is the
    // one expected.
    String[][] cases = {{"docType", "searchedTerm"}, {"searchedTerm"}, {"fullname"},
        {"searchFormDocName"}};
    // docType together with searchedTerm wins over searchedTerm alone; fullname uses the menu
    // name, and searchFormDocName uses the plain name.
    String[] titles = {"Extended search", "Search for Docs.Alpha", "Document Alpha title",
        "Folder Docs.Alpha"};
    for (int i = 0; i < cases.length; i++) {
      // A new request for each case keeps parameters from earlier cases from mixing in.
      context.setRequest(new XWikiRequest());
      for (String param : cases[i]) {
        context.getRequest().setParameter(param, "Docs.Alpha");
      }
      assertEquals(titles[i], api.getFeedTitle());
    }
    context.setRequest(new XWikiRequest());
    // With none of these parameters, the title is null.
    assertNull(api.getFeedTitle());
  }

  @Test
  public void testAttachmentAsResponse() throws Exception {
    XWikiDocument doc = save("Files.Doc", "", null);
    // The attachment content is saved and the document read again before it is handed to the API.
    doc.saveAttachmentContent(doc.addAttachment("notes.txt", "hello".getBytes("UTF-8"), context),
        true, true, context);
    doc = context.getWiki().getDocument("Files.Doc", context);
    api.setResponseToAttachmentContent(new Attachment(new Document(doc, context),
        doc.getAttachment("notes.txt"), context));
    XWikiResponse response = context.getResponse();
    assertEquals("text/plain", response.getContentType());
    assertEquals("attachment; filename=\"notes.txt\"", response.getHeader("Content-Disposition"));
    // Content length is the byte count: 5 for hello in UTF-8.
    assertEquals(5, response.getContentLength());
    assertArrayEquals("hello".getBytes("UTF-8"), response.getBytes());
    // The context is marked finished once the response holds the file.
    assertTrue(context.isFinished());
  }

  @Test
  public void testAllDocTypeCategories() throws Exception {
    // Only documents in PageTypes count, so Misc on Other.Thing is left out. Basic appears once,
    // although two types use it. The result comes in alphabetical order.
    save("PageTypes.Handbook", "", "Celements2.PageTypeProperties", "category", "Struct");
    save("PageTypes.Letter", "", "Celements2.PageTypeProperties", "category", "Basic");
    save("PageTypes.Memo", "", "Celements2.PageTypeProperties", "category", "Basic");
    save("Other.Thing", "", "Celements2.PageTypeProperties", "category", "Misc");
    assertEquals(Arrays.asList("Basic", "Struct"), api.getAllDocTypeCategories());
  }

}
