/*
 * ChangeStatus works in a fixed order. changeStatus builds the next node from the document's
 * current status, saves it through the status store, writes the status name into meta data and
 * saves the main document. Listeners get the event only after all of that. The event carries a
 * copy of the old status taken before anything is changed. The system status comes from the
 * StatusTypeClass object of the document named by the new status, with draft as the fallback. The
 * status store is created lazily unless one was injected, and an injected major version changes
 * how the version is incremented.
 */
package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;
import ch.pelvovia.doc.StatusNode;
import ch.pelvovia.doc.StatusNodeId;
import ch.pelvovia.events.ListenerRegistery;
import ch.pelvovia.events.StatusChangedEvent;
import ch.pelvovia.plugin.PelvoviaPlugin;
import ch.pelvovia.store.IStatusStore;
import ch.pelvovia.store.StatusHibernateStore;

import com.celements.common.store.CelementsDefaultStore;
import com.celements.common.store.ICelementsStoreInterface;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Records a new status for a pelvovia document: saves the status node, copies the status name
 * into the meta data objects and then notifies listeners with a StatusChangedEvent.
 */
public class ChangeStatus implements IChangeStatusCommand {
  private static Log mLogger = LogFactory.getFactory().getInstance(ChangeStatus.class);
  
  private IDocument manDoc;
  private IStatusStore statusStore;
  /**
   * When above zero, getUpdatedStatus passes this value as the current major version to
   * incrementVersion. At zero, the default, the one-argument incrementVersion is used.
   */
  private int injectedCurrentMajorVersion = 0;
  
  public void setDocument(IDocument doc) {
    this.manDoc = doc;
  }

  public IDocument getDocument() {
    return this.manDoc;
  }
  
  /**
   * Falls back to the StatusHibernateStore singleton only while no store has been set, then keeps
   * returning that same instance.
   */
  IStatusStore getStatusStore() {
    if(this.statusStore == null) {
      this.statusStore = StatusHibernateStore.getInstance();
    }
    return this.statusStore;
  }
  
  public void setStatusStore_inject(IStatusStore testStatusStore) {
    this.statusStore = testStatusStore;
  }
  
  ICelementsStoreInterface getCelStore(XWikiContext context) {
    return CelementsDefaultStore.getCelementsStore(context);
  }
  
  /**
   * Casts whatever plugin is registered as pelvovia to PelvoviaPlugin, so a plugin of another type
   * under that name fails with a ClassCastException.
   */
  ListenerRegistery getListenerRegistery(XWikiContext context) {
    return ((PelvoviaPlugin)context.getWiki(
        ).getPlugin("pelvovia", context)).getEventListenerRegistery();
  }
  
  public IStatus changeStatus(String newStatus, String comment, String nextAuthor, 
      XWikiContext context) throws XWikiException {
    StatusNode status;
    // An empty status name or a new document changes nothing: the current status is returned, and
    // it may be null. A null name is not caught here and goes on through the update path.
    if(!"".equals(newStatus) && !getDocument().isNew()) {
      // The clone is taken before getUpdatedStatus runs, because that method may change the very
      // node that getStatus returns. Without the clone, the event's old and new status could be
      // the same object.
      StatusNode statusBefore = getStatusBefore(context).clone();
      status = getUpdatedStatus(newStatus, nextAuthor, context);
      status.setComment(comment);
      try {
        // The node is persisted first and listeners are notified last, so a failed save stops the
        // meta data update and the event.
        getStatusStore().saveStatusNode(status, true, context);

        mLogger.debug("changeStatus after saveStatusNode " + status + " statusList: " + 
            getDocument().getStatusHistory(context).size());

        updateStatusInMetaDataObjects(status, context);
        
        getListenerRegistery(context).notifyEvent(new StatusChangedEvent(statusBefore, 
            status, getDocument(), context));
      } catch(XWikiException e) {
        // Logs the exception and up to two levels of cause, then rethrows the same exception to
        // the caller.
        mLogger.error(e);
        mLogger.error("caused by: ", e.getCause());
        if (e.getCause() != null) {
          mLogger.error("caused by: ", e.getCause().getCause());
        }
        throw e;
      }
    } else {
      status = (StatusNode)getDocument().getStatus(context);
    }  
    return status;
  }
  
  /**
   * Supplies a placeholder with system status unknown when the document has no status yet, so the
   * event always receives a non-null previous status.
   */
  private StatusNode getStatusBefore(XWikiContext context) {
    StatusNode statusBefore = (StatusNode)getDocument().getStatus(context);
    if(statusBefore == null) {
      statusBefore = new StatusNode();
      statusBefore.setSystemStatus("unknown");
    }
    return statusBefore;
  }
  
