/*
 * Builds an HTML diff between two revisions of a wiki page, and can strip the text marked as
 * removed. The wiki entry point finds the original revision through the previous version's status
 * and the new revision through the Pelvovia document. It then passes both revision contents to the
 * string overload. That overload parses both with the daisy diff HTML cleaner and streams the diff
 * through a SAX transformer into one wrapping div. When deletions are removed, the result is
 * reparsed with JDOM, the removed-text spans are detached, and the tree is serialized back to a
 * string.
 */
package ch.pelvovia.diff;

import ch.pelvovia.PelvoviaException;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.parser.XhtmlParsing;
import ch.pelvovia.util.xml.ElementFilter;
import ch.pelvovia.util.xml.XmlUtils;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.doc.XWikiDocument;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Element;
import org.outerj.daisy.diff.HtmlCleaner;
import org.outerj.daisy.diff.html.HTMLDiffer;
import org.outerj.daisy.diff.html.HtmlSaxDiffOutput;
import org.outerj.daisy.diff.html.TextNodeComparator;
import org.outerj.daisy.diff.html.dom.DomTreeBuilder;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

public class DiffBuilder {
  private static Log mLogger = LogFactory.getFactory().getInstance(DiffBuilder.class);

  /**
   * Created on the first getInstance call and shared by every later call.
   */
  private static DiffBuilder instance;
  /**
   * Walks the JDOM tree for findElements.
   */
  private XmlUtils xmlUtils = new XmlUtils();

  public static DiffBuilder getInstance() {
    if (instance == null) {
      instance = new DiffBuilder();
    }
    return instance;
  }

  /**
   * Private, so instances come only from getInstance.
   */
  private DiffBuilder() {
  }

  /**
   * Returns the diff markup of the page's original and new revisions, or the current content when
   * the page has fewer than two revisions.
   */
  public String getDifferences(XWikiContext context, String documentName, boolean removeDeletions)
      throws XWikiException {
    mLogger.debug("Building differences for " + documentName);

    XWikiDocument xwikiDocument = context.getWiki().getDocument(documentName, context);
    Document document = xwikiDocument.newDocument(context);
    ch.pelvovia.doc.Document pelvoviaDocument = new ch.pelvovia.doc.Document(xwikiDocument);

    // Nothing to compare against: return the content unchanged
    if (document.getRevisions().length < 2) {
      return document.getContent();
    }

    // The two revision ids come from different sources: the original from the status of the
    // previous version, the new one from the Pelvovia document.
    String v1 = getOriginalRevison(pelvoviaDocument, context);
    String v2 = getNewRevision(pelvoviaDocument, context);

    mLogger.debug("original revision: " + v1);
    mLogger.debug("new revision: " + v2);

    // Each revision id is resolved to a full document only to read its content.
    Document revision1 = document.getDocumentRevision(v1);
    Document revision2 = document.getDocumentRevision(v2);
    String content1 = revision1.getContent();
    String content2 = revision2.getContent();

    mLogger.debug("content1: " + content1);
    mLogger.debug("content2: " + content2);

    // XhtmlParsing writes UTF-8, whatever the wiki's encoding.
    return getDifferences(content1, content2, "UTF-8", removeDeletions);
  }

  String getOriginalRevison(IDocument doc, XWikiContext context) throws XWikiException {
    return doc.getStatusOfPreviousVersion(context).getLatestRevision(context);
  }

  String getNewRevision(ch.pelvovia.doc.Document doc, XWikiContext context)
      throws XWikiException {
    return doc.getNewVersionRevision(context);
  }

