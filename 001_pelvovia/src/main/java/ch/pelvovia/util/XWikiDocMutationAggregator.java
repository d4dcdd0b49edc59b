/*
 * Collects documents by full name, so every request for the same name within one aggregator
 * returns the same instance and edits accumulate on it. saveDirtyDocuments then sets the context
 * user as author and saves each collected document, logging a failure and moving on to the next.
 * The map is not cleared after saving, so a second call saves everything again.
 */
package ch.pelvovia.util;

import ch.pelvovia.rights.SetFolderRightCommand;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class XWikiDocMutationAggregator {


    private HashMap<String, XWikiDocument> alteredDocs;


    public void saveDirtyDocuments(XWikiContext context) {
        for (Iterator<XWikiDocument> iterator = getAlteredDocs().values().iterator(); iterator.hasNext();) {
            XWikiDocument alteredDoc = iterator.next();
            if (alteredDoc != null) {
                SetFolderRightCommand.mLogger.trace("saving rights on doc [" + alteredDoc.getFullName() + ", " + System.identityHashCode(alteredDoc) + "].");
                try {
                    alteredDoc.setAuthor(context.getUser());
                    context.getWiki().saveDocument(alteredDoc, context);
                } catch (XWikiException e) {
                    SetFolderRightCommand.mLogger.error("Error while saving altered Document '" + (alteredDoc != null ? alteredDoc.getFullName() : "null") + "'", e);
                }
            }
        }
    }

    Map<String, XWikiDocument> getAlteredDocs() {
        if(alteredDocs == null) {
            alteredDocs = new HashMap<String, XWikiDocument>();
        }
        return alteredDocs;
    }

    /**
     * Replaces the backing map; documents collected in the previous map are no longer seen or
     * saved.
     */
    void inject_AlteredDocs(HashMap<String, XWikiDocument> alteredDocs) {
        this.alteredDocs = alteredDocs;
    }

    /**
     * Loads a document only on its first request; later requests return the cached instance, even
     * if the stored document has changed since.
     */
    public XWikiDocument getDocument(String fullname, XWikiContext context) throws XWikiException {
        if(!getAlteredDocs().containsKey(fullname)) {
            XWikiDocument xdoc = context.getWiki().getDocument(fullname, context);
            getAlteredDocs().put(fullname, xdoc);
        }
        return getAlteredDocs().get(fullname);
    }
}
