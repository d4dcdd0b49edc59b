package ch.pelvovia.plugin.cmd;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves every document again with the calling admin as its content author.
 */
public class ResetProgrammingRights {

  private static Log mLogger = LogFactory.getFactory().getInstance(ResetProgrammingRights.class);

  /**
   * @return true when all documents were saved
   */
  public boolean resetRigths(XWikiContext context) {
    // Starts true, so a wiki with no documents also reports success.
    boolean allSaved = true;
    try {
      // An empty where clause with 0, 0 as limit and start asks the store for every document.
      for (XWikiDocument doc : context.getWiki().getHibernateStore().searchDocuments("", 0, 0,
          null, context)) {
        try {
          // The current user becomes the content author recorded by the save below.
          doc.setContentAuthor(context.getUser());
          context.getWiki().saveDocument(doc, context);
        } catch (XWikiException exp) {
          mLogger.error("Failed to reset programming rights of [" + doc + "].", exp);
          // A failed save only marks the result false, and the loop goes on with the remaining
          // documents.
          allSaved = false;
        }
      }
    } catch (XWikiException exp) {
      // When the search itself fails, nothing is saved and false is returned.
      mLogger.error("Failed to get the documents to reset programming rights.", exp);
      allSaved = false;
    }
    return allSaved;
  }

}