  private void updateStatusInMetaDataObjects(StatusNode newStatus, XWikiContext context
      ) throws XWikiException {
    // Deleted and struct_deleted go into every Pelvovia.MetaDataClass object of the main document.
    // Any other status goes only into the document's own meta data object, and nothing is saved
    // when that object is missing.
    if((newStatus != null) && !getDocument().isNew()) {
      // a deleted status is written to all meta data objects of the main document
      if(("deleted".equals(newStatus.getSystemStatus()) || 
          "struct_deleted".equals(newStatus.getSystemStatus()))) {
        XWikiDocument mainDoc = getDocument().getMainXWikiDocument(context);
        List<BaseObject> metaDataObjects = mainDoc.getObjects("Pelvovia.MetaDataClass");
        for (BaseObject metaDataObj : metaDataObjects) {
          metaDataObj.setStringValue("status", newStatus.getStatus());
        }
        
        mLogger.debug("updateStatusInMetaDataObjects: save new 'deleted'-Status [" + 
            newStatus.getStatus() + "] in metaDataObject.");
        getCelStore(context).saveDocument(getDocument().getMainXWikiDocument(context), context);
      } else {
        BaseObject metaDataObj = getDocument().getMetaDataObject(context);
        if(metaDataObj != null) {
          metaDataObj.setStringValue("status", newStatus.getStatus());
          
          mLogger.debug("updateStatusInMetaDataObjects: save new Status [" + 
              newStatus.getStatus() + "] in metaDataObject.");
          getCelStore(context).saveDocument(getDocument().getMainXWikiDocument(context), context);
        }        
      }
    }
  }

  /**
   * Reuses the document's current status node, or starts one keyed by the XWiki document id, and
   * overwrites date, version, author, system status, name, next author and both revisions. For
   * example, a status document whose system_status is released also copies the publish dates from
   * meta data.
   */
  StatusNode getUpdatedStatus(String newStatus, String nextAuthor, XWikiContext context) {
    StatusNode status = (StatusNode)getDocument().getStatus(context);
    if(status == null) {
      status = new StatusNode();
      status.setId(new StatusNodeId(getDocument().getXWikiDocument().getId()));
        mLogger.trace("created new Status node with id [" + getDocument().getXWikiDocument(
            ).getId() + "] for doc [" + getDocument().getXWikiDocument().getFullName() + "," + 
            getDocument().getXWikiDocument().getLanguage() + "," + getDocument(
                ).getXWikiDocument().isNew() + "].");
    }
    // The system status is resolved first because incrementVersion takes it as an argument.
    String newSystemStatus = getSystemStatusForStatusFullName(newStatus, context);
    
    status.setDate(new Date());
    if(injectedCurrentMajorVersion > 0) {
      status.incrementVersion(newSystemStatus, injectedCurrentMajorVersion);
    } else {
      status.incrementVersion(newSystemStatus);
    }
    status.setAuthor(context.getUser());
    status.setSystemStatus(newSystemStatus);
    status.setStatus(newStatus);
    status.setNext_author(nextAuthor);
    // The revision comes from the document itself and the main revision from the main document,
    // and these can differ for a translation.
    status.setRevision(getDocument().getXWikiDocument().getVersion());
    try {
      status.setMainRevision(getDocument().getMainXWikiDocument(context).getVersion());
    } catch (XWikiException exp) {
      // A failure to load the main document only leaves the previous main revision on the node,
      // and the status is still returned.
      mLogger.error("getUpdatedStatus: failed to get MainXWikiDocument.", exp);
    }
    // Only released copies publishfrom and publishto. Other statuses keep whatever publish dates a
    // reused node already had.
    if("released".equals(newSystemStatus)) {
      BaseObject metaDataObj = getDocument().getMetaDataObject(context);
      if(metaDataObj != null) {
        status.setPublish_from(metaDataObj.getDateValue("publishfrom"));
        status.setPublish_to(metaDataObj.getDateValue("publishto"));
      }
    }
    return status;
  }

  /**
   * Reads system_status from the Pelvovia.StatusTypeClass object of the document whose full name
   * is newStatus. A failed load, a missing object and an empty field each end up as draft, and
   * each case logs an error.
   */
  String getSystemStatusForStatusFullName(String newStatus, XWikiContext context) {
    String newSystemStatus = "";
    try {
        XWikiDocument statusDoc = getCelStore(context).getDocument(newStatus, context);
        BaseObject statusObj = statusDoc.getObject("Pelvovia.StatusTypeClass");
        if(statusObj != null) {
          newSystemStatus = statusObj.getStringValue("system_status");
        }
      } catch (XWikiException e) {
        mLogger.error("Failed to get StatusDocument for '" + newStatus + 
            "'. Proceed with system status '" + "draft" + "'.", e);
        newSystemStatus = "draft";
      }
    if("".equals(newSystemStatus)) {
      mLogger.error("Failed to get system status for '" + newStatus + 
          "'. Proceed with system status '" + "draft" + "'.");
      newSystemStatus = "draft";
    }
    return newSystemStatus;
  }
  
  /**
   * Sets the major version that getUpdatedStatus hands to incrementVersion for every later change.
   * Zero restores the one-argument call.
   */
  void injectCurrentMajorVersion(int currentMajor) {
    this.injectedCurrentMajorVersion  = currentMajor;
  }
}
