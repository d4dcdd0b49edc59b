package ch.pelvovia.plugin.cmd;

import ch.pelvovia.doc.FormatSet;
import ch.pelvovia.doc.IDocument;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * Reads the format sets of a document's output templates.
 */
public class GetFormatSetCommand {

  /**
   * @return the HTMLinput FormatSet of the document's page type
   */
  public FormatSet getHTMLinputFormatSet(IDocument doc, XWikiContext context) throws XWikiException {
    throw new UnsupportedOperationException("J20 format sets and output templates");
  }

  /**
   * @return the HTMLoutput FormatSet of the document's page type
   */
  public FormatSet getHTMLoutputFormatSet(IDocument doc, XWikiContext context) throws XWikiException {
    throw new UnsupportedOperationException("J20 format sets and output templates");
  }

  /**
   * @return the PDFoutput FormatSet of the document's page type
   */
  public FormatSet getPDFoutputFormatSet(IDocument doc, XWikiContext context) throws XWikiException {
    throw new UnsupportedOperationException("J20 format sets and output templates");
  }

  /**
   * @return the RTFoutput FormatSet of the document's page type
   */
  public FormatSet getRTFoutputFormatSet(IDocument doc, XWikiContext context) throws XWikiException {
    throw new UnsupportedOperationException("J20 format sets and output templates");
  }

}