  /**
   * Any failure is rethrown as PelvoviaException, with both contents in its message.
   */
  String getDifferences(String content1, String content2, String encoding, boolean removeDeletions) {
    // Receives the characters the transformer handler serializes.
    StringWriter out = new StringWriter();
    try {
      // An identity TransformerHandler: every SAX event sent to it is written as XML into out; the
      // cast requires the default factory to support SAX.
      SAXTransformerFactory tf = (SAXTransformerFactory)TransformerFactory.newInstance();
      TransformerHandler result = tf.newTransformerHandler();
      result.setResult(new StreamResult(out));
      ContentHandler postProcess = result;

      // The JVM default locale is handed to both comparators for text comparison.
      Locale locale = Locale.getDefault();

      String prefix = "diff";

      // One cleaner parses both sources, each into its own DomTreeBuilder, and the comparators are
      // built over those trees.
      HtmlCleaner cleaner = new HtmlCleaner();
      InputSource oldSource = new InputSource(new StringReader(content1));

      InputSource newSource = new InputSource(new StringReader(content2));

      DomTreeBuilder oldHandler = new DomTreeBuilder();
      cleaner.cleanAndParse(oldSource, oldHandler);
      TextNodeComparator leftComparator = new TextNodeComparator(oldHandler, locale);

      DomTreeBuilder newHandler = new DomTreeBuilder();
      cleaner.cleanAndParse(newSource, newHandler);
      TextNodeComparator rightComparator = new TextNodeComparator(newHandler, locale);

      // The diff output is wrapped in a single root div
      postProcess.startDocument();
      // startDocument must come before any element, and this open div must be in place before the
      // diff writes its markup.
      postProcess.startElement("", "div", "div", new AttributesImpl());

      HtmlSaxDiffOutput output = new HtmlSaxDiffOutput(postProcess, prefix);

      HTMLDiffer differ = new HTMLDiffer(output);
      // Left is the old content and right the new, so this order decides which text is marked
      // removed and which added.
      differ.diff(leftComparator, rightComparator);

      // Closed only after the diff, so all diff markup nests inside the div; endDocument completes
      // the output in out.
      postProcess.endElement("", "div", "div");
      postProcess.endDocument();

      // The serialized output begins with an XML declaration, which is stripped so the string
      // starts with the div.
      String diff = XhtmlParsing.removeXmlDeclaration(out.toString());

      // Without pruning the diff is returned as is, skipping the JDOM round trip.
      if (!removeDeletions) {
        return diff;
      }

      return removeDeletions(diff, encoding);
    } catch (Exception e) {
      throw new PelvoviaException(String.format(
          "Failed to get differences: content1=%s, content2=%s", content1, content2), e);
    }
  }

  /**
   * Parses the diff, prunes it and serializes it again; encoding is used only to decode the
   * serialized bytes.
   */
  String removeDeletions(String text, String encoding) {
    org.jdom.Document document = XhtmlParsing.buildDocumentObject(text);
    removeDeletedElements(document);
    return saveXmlDocumentToString(document, encoding);
  }

  private String saveXmlDocumentToString(org.jdom.Document document, String encoding) {
    // The bytes are decoded with the caller's encoding, so it must match the charset XhtmlParsing
    // wrote.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XhtmlParsing.saveXHTMLtoStream(document, out);
    try {
      // Both the DOCTYPE and the XML declaration are stripped so the pruned result has the same
      // bare form as the unpruned diff.
      return XhtmlParsing.removeXmlDeclaration(XhtmlParsing.removeDocTypeDeclaration(new String(out
          .toByteArray(), encoding)));
    } catch (UnsupportedEncodingException e) {
      // Turns the checked exception into an unchecked one; getDifferences wraps it in a
      // PelvoviaException.
      throw new IllegalArgumentException("Unsupported encoding: " + encoding, e);
    }
  }

  private void removeDeletedElements(org.jdom.Document doc) {
    // All matches are collected before any removal, so the tree is not changed while it is walked.
    List<Element> deletedElements = findAllDeletedElements(doc);
    mLogger.debug(String.format("Found %s deleted elements: %s", deletedElements.size(),
        deletedElements));
    removeElements(deletedElements);
  }

  private List<Element> findAllDeletedElements(org.jdom.Document doc) {
    return findElements(doc, new ElementFilter() {
      public boolean accept(Element element) {
        // Matches span elements of any case whose class contains the substring, so
        // "diff-html-removed other" also matches.
        String classValue = element.getAttributeValue("class");
        return element.getName().equalsIgnoreCase("span") && classValue != null
            && classValue.contains("diff-html-removed");
      }
    });
  }

  private void removeElements(List<Element> elements) {
    for (Element element : elements) {
      // Detaching the span from its parent drops the span together with all the text inside it.
      element.getParentElement().removeContent(element);
    }
  }

  private List<Element> findElements(org.jdom.Document document, ElementFilter filter) {
    return xmlUtils.findElements(document, filter);
  }
}
