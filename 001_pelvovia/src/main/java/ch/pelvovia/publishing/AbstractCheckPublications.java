package ch.pelvovia.publishing;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Checks which documents should be published and has every added worker publish or unpublish
 * them.
 */
public abstract class AbstractCheckPublications implements ICheckPublications {

  private final List<IPublicationWorker> workers = new ArrayList<IPublicationWorker>();

  /**
   * @return the statuses whose documents are to be checked
   */
  protected abstract Set<IStatus> getDocIdsToCheck(XWikiContext context) throws XWikiException;

  /**
   * @return true when the document should be published with that status
   */
  protected abstract boolean shouldBePublished(Date now, IDocument doc, IStatus lastMajorStatus,
      XWikiContext context);

  /**
   * @return true when this checker handles the document
   */
  protected abstract boolean isHandleDocument(IDocument doc, XWikiContext context);

  protected abstract Log getLogger();

  /**
   * Checks the document of each status that getDocIdsToCheck gives; a status whose document is
   * gone is skipped.
   */
  public void start(XWikiContext context) {
    Date now = new Date();
    try {
      for (IStatus status : getDocIdsToCheck(context)) {
        IDocument doc = status.getDocument(context);
        if (doc.getXWikiDocument() != null) {
          checkOneDoc(now, doc, context);
        } else {
          getLogger().debug("start: skipping a status of a document that is gone.");
        }
      }
    } catch (XWikiException exp) {
      getLogger().error("start: cannot get the documents to check.", exp);
    }
  }

  /**
   * Checks the document when this checker handles it.
   */
  public void checkOneDoc(Date now, IDocument doc, XWikiContext context) {
    if (isHandleDocument(doc, context)) {
      checkOneDocNow(now, doc, context);
    } else {
      getLogger().debug("checkOneDoc: skipping " + doc.getFullName());
    }
  }

  /**
   * Has every worker publish or unpublish the document with its current publish status. One
   * worker's failure is logged and the others still run.
   */
  void checkOneDocNow(Date now, IDocument doc, XWikiContext context) {
    IStatus publishStatus = getCurrentPublishStatus(now, doc, context);
    boolean publish = shouldBePublished(now, doc, publishStatus, context);
    for (IPublicationWorker worker : new ArrayList<IPublicationWorker>(workers)) {
      try {
        if (publish) {
          worker.publishDocument(publishStatus, doc, context);
        } else {
          worker.unpublishDocument(publishStatus, doc, context);
        }
      } catch (RuntimeException exp) {
        getLogger().error("checkOneDocNow: worker " + worker + " failed for "
            + doc.getFullName(), exp);
      }
    }
  }

  /**
   * @return for a publication copy its newest major status in force at now (its publish_from, or
   *         without one its date, not after now), for an author document its current status, or
   *         null
   */
  public IStatus getCurrentPublishStatus(Date now, IDocument doc, XWikiContext context) {
    if (!doc.isPublication()) {
      return doc.getStatus(context);
    }
    List<? extends IStatus> history = doc.getStatusHistory(context);
    if (history != null) {
      for (IStatus status : history) {
        Date from = (status.getPublish_from() != null) ? status.getPublish_from()
            : status.getDate();
        if (status.isMajor() && !from.after(now)) {
          return status;
        }
      }
    }
    return null;
  }

  public void addWorker(IPublicationWorker worker) {
    workers.add(worker);
  }

  public void removeWorker(IPublicationWorker worker) {
    workers.remove(worker);
  }

}
