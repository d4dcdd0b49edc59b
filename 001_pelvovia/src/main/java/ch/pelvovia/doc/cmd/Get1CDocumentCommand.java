/*
 * Get1CDocumentCommand loads an XWiki document by full name and switches to its translation when
 * the requested language differs from the document's default language. It wraps the result in a
 * Document tagged with the requested language. The two-argument form uses the context language.
 */
package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.Document;
import ch.pelvovia.doc.IDocument;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Get1CDocumentCommand {
  private static Log mLogger = LogFactory.getFactory().getInstance(
      Get1CDocumentCommand.class);
  
  public IDocument get1CDocument(
      String fullName, String language, XWikiContext context) throws XWikiException {
    try {
      XWikiDocument xwikidoc = context.getWiki().getDocument(fullName, context);
      // For example, a document with default language de loads its fr translation when fr is
      // requested, and keeps the default document when de is requested.
      if(!xwikidoc.getDefaultLanguage().equals(language)) {
        xwikidoc = xwikidoc.getTranslatedDocument(language, context);
      }
      Document manDoc = new Document(xwikidoc);
      // The requested language is set even when the default document was kept, so the wrapper
      // always reports the requested language.
      manDoc.setLanguage(language);
      return manDoc;
    } catch (XWikiException e) {
      mLogger.error("Could not load PelvoviaDocument", e);
      // The replacement exception carries the codes 5 and 0 and only the full message. The
      // original stack trace is kept only in the log.
      throw new XWikiException(5, 0, e.getFullMessage());
    }
  }
  
  public IDocument get1CDocument(String fullName, XWikiContext context
      ) throws XWikiException {
    return get1CDocument(fullName, context.getLanguage(), context);
  }
}
