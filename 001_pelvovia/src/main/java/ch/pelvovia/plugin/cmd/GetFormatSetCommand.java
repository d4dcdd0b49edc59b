package ch.pelvovia.plugin.cmd;

import ch.pelvovia.doc.FormatSet;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.OutputTemplate;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * Reads the format sets of a document's output templates.
 */
public class GetFormatSetCommand {

  private GetOutputTemplateCommand outputTemplateCmd = new GetOutputTemplateCommand();

  /**
   * @return the HTMLinput FormatSet of the document's page type
   */
  public FormatSet getHTMLinputFormatSet(IDocument doc, XWikiContext context) throws XWikiException {
    return getFormatSet(outputTemplateCmd.getHTMLinputOutputTemplate(doc, context), context);
  }

  /**
   * @return the HTMLoutput FormatSet of the document's page type
   */
  public FormatSet getHTMLoutputFormatSet(IDocument doc, XWikiContext context) throws XWikiException {
    return getFormatSet(outputTemplateCmd.getHTMLoutputOutputTemplate(doc, context), context);
  }

  /**
   * @return the PDFoutput FormatSet of the document's page type
   */
  public FormatSet getPDFoutputFormatSet(IDocument doc, XWikiContext context) throws XWikiException {
    return getFormatSet(outputTemplateCmd.getPDFoutputOutputTemplate(doc, context), context);
  }

  /**
   * @return the RTFoutput FormatSet of the document's page type
   */
  public FormatSet getRTFoutputFormatSet(IDocument doc, XWikiContext context) throws XWikiException {
    return getFormatSet(outputTemplateCmd.getRTFoutputOutputTemplate(doc, context), context);
  }

  private FormatSet getFormatSet(OutputTemplate outputTemplate, XWikiContext context) {
    return new FormatSet(outputTemplate.getFormatSetFN(context));
  }

}
