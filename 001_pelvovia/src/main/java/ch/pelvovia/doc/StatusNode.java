/*
 * Holds one entry of a document's status history: author, comment, next author, user and system
 * status, revision strings for the document and its main document, a publication window, and a
 * StatusNodeId pairing the document id with a major.minor version. Nodes order by major, then
 * minor version. incrementVersion steps the version according to the incoming system status. The
 * revision getters load the document through the shared IManUtils, find this node's successor in
 * the document's status history and pick the store revision just before the successor's. Status
 * and action names come from a Pelvovia.StatusTypeClass object on the document named by the status
 * string.
 */
package ch.pelvovia.doc;

import ch.pelvovia.util.IManUtils;
import ch.pelvovia.util.ManUtils;

import com.celements.common.store.CelementsDefaultStore;
import com.celements.common.store.ICelementsStoreInterface;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.util.AbstractSimpleClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.suigeneris.jrcs.rcs.Version;

public class StatusNode extends AbstractSimpleClass 
    implements Comparable<StatusNode>, IStatus, Cloneable {

  private static Log mLogger = LogFactory.getFactory().getInstance(
      StatusNode.class);
  private StatusNodeId id;
  private Date date;
  private String author;
  private String comment;
  private String next_author;
  private String status;
  private String systemStatus;
  private String revision;
  private String mainRevision;
  Date publish_from;
  Date publish_to;
  /**
   * Shared by all nodes; created on first use by getManUtils or replaced through setManUtils.
   */
  private static IManUtils manUtils;

  /**
   * The id stays null, so the version methods need setId before use.
   */
  public StatusNode() {
    super();
    date = new Date();
    author = "XWiki.XWikiGuest";
    comment = "";
    next_author = "XWiki.XWikiGuest";
    status = "";
    systemStatus = SYSTEM_STATUS_UNKNOWN;
    revision = "";
    mainRevision = "";
  }

  /**
   * Compares the Integer major parts, then the minor parts when majors are equal: 1.3 sorts before
   * 2.0, and 2.1 before 2.4. A null id or a null major part throws a NullPointerException.
   */
  public int compareTo(StatusNode o) {
    if(this.getId().getVersion()[0].equals(o.getId().getVersion()[0])) {
      return this.getId().getVersion()[1].compareTo(
          o.getId().getVersion()[1]);
    }
    return this.getId().getVersion()[0].compareTo(
        o.getId().getVersion()[0]);
  }

  public StatusNodeId getId() {
    return id;
  }

  public  void setId(StatusNodeId id) {
    this.id = id;
  }

  public Date getDate() {
    return date;
  }

  public void setDate(Date date) {
    this.date = date;
  }

  public String getAuthor() {
    return author;
  }

  public void setAuthor(String author) {
    this.author = author;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getNext_author() {
    return next_author;
  }

  public void setNext_author(String next_author) {
    this.next_author = next_author;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getRevision() {
    return revision;
  }

  public void setRevision(String revision) {
    this.revision = revision;
  }

  public String getMainRevision() {
    return mainRevision;
  }

  public void setMainRevision(String mainRevision) {
    this.mainRevision = mainRevision;
  }

  /**
   * Overwrites the major part and fills a missing minor with 0 before stepping. Example: 3 with
   * minor null and status draft gives 3.0, then 3.1.
   */
  public void incrementVersion(String newSystemStatus, 
      int injectedCurrentMajorVersion) {
    this.getId().setVersion1(injectedCurrentMajorVersion);
    if (this.getId().getVersion()[1] == null) {
      this.getId().setVersion2(0);
    }
    incrementVersion(newSystemStatus);
  }
  
  /**
   * An empty status leaves the version unchanged, while null counts as non-empty and bumps the
   * minor part. A missing array or slot is reset to 0.0 first. released, or struct_deleted on a
   * node already struct_deleted, takes 2.3 to 3.0; any other status takes 2.3 to 2.4.
   */
  public void incrementVersion(String newSystemStatus) {
    if (!"".equals(newSystemStatus)) {
      if ((getId().getVersion() == null) 
          || (this.getId().getVersion()[0] == null) 
          || (this.getId().getVersion()[1] == null)){
        this.getId().setVersion(new Integer[] {0, 0});
      }
      if(isMinorRelease(newSystemStatus)) {
        this.getId().setVersion2(this.getId().getVersion2() + 1);
      } else {
        this.getId().setVersion1(this.getId().getVersion1() + 1);
        this.getId().setVersion2(0);
      }
    }
  }

  public boolean isMajor() {
    // getVersion2 unboxes the minor slot, so a null minor throws a NullPointerException here.
    return this.getId().getVersion2() == 0;
  }

  public boolean isMinor() {
    return this.getId().getVersion2() != 0;
  }

  boolean isMajorRelease(String newSystemStatus) {
    return SYSTEM_STATUS_RELEASED.equals(newSystemStatus) 
      || (SYSTEM_STATUS_STRUCT_DELETED.equals(newSystemStatus) 
          && SYSTEM_STATUS_STRUCT_DELETED.equals(getSystemStatus())); 
  }

  boolean isMinorRelease(String newSystemStatus) {
    return !isMajorRelease(newSystemStatus);
  }

  /**
   * Formats as major.minor, for example "2.4"; a null slot prints as "null".
   */
  public String getVersion() {
    return this.getId().getVersion()[0] + "."
        + this.getId().getVersion()[1];
  }

  public String getSystemStatus() {
    return systemStatus ;
  }

  public void setSystemStatus(String newSystemStatus) {
    systemStatus = newSystemStatus ;
  }

  public Date getPublish_to() {
    return publish_to;
  }

  public void setPublish_to(Date publishTo) {
    this.publish_to = publishTo;
  }

  public Date getPublish_from() {
    return publish_from;
  }

  public void setPublish_from(Date publishFrom) {
    this.publish_from = publishFrom;
  }

  public ICelementsStoreInterface getCelStore(XWikiContext context) {
    return CelementsDefaultStore.getCelementsStore(context);
  }

  public String getActionName(XWikiContext context) {
    // A null or empty status, and a missing status object, both log a warning and return null.
    if ((getStatus() != null) && (!"".equals(getStatus()))) {
      BaseObject statusObj = getStatusBaseObj(context);
      if (statusObj != null) {
        return statusObj.getStringValue("actionname");
      } else {
        mLogger.warn("status object found on status [" + getStatus() + "].");
      }
    } else {
      mLogger.warn("cannot get actionname for status [" + getStatus() + "].");
    }
    return null;
  }

  private BaseObject getStatusBaseObj(XWikiContext context) {
    BaseObject statusObj = null;
    try {
      // The status string serves as the full name of a document in the Celements store. A load
      // failure is logged and yields null.
      XWikiDocument statusDoc = getCelStore(context).getDocument(getStatus(), context);
      statusObj = statusDoc.getObject("Pelvovia.StatusTypeClass", false, context);
    } catch (XWikiException e) {
      mLogger.error("failed to load status document [" + getStatus() + "].", e);
    }
    return statusObj;
  }

  public String getStatusName(XWikiContext context) {
    if ((getStatus() != null) && (!"".equals(getStatus()))) {
      BaseObject statusObj = getStatusBaseObj(context);
      if (statusObj != null) {
        return statusObj.getStringValue("statusname");
      } else {
        mLogger.warn("status object found on status [" + getStatus() + "].");
      }
    } else {
      mLogger.warn("cannot get statusname for status [" + getStatus() + "].");
    }
    return null;
  }

  public Document getDocument(XWikiContext context) {
    return new Document(getXWikiDocument(context));
  }

  public XWikiDocument getXWikiDocument(XWikiContext context) {
    // Resolves the document by the numeric id in this node's StatusNodeId. The revision methods
    // treat a null result as failure.
    return getManUtils().getXWikIDocForDocId(this.getId().getDocId(), context);
  }

  private static IManUtils getManUtils() {
    if (manUtils == null) {
      manUtils = ManUtils.getInstance();
    }
    return manUtils;
  }

  public static void setManUtils(IManUtils manUtils) {
    StatusNode.manUtils = manUtils;
  }

  public String getLatestMainRevision(XWikiContext context) 
      throws XWikiException {
    XWikiDocument xwikiDoc = getXWikiDocument(context);
    if (xwikiDoc != null) {
      // Reloads the document from the wiki by full name and bounds its revisions by the
      // successor's mainRevision instead of its revision.
      XWikiDocument xwikiMainDoc = context.getWiki().getDocument(
          xwikiDoc.getFullName(), context);
      IStatus nextVersionStatus = getNextInStatusHistory(context);
      mLogger.trace("getLatestMainRevision: nextVersionStatus " + nextVersionStatus);
      String nextStatusRevision = null;
      if (nextVersionStatus != null) {
        nextStatusRevision = nextVersionStatus.getMainRevision();
      }
      return getLatestRevisionForDoc(xwikiMainDoc, getMainRevision(), 
          nextStatusRevision, context);
    } else {
      throw new XWikiException(5, 0, "getLatestRevision failed to load "
          + "xwikidocument for id [" + this.getId().getDocId() + "] ....");
    }
  }

  public String getLatestRevision(XWikiContext context) throws XWikiException {
    XWikiDocument xwikiDoc = getXWikiDocument(context);
    if (xwikiDoc != null) {
      IStatus nextVersionStatus = getNextInStatusHistory(context);
      mLogger.trace("getLatestRevision: nextVersionStatus " + nextVersionStatus);
      String nextStatusRevision = null;
      if (nextVersionStatus != null) {
        nextStatusRevision = nextVersionStatus.getRevision();
      }
      return getLatestRevisionForDoc(xwikiDoc, getRevision(), 
          nextStatusRevision, context);
    } else {
      throw new XWikiException(5, 0, "getLatestRevision failed to load "
          + "xwikidocument for id [" + this.getId().getDocId() + "] ....");
    }
  }

  /**
   * With no successor, returns the last array entry as the newest. Otherwise it walks the
   * revisions while remembering the previous one. If the successor's revision equals this node's,
   * that revision is returned at once; when the successor's revision is reached, the one before it
   * is returned. Example: revisions 1.1 to 1.4, current 1.2, next 1.4 gives 1.3. A successor at
   * revisions[0] returns revisions[0], and an absent one throws.
   */
  String getLatestRevisionForDoc(XWikiDocument xwikiDoc, 
      String currentRevision, String nextStatusRevision,
      XWikiContext context) throws XWikiException { 
    Version[] revisions = xwikiDoc.getRevisions(context);
    if (revisions.length == 0) {
      throw new IllegalArgumentException("revision store for [" 
          + this.getId().getDocId() + "] is empty.");
    }
    if (nextStatusRevision == null) {
      return revisions[revisions.length - 1].toString();
    }
    String latestRevision = revisions[0].toString();
    for (Version revision : revisions) {
      if (nextStatusRevision.equals(currentRevision)) {
        mLogger.trace("getLatestRevision: nextVersionStatus.Revision " 
            + nextStatusRevision + " getRivision: " 
            + currentRevision);
        return currentRevision;
      }
      if (nextStatusRevision.equals(revision.toString())) {
        mLogger.trace("getLatestRevision: nextVersionStatus.Revision " 
            + nextStatusRevision + " revision: "
            + revision.toString());
        return latestRevision;
      }
      latestRevision = revision.toString();
    }
    throw new IllegalArgumentException("Latest revision not found: "
        + this);
  }

  /**
   * Walks the document's status history in reverse order and returns
   * the entry following the one with this status's version, or null if
   * there is none. Throws an IllegalArgumentException if this version
   * is not part of the status history.
   */
  IStatus getNextInStatusHistory(XWikiContext context) {
    List<? extends IStatus> statusHistory = getDocument(context).getStatusHistory(
        context);
    boolean statusFound = false;
    List<IStatus> statuses = new ArrayList<IStatus>(statusHistory);
    // Reversing a copy leaves the history list untouched. The entry returned is the first one
    // whose version differs and follows a match in reversed order.
    Collections.reverse(statuses);
    for (IStatus s : statuses) {
      if (getVersion().equals(s.getVersion())) {
        statusFound = true;
      } else if (statusFound) {
        return s;
      }
    }
    if (!statusFound) {
      throw new IllegalArgumentException(String.format("%s doesn't belong to %s",
          this, statusHistory));
    }
    return null;
  }

  @Override
  public StatusNode clone() {
    try {
      StatusNode statusNode = (StatusNode) super.clone();
      if (id != null) {
        statusNode.id = (StatusNodeId) id.clone();
      }
      return statusNode;
    } catch (CloneNotSupportedException exp) {
      mLogger.fatal("failed to clone StatusNode " + this, exp);
    }
    return null;
  }
}
