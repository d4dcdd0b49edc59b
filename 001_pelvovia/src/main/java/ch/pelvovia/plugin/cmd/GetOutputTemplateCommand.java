package ch.pelvovia.plugin.cmd;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.OutputTemplate;

import com.celements.web.plugin.PageType;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.objects.BaseObject;

/**
 * Reads the output templates of a document's page type.
 */
public class GetOutputTemplateCommand {

  /**
   * @return the HTMLinput OutputTemplate of the document's page type
   */
  public OutputTemplate getHTMLinputOutputTemplate(IDocument doc, XWikiContext context) throws XWikiException {
    return getOutputTemplate(doc, "htmlinput", context);
  }

  /**
   * @return the HTMLoutput OutputTemplate of the document's page type
   */
  public OutputTemplate getHTMLoutputOutputTemplate(IDocument doc, XWikiContext context) throws XWikiException {
    return getOutputTemplate(doc, "htmloutput", context);
  }

  /**
   * @return the PDFoutput OutputTemplate of the document's page type
   */
  public OutputTemplate getPDFoutputOutputTemplate(IDocument doc, XWikiContext context) throws XWikiException {
    return getOutputTemplate(doc, "pdfoutput", context);
  }

  /**
   * @return the RTFoutput OutputTemplate of the document's page type
   */
  public OutputTemplate getRTFoutputOutputTemplate(IDocument doc, XWikiContext context) throws XWikiException {
    return getOutputTemplate(doc, "rtfoutput", context);
  }

  /**
   * Reads the template name from the given field of the Pelvovia.DocTypeConfigClass object on the
   * document's page-type document; no config object gives an empty name.
   */
  private OutputTemplate getOutputTemplate(IDocument doc, String field, XWikiContext context)
      throws XWikiException {
    String pageType = PageType.getInstance().getPageType(doc.getXWikiDocument(), context);
    BaseObject configObj = context.getWiki().getDocument("PageTypes." + pageType, context
        ).getObject("Pelvovia.DocTypeConfigClass");
    return new OutputTemplate((configObj == null) ? "" : configObj.getStringValue(field));
  }

}
