/*
 * Declares what a versioned, status-tracked wiki document offers: its XWikiDocument and API
 * wrapper, status history and version list, status changes, publication targets (intern, extern,
 * recursive), metadata objects, links to the structure document and deletion. Methods that need
 * the wiki take the caller's XWikiContext. The interface itself holds no state.
 */
package ch.pelvovia.doc;

import ch.pelvovia.api.DocumentApi;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.List;
import java.util.Set;

public interface IDocument {

  public DocumentApi getApiObject(XWikiContext context);

  /**
   * Typed with a wildcard, so callers can read IStatus entries but cannot add to the list, unlike
   * getDocVersionen, which returns List<IStatus>.
   */
  public List<? extends IStatus> getStatusHistory(XWikiContext context);

  public List<IStatus> getDocVersionen(XWikiContext context);

  public XWikiDocument getXWikiDocument();

  /**
   * Declares XWikiException, so implementations may pass store failures to the caller. A Set holds
   * each document at most once.
   */
  public Set<XWikiDocument> updateFromRequest(String fullname, XWikiContext context) 
      throws XWikiException;

  /**
   * setStatus StatusFunktion -> creates new version of this document
   * 
   * @return the newly created IStatus for (new) newDoc
   */
  public IStatus changeStatus(String status, String comment, 
      String next_author, XWikiContext context) 
      throws XWikiException;

  public IStatus getStatus(XWikiContext context) ;

  public IStatus getStatusOfPreviousVersion(XWikiContext context);

  public boolean isActive(XWikiContext context) ;

  public String getPublishedDocFullName() ;

  public String getPublishedSpaceName() ;

  public String getFullName();

  public boolean isNew() ;

  public void initNewDocument(XWikiContext context) ;

  /**
   * Initialize a new version of a document.
   * This method should be called on the new document instance after
   * the current XWikiDocument has already been cloned to this.
   */
  public void initializeNewVersion(XWikiContext context) throws XWikiException;

  public String getDocLanguage() ;

  public long getDocId();

  public String getStatusVersion(XWikiContext context);
  
  public XWikiDocument getFolderDocument(XWikiContext context) throws XWikiException;
  
  public XWikiDocument getMainXWikiDocument(XWikiContext context) throws XWikiException;
  
  /**
   * isPublic, getFolderDocument, getMainXWikiDocument and the struct document lookups declare
   * XWikiException, while isActive, isDeleted and checkThisDocDeleted do not.
   */
  public boolean isPublic(XWikiContext context) throws XWikiException ;
  
  public boolean isDeleted(XWikiContext context);

  public String getInternPublishedDocFullName();

  public String getInternPublishedSpaceName();

  /**
   * These publication flags take no XWikiContext and declare no exception, unlike isPublic.
   */
  public boolean isRecursivePublication();

  public boolean isInternPublication();

  public boolean isExternPublication();

  public boolean isPublication();

  public BaseObject getMetaDataObject(XWikiContext context);

  public List<XWikiAttachment> getExternalDocuments(XWikiContext context);

  /**
   * Both initializers declare XWikiException; the second takes an explicit language instead of
   * using the document's own.
   */
  public BaseObject initNewMetaDataObject(XWikiContext context) 
      throws XWikiException;

  public BaseObject initNewMetaDataObjectForLang(String lang, XWikiContext context) 
      throws XWikiException;

  public String getDocumentTitle(XWikiContext context) ;

  public boolean isPartOfStructDoc(XWikiContext context) ;

  public boolean isStructNode(XWikiContext context);

  /**
   * Gives the structure main document wrapped as an IDocument; the next method returns it as a
   * plain XWikiDocument.
   */
  public IDocument getStructMain1CDocument(XWikiContext context) throws XWikiException;
  
  public XWikiDocument getStructMainDocument(XWikiContext context) 
      throws XWikiException;

  public String getStructMainDocName(XWikiContext context);

  public String getStructDocSpace(XWikiContext context) throws XWikiException;

  /**
   * includeAll is passed through to the implementation; children come back as BaseObject entries,
   * not as documents.
   */
  public List<BaseObject> getChildren(boolean includeAll, XWikiContext context);

  public String getParent(XWikiContext context);

  public String getAuthorDocFullName();

  public void delete(XWikiContext context);
  
  public BaseObject getMetaDataDefObject(XWikiContext context);
  
  /**
   * langIndep is passed on to the implementation; the call may write and so can throw.
   */
  public String get1CDocId(boolean langIndep, XWikiContext context) 
      throws XWikiException;
  
  public boolean checkThisDocDeleted(XWikiContext context);

  /**
   * Recursive counterparts of getInternPublishedDocFullName and getPublishedDocFullName.
   */
  public String getInternPublishedRecursiveDocFullName();
  public String getPublishedRecursiveDocFullName();
  
}
