package ch.pelvovia.plugin.cmd;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.OutputTemplate;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * Reads the output templates of a document's page type.
 */
public class GetOutputTemplateCommand {

  /**
   * @return the HTMLinput OutputTemplate of the document's page type
   */
  public OutputTemplate getHTMLinputOutputTemplate(IDocument doc, XWikiContext context) throws XWikiException {
    throw new UnsupportedOperationException("J20 format sets and output templates");
  }

  /**
   * @return the HTMLoutput OutputTemplate of the document's page type
   */
  public OutputTemplate getHTMLoutputOutputTemplate(IDocument doc, XWikiContext context) throws XWikiException {
    throw new UnsupportedOperationException("J20 format sets and output templates");
  }

  /**
   * @return the PDFoutput OutputTemplate of the document's page type
   */
  public OutputTemplate getPDFoutputOutputTemplate(IDocument doc, XWikiContext context) throws XWikiException {
    throw new UnsupportedOperationException("J20 format sets and output templates");
  }

  /**
   * @return the RTFoutput OutputTemplate of the document's page type
   */
  public OutputTemplate getRTFoutputOutputTemplate(IDocument doc, XWikiContext context) throws XWikiException {
    throw new UnsupportedOperationException("J20 format sets and output templates");
  }

}
