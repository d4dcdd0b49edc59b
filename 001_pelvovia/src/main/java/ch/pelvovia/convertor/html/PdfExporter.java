package ch.pelvovia.convertor.html;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import java.io.OutputStream;

/**
 * Exports a document as PDF.
 */
public class PdfExporter {

  /**
   * Writes the document as PDF (type 0) to out and leaves out open.
   */
  public void export(XWikiDocument doc, OutputStream out, int type, XWikiContext context)
      throws XWikiException {
    throw new UnsupportedOperationException("J12 external publication and PDF upload by FTP");
  }

}
