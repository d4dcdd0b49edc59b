/*
 * Declares one entry of a document's status history: who set it, when, with what comment and for
 * whom next, its user status and system status, revision strings, publication dates and a
 * major.minor version. It also offers lookups for the status type's names and for the document
 * behind the entry. The eight string constants are the system status values.
 */
package ch.pelvovia.doc;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.Date;

public interface IStatus {

  /**
   * StatusNode starts at unknown. Its incrementVersion treats released, and struct_deleted on a
   * node already struct_deleted, as major steps and every other value as a minor step.
   */
  public final static String SYSTEM_STATUS_INITIAL = "initial";
  public final static String SYSTEM_STATUS_DRAFT = "draft";
  public final static String SYSTEM_STATUS_ACTIVE = "active";
  public final static String SYSTEM_STATUS_INACTIVE = "inactive";
  public final static String SYSTEM_STATUS_DELETED = "deleted";
  public final static String SYSTEM_STATUS_STRUCT_DELETED = "struct_deleted";
  public final static String SYSTEM_STATUS_RELEASED = "released";
  public final static String SYSTEM_STATUS_UNKNOWN = "unknown";

  public StatusNodeId getId();

  public Date getDate();

  public String getAuthor();

  public String getComment();

  public String getNext_author();

  public String getStatus();

  public String getSystemStatus();

  public String getRevision();

  public void setRevision(String revision);

  public String getMainRevision();

  public void setMainRevision(String mainRevision);

  public String getVersion();

  public Date getPublish_to();

  public Date getPublish_from();

  public String getStatusName(XWikiContext context);

  public String getActionName(XWikiContext context);

  public XWikiDocument getXWikiDocument(XWikiContext context);

  public boolean isMajor();
  public boolean isMinor();
  
  /**
   * getLatestRevision must only be called for current Status
   * because it needs nextVersionStatus to find the latest Revision.
   */
  public String getLatestRevision(XWikiContext context) throws XWikiException;

  public Document getDocument(XWikiContext context);

  public StatusNode clone();

  public void setId(StatusNodeId id);

  /**
   * In StatusNode this is bounded by the next entry's main revision, where getLatestRevision uses
   * its revision.
   */
  public String getLatestMainRevision(XWikiContext context) 
      throws XWikiException;

}
