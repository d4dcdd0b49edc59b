package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.IDocument;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads the connectorid of a document, taken from the struct main document when the document is
 * part of a structure.
 */
public class OneCDocIdCommand {
	private static Log mLogger = LogFactory.getFactory().getInstance(OneCDocIdCommand.class);
	private IDocument oneCdoc;

    public OneCDocIdCommand(IDocument doc) {
    	oneCdoc = doc;
    }
    
    /** If the document is part of a structured document the id of the struct main document will be returned.
     * @param langIndep if true language independet id will be returned else only for the language of the oneCdoc that has been given.
     * @param context
     * @return the connectorid value of the metadata object.
     */
    public String get1CDocId(boolean langIndep, XWikiContext context) throws XWikiException {
		try {
			// langIndep reads the language-independent metadata object; otherwise the one for this
			// document's language is used.
			if (langIndep) {
				return getMainDoc(context).getMetaDataDefObject(context).getStringValue("connectorid");
			} else {
				return getMainDoc(context).getMetaDataObject(context).getStringValue("connectorid");
			}
		} catch (XWikiException exp) {
			// Logged here and still rethrown to the caller.
			mLogger.error("get1CDocId: failed to get StructMain document for ["+getDoc().getFullName()+"].",exp);
			throw exp;
		}
    }
    
    private IDocument getMainDoc(XWikiContext context) throws XWikiException {
		if (getDoc().isPartOfStructDoc(context)) {
			return getDoc().getStructMain1CDocument(context);
		}
		return getDoc();
    }
    
    public IDocument getDoc() {
		return oneCdoc;
	}

}
