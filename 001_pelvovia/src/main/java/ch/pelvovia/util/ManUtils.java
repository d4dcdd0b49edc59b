/*
 * Provides document lookups for Pelvovia code through one lazily created instance.
 * getPelvoviaDocument wraps a document loaded through the Celements store in a Pelvovia Document.
 * getXWikIDocForDocId turns a numeric document id into an XWikiDocument. It queries the full name
 * and language once, keeps them in a map stored on the XWikiContext, then loads the document and,
 * when a language is set, its translation.
 */
package ch.pelvovia.util;

import ch.pelvovia.doc.Document;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.celements.common.store.CelementsDefaultStore;
import com.celements.common.store.ICelementsStoreInterface;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ManUtils implements IManUtils {

    private static Log mLogger = LogFactory.getFactory().getInstance(ManUtils.class);


    private static ManUtils instance;

    private ManUtils() {}

    public static IManUtils getInstance() {
        if (instance == null) {
            instance = new ManUtils();
        }
        return instance;
    }

    public ICelementsStoreInterface getCelStore(XWikiContext context) {
        return CelementsDefaultStore.getCelementsStore(context);
    }

    public IDocument getPelvoviaDocument(String fullname, XWikiContext context) throws XWikiException {
        return new Document(getCelStore(context).getDocument(fullname, context));
    }

    public List<IStatus> getAvailableStatusList(XWikiContext context) {
        // TODO: Implement
        return null;
    }

    public List<IStatus> getStatusList(XWikiContext context) {
        // TODO: Implement
        return null;
    }


    public XWikiDocument getXWikIDocForDocId(long docId, XWikiContext context) {
        // The id map lives on the context, so a result is reused only within that context. A
        // failed query or any exception while reading it returns null and stores nothing, so the
        // next call queries again.
        if(!getXWikiDocIdContextCache(context).containsKey(docId)) {
            String docFN = "N/A";
            String docLang = "";
            try {
                Object[][] params = {{"doc.id", Long.toString(docId)}};
                List<Object> result = context.getWiki().search("select doc.fullName, doc.language from XWikiDocument as doc", params, context);
                if(result != null && result.size() > 0) {
                    Object[] row = (Object[])result.get(0);
                    docFN = row[0].toString();
                    docLang = row[1].toString();
                    mLogger.debug("loading xwikidoc [" + docId + " / "+ docFN + "," + docLang + "].");
                    // The trailing " :" keeps a language slot after splitting even when the
                    // language is empty. "Space.Foo:de :" splits into ["Space.Foo", "de "].
                    // "Space.Foo: :" splits into ["Space.Foo", " "], whose trimmed language is
                    // empty.
                    getXWikiDocIdContextCache(context).put(docId, docFN + ":" + docLang + " :");
                } else {
                    mLogger.error("Cannot load xwiki document [" + docId + "].");
                    return null;
                }
            } catch(Exception e) {
                mLogger.error("Cannot load xwiki document [" + docId + " / " + docFN + "," + docLang + "].", e);
                return null;
            }
        }

        try {
            String[] fullNameLangSplit = getXWikiDocIdContextCache(context).get(docId).split(":");
            XWikiDocument doc = context.getWiki().getDocument(fullNameLangSplit[0], context);
            // An empty language returns the default document; otherwise the translation for that
            // language is taken from it.
            if(!"".equals(fullNameLangSplit[1].trim())) {
                doc = doc.getTranslatedDocument(fullNameLangSplit[1].trim(), context);
            }
            return doc;
        } catch (XWikiException e) {
            mLogger.error("Cannot get xwiki document [" + docId + "] with full name [" + getXWikiDocIdContextCache(context).get(docId) + "].", e);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    Map<Long, String> getXWikiDocIdContextCache(XWikiContext context) {
        // Creates the map under a fixed context key on first use; later calls on the same context
        // share that map instance.
        if(!context.containsKey("ch.pelvovia.docidcache")) {
            context.put("ch.pelvovia.docidcache", new HashMap<Long, String>());
        }
        return (Map<Long, String>) context.get("ch.pelvovia.docidcache");
    }
}
