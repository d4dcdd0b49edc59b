/*
 * Tests the include handling of the ruag plugin API and the related plugin calls on a test wiki.
 * setUp saves InfoObjects.Foo twice, first as "Foo one" and then with Velocity that renders "Foo
 * 2", and saves Variables.Bar once. The tests expect included documents to render as tables with
 * an IO id and title. They pin, freeze and unpin revisions in include calls, and look up which
 * elements a page uses and which pages use an element.
 */
package com.dorvora.plugin;

import static ch.pelvovia.TestWiki.addObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.pelvovia.TestWiki;
import ch.pelvovia.plugin.PelvoviaPluginApi;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;

public class IncludesTest {

  private XWikiContext context;

  private PelvoviaPluginApi api;

  private RuagPluginApi ruag;

  @Before
  public void setUp() throws Exception {
    context = TestWiki.start();
    context.setUser("XWiki.Anna");
    api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia", context);
    ruag = (RuagPluginApi) context.getWiki().getPluginApi("ruag", context);
    save("InfoObjects.Foo", "Foo one");
    save("InfoObjects.Foo", "Foo #set($x = 2)$x");
    save("Variables.Bar", "Bar");
  }

  private XWikiDocument save(String fullName, String content) throws XWikiException {
    XWikiDocument doc = context.getWiki().getDocument(fullName, context);
    doc.setContent(content);
    context.getWiki().saveDocument(doc, context);
    return doc;
  }

  @Test
  public void testIncludePinnedRevision() throws Exception {
    // Pinning "1.1" yields the first revision, wrapped in a table whose id pattern is IO, digits,
    // a colon and the document name.
    String first = ruag.include("InfoObjects.Foo", "1.1");
    assertTrue(first, first.matches("<table id=\"IO\\d+:InfoObjects.Foo\" title=\"InfoObjects.Foo\""
        + " class=\"manualizerobject infoobject\".*<td>Foo one</td>.*"));
    assertTrue(ruag.include("InfoObjects.Foo").contains("<td>Foo 2</td>"));
    XWikiDocument foo = context.getWiki().getDocument("InfoObjects.Foo", context);
    foo.setContent("Foo 2b");
    // Saves with an empty comment as a minor edit; the test expects "1" still to give the first
    // content and "2" to give this one.
    context.getWiki().saveDocument(foo, "", true, context);
    assertTrue(ruag.include("InfoObjects.Foo", "1").contains("<td>Foo one</td>"));
    assertTrue(ruag.include("InfoObjects.Foo", "2").contains("<td>Foo 2b</td>"));
    save("Space.Page", "A $xwiki.ruag.include(\"InfoObjects.Foo\", \"1\") B");
    assertTrue(ruag.includeDocContainingInfoObjects("Space.Page").matches(
        "A <table id=\"IO\\d+:InfoObjects.Foo\".*Foo one.*</table> B"));
    // The table wrapper is removed and its inner include call is kept, whatever the title or id
    // number.
    assertEquals("A $xwiki.ruag.include(\"InfoObjects.Foo\") B", ruag.cleanupIncludeTags(
        "A <table id=\"IO3:InfoObjects.Foo\" title=\"Foo\" class=\"manualizerobject infoobject\">"
        + "<tbody><tr><td>$xwiki.ruag.include(\"InfoObjects.Foo\")</td></tr></tbody></table> B"));
  }

  @Test
  public void testFreezeAndWhereUsed() throws Exception {
    save("Space.Page", "$xwiki.ruag.include(\"InfoObjects.Foo\") $xwiki.ruag.include('Variables.Bar')");
    XWikiDocument attached = context.getWiki().getDocument("InfoObjects.Foo", context);
    attached.addAttachment("foo.pdf", new byte[] { 1 }, context);
    context.getWiki().saveDocument(attached, context);
    // Rewrites each include in the stored content to carry a revision value. The quote style of
    // each call is kept, as the expected string shows.
    ruag.setIncludesToActiveRevisions("Space.Page");
    String frozen = context.getWiki().getDocument("Space.Page", context).getContent();
    assertEquals("$xwiki.ruag.include(\"InfoObjects.Foo\", \"3\") "
        + "$xwiki.ruag.include('Variables.Bar', '1')", frozen);
    // Strips the revision arguments again, giving back the original calls.
    assertEquals("$xwiki.ruag.include(\"InfoObjects.Foo\") $xwiki.ruag.include('Variables.Bar')",
        api.setIncludesToLatestRevisions(frozen));
    assertEquals(new HashSet<String>(Arrays.asList("InfoObjects.Foo", "Variables.Bar")),
        ruag.getIncludedElementsForDoc("Space.Page"));
    assertEquals(new HashSet<String>(Arrays.asList("Variables.Bar")),
        ruag.getIncludedElementsForDoc("Space.Page", "Variables"));
    // An empty space filter finds the page, while the space "Other" finds nothing.
    assertEquals(Arrays.asList("Space.Page"), ruag.getDocsIncludingElement("InfoObjects.Foo", ""));
    assertEquals(Arrays.asList(), ruag.getDocsIncludingElement("InfoObjects.Foo", "Other"));
    // The attachment added to the included InfoObjects.Foo shows up as an external document of the
    // including page.
    assertEquals("foo.pdf", api.getPelvoviaDocument("Space.Page").getExternalDocuments().get(0)
        .getFilename());
    // a publication's external document whose attachment is gone is left out
    addObject("Space-i.Page", "Pelvovia.ExternalDocumentClass", context, "attachmentName",
        "gone.pdf", "sourceDocName", "InfoObjects.Foo", "displayName", "Gone");
    assertEquals(0, api.getPelvoviaDocument("Space-i.Page").getExternalDocuments().size());
  }

  @Test
  public void testReleasePinsIncludes() throws Exception {
    TestWiki.addWorkflow(context);
    // Creates the page from the manual template with the workflow in place, so that changeStatus
    // can release it.
    api.createManDoc("Templates.Manual", "Space.Page", "Content.Space", true);
    save("Space.Page", "$xwiki.ruag.include(\"InfoObjects.Foo\")");
    api.getPelvoviaDocument("Space.Page").changeStatus("Stati.Released", "", "XWiki.Anna");
    assertEquals("$xwiki.ruag.include(\"InfoObjects.Foo\", \"2\")",
        context.getWiki().getDocument("Space.Page", context).getContent());
  }

}
