/*
 * Wraps one XWikiDocument in a chosen language and adds status history, version lookup,
 * publication naming, metadata objects and structure queries on top of it. Status data comes from
 * one static IStatusStore shared by all instances, and getStatus, getDocVersionen and
 * getStatusOfPreviousVersion are all derived from getStatusHistory, whose first entry counts as
 * the current status. Status changes, deletion, version initialization, naming, 1C lookups and
 * external documents are handed to command objects; each one except the naming command can be
 * replaced through an inject method, and otherwise a default is built. Whether the document
 * belongs to a structured document decides which command runs: the struct main document is the
 * last entry of the parent list, and its page type category must be "StructDocument". The language
 * is resolved once and cached, and only setLanguage replaces it afterwards.
 */
package ch.pelvovia.doc;

import ch.pelvovia.api.DocumentApi;
import ch.pelvovia.doc.cmd.ChangeStatus;
import ch.pelvovia.doc.cmd.DeleteDocumentCommand;
import ch.pelvovia.doc.cmd.Get1CDocumentCommand;
import ch.pelvovia.doc.cmd.GetExternalDocumentCommand;
import ch.pelvovia.doc.cmd.IChangeStatusCommand;
import ch.pelvovia.doc.cmd.InitializeNewVersionCommand;
import ch.pelvovia.doc.cmd.NamingCommand;
import ch.pelvovia.doc.cmd.OneCDocIdCommand;
import ch.pelvovia.doc.cmd.StructDocChangeStatusCommand;
import ch.pelvovia.doc.cmd.StructDocRecursiveChangeCommand;
import ch.pelvovia.store.IStatusStore;
import ch.pelvovia.store.StatusHibernateStore;

import com.celements.common.store.CelementsDefaultStore;
import com.celements.common.store.ICelementsStoreInterface;
import com.celements.web.navigation.NavigationApi;
import com.celements.web.plugin.CelementsWebPlugin;
import com.celements.web.plugin.PageType;
import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Document implements IDocument {

  /**
   * Key under which getHelperNavigation keeps one NavigationApi in the XWikiContext, so every
   * Document working in the same context reuses it.
   */
  private static final String HELPER_NAVIGATION_KEY = "Document.HelperNavigation";
  static final String EXTERN_PUBLICATION_SPACE_SUFFIX = "-p";
  static final String INTERN_PUBLICATION_SPACE_SUFFIX = "-i";
  /**
   * Class of the metadata objects on the main document; the object whose "language" field is ""
   * serves as the definition object, and the others each hold one language.
   */
  public static final String PELVOVIA_META_DATA_CLASS = "Pelvovia.MetaDataClass";

  static Log mLogger = LogFactory.getFactory().getInstance(Document.class);
    
  private XWikiDocument xwikidoc;
  /**
   * Filled lazily by getDocLanguage; null means not resolved yet.
   */
  private String language;
  
  /**
   * Static, so it is shared by every Document; setStatusStore_inject swaps it for all instances at
   * once.
   */
  private static IStatusStore statusStore;
  private NavigationApi navigationApi;

  private IWebUtils celWebUtils;  
  /**
   * Each injected_ field, when non-null, is returned instead of a newly built command.
   */
  private IChangeStatusCommand injected_ChangeStatusCmd;
  private Get1CDocumentCommand injected_doc1cGetCommand;
  private GetExternalDocumentCommand injected_getExtDocCmd;
  /**
   * Built once per instance and bound to the main-language document when first requested; later
   * calls keep that binding.
   */
  private DeleteDocumentCommand deleteDocumentCommand;
  private NamingCommand namingCommand;
  private InitializeNewVersionCommand injected_initNewVersionCmd;
  private PageType injected_PageTypeInstance;
  private OneCDocIdCommand injected_OneCDocIdCmd;

  public Document(
      XWikiDocument document) {
    this.xwikidoc = document;
  }

  public DocumentApi getApiObject(XWikiContext context) {
    return new DocumentApi(this, context);
  }
    
  /**
   * A stored status yields its own version. A new document without a status gets the version of a
   * throwaway StatusNode incremented once with "initial", which is never saved. In every other
   * case the result is "".
   */
  public String getStatusVersion(XWikiContext context) {
    IStatus status = getStatus(context);
    if(status != null) {
      return status.getVersion();
    } else if(isNew()) {
      StatusNode newStatus = new StatusNode();
      newStatus.setId(new StatusNodeId());
      newStatus.incrementVersion("initial");
      return newStatus.getVersion();
    }
    return "";
  }
    
  /**
   * Keeps the order of getStatusHistory, so the first major entry is the newest one, in the same
   * sense as getStatus.
   */
  public List<IStatus> getDocVersionen(XWikiContext context) {
    List<IStatus> versions = new ArrayList<IStatus>();
    for (IStatus status : getStatusHistory(context)) {
      if(status.isMajor()) {
        versions.add(status);
      }
    }
    return versions;        
  }
    
  public List<? extends IStatus> getStatusHistory(XWikiContext context) {
    try {
      // The document id, which for unsaved translations comes from getDocId's temporary document,
      // selects the history.
      List<StatusNode> statusList = getStatusStore().loadAllStatusNodes(getDocId(), true, context);
      mLogger.debug("getStatusHitory: " + getFullName() + " statusList: " + statusList.size());
      return statusList;
    } catch (XWikiException e) {
      // The cause chain is logged two levels deep, and an empty list is returned. Callers
      // therefore see a load failure exactly like a document with no history.
      mLogger.error(e);
      mLogger.error("caused by: ", e.getCause());
      if(e.getCause() != null) {
        mLogger.error("caused by: ", e.getCause().getCause());
      }
      return Collections.emptyList();
    }
  }
    
  /**
   * A translation that is not saved yet is still wrapped as the main document. A throwaway
   * XWikiDocument with the same full name, this language and the translation flag set lets getId
   * derive the id for that language instead of returning the main document's id.
   */
  public long getDocId() {
    //without translation this method should return the xwiki base id
    if(isNew() && !getDocLanguage().equals(getXWikiDocument().getDefaultLanguage())) {
      XWikiDocument newTransXDoc = new XWikiDocument();
      newTransXDoc.setFullName(getFullName());
      newTransXDoc.setLanguage(getDocLanguage());
      newTransXDoc.setDefaultLanguage(getXWikiDocument().getDefaultLanguage());
      newTransXDoc.setTranslation(1);
      return newTransXDoc.getId();
    } else {
      return getXWikiDocument().getId();
    }
  }

  public String get1CDocId(boolean langIndep, XWikiContext context)
      throws XWikiException {
    return get1CDocIdCmd().get1CDocId(langIndep, context);
  }

  OneCDocIdCommand get1CDocIdCmd() {
    if (injected_OneCDocIdCmd != null) {
      return injected_OneCDocIdCmd;
    }
    return new OneCDocIdCommand(this);
  }
    
  /**
   * The first call on any instance fills the shared store with the Hibernate singleton, unless a
   * test store was injected before.
   */
  static IStatusStore getStatusStore() {
    if (statusStore == null) {
      statusStore = StatusHibernateStore.getInstance();
    }
    return statusStore;
  }

  public IStatus changeStatus(String newStatus, String comment, 
      String nextAuthor, XWikiContext context)
      throws XWikiException {
    return getChangeStatusCommand(context).changeStatus(newStatus, comment, nextAuthor, context);
  }

  public void inject_ChangeStatusCommand(IChangeStatusCommand changeStatusCmd) {
    this.injected_ChangeStatusCmd = changeStatusCmd;
  }

  /**
   * Documents in a structured document get StructDocChangeStatusCommand and all others get
   * ChangeStatus; a built command is bound to this document through setDocument. isPartOfStructDoc
   * can throw IllegalStateException, and that exception reaches callers of changeStatus.
   */
  IChangeStatusCommand getChangeStatusCommand(XWikiContext context) {
    if (injected_ChangeStatusCmd != null) {
      return injected_ChangeStatusCmd;
    }
    IChangeStatusCommand changeStatusCmd;
    if(isPartOfStructDoc(context)) {
      changeStatusCmd = new StructDocChangeStatusCommand();
    } else {
      changeStatusCmd = new ChangeStatus();
    }
    changeStatusCmd.setDocument(this);
    return changeStatusCmd;
  }

  /**
   * Besides a truly new XWikiDocument, the wrapper also counts as new when a non-default language
   * is wanted but the wrapped document is still the main one (empty language). Example: default
   * "de", setLanguage("fr"), wrapped language "" gives true.
   */
  public boolean isNew() {
    return getXWikiDocument().isNew() || (!getDocLanguage().equals(getXWikiDocument().getDefaultLanguage()) &&
           "".equals(getXWikiDocument().getLanguage()));
  }

  /**
   * Finds the metadata object whose "language" equals the document language on the main document;
   * a load failure is logged and gives null, the same as a missing object.
   */
  public BaseObject getMetaDataObject(XWikiContext context) {
    try {
      return getMainXWikiDocument(context).getObject(PELVOVIA_META_DATA_CLASS, "language", getDocLanguage(), false);
    } catch(XWikiException exept) {
      mLogger.error("Failed to get MetaDataObject for document [" + getFullName() + "] in language [" + 
          getDocLanguage() + "].", exept);
      return null;
    }
  }

  /**
   * An empty language marks the wrapped document as the main document. Otherwise the main document
   * is loaded again from the Celements store by full name on every call.
   */
  public XWikiDocument getMainXWikiDocument(
      XWikiContext context)
      throws XWikiException {
    XWikiDocument mainXdoc;
    if("".equals(getXWikiDocument().getLanguage())) {
      mainXdoc = getXWikiDocument();
    } else {
      mainXdoc = getCelStore(context).getDocument(getFullName(), context);
    }
    return mainXdoc;
  }

  public ICelementsStoreInterface getCelStore(
      XWikiContext context) {
    return CelementsDefaultStore.getCelementsStore(context);
  }
    
  public XWikiDocument getXWikiDocument() {
    return xwikidoc;
  }

  /**
   * Hands every request parameter to the web utils for the named document and returns the set of
   * documents it reports.
   */
  public Set<XWikiDocument> updateFromRequest(String fullname,
      XWikiContext context) throws XWikiException {
    return getWebUtils().updateDocFromMap(fullname,
        context.getRequest().getParameterMap(), context);
  }
    
  private IWebUtils getWebUtils() {
    if(celWebUtils == null) {
      celWebUtils = WebUtils.getInstance();
    }
    return celWebUtils;
  }

  // call only from junit tests
  public void setWebUtils_inject(IWebUtils testWebUtils) {
    this.celWebUtils = testWebUtils;
  }

  /**
   * Reloads the whole history on each call and takes its first entry; null when the history is
   * empty or could not be loaded.
   */
  public IStatus getStatus(XWikiContext context) {
    List<? extends IStatus> statusList = getStatusHistory(context);
    if(statusList.size() > 0) {
      return statusList.get(0);
    } else {
      return null;
    }
  }
    
  /**
   * Needs a non-empty status history, because getStatusOfPreviousVersion reads its first entry.
   */
  public String getRevisionOfPreviousVersion(XWikiContext context) throws XWikiException {
    return getStatusOfPreviousVersion(context).getLatestRevision(context);
  }
    
  /**
   * Example with the newest entry first: history [A rev5 major, B rev4, C rev3 major] and majors
   * [A, C]; the latest entry is the latest major, so C is returned. With history [D rev6, A rev5
   * major, C rev3 major], D differs from A, so A is returned. With no major version the newest
   * minor is used, and a single major is returned even when it is the newest entry.
   */
  public IStatus getStatusOfPreviousVersion(XWikiContext context) {
    List<? extends IStatus> allVersions = getStatusHistory(context);
    List<IStatus> majorVersions = getDocVersionen(context);
    if(majorVersions.isEmpty()) {
      //no major versions available use latest minor version
      return allVersions.get(0);
    } else if(majorVersions.size() == 1) {
      return majorVersions.get(0);
    } else {
      IStatus lastVersion = allVersions.get(0);
      IStatus lastMajorVersion = majorVersions.get(0);
      if(lastVersion.getRevision().equals(lastMajorVersion.getRevision())){
        return majorVersions.get(1);
      } else {
        return lastMajorVersion;
      }
    }
  }
    
  /**
   * The revision string of the wrapped XWikiDocument as it is held in memory.
   */
  public String getNewVersionRevision(XWikiContext context) throws XWikiException {
    return getXWikiDocument().getVersion();
  }

  //call only from junit tests
  public static void setStatusStore_inject(IStatusStore testStatusStore) {
    statusStore = testStatusStore;
  }

  /**
   * A document counts as active when its published counterpart, named by the naming command,
   * exists in the store.
   */
  public boolean isActive(XWikiContext context) {
    return getCelStore(context).exists(getPublishedDocFullName(), context);
  }

  /**
   * One NamingCommand is reused, but it is renamed to the current full name on every call. A
   * rejected name is logged, and the command is still returned.
   */
  private NamingCommand getNamingCommand() {
    if(namingCommand == null) {
      namingCommand = new NamingCommand();
    }
    try {
      namingCommand.setDocumentName(getFullName());
    } catch (com.sun.star.lang.IllegalArgumentException exp) {
      mLogger.error("Failed to initalize naming command for doc [" + getFullName() + "].", exp);
    }
    return namingCommand;
  }

  /**
   * This getter and the naming and publication getters below it all delegate to getNamingCommand,
   * so each one reflects the current full name.
   */
  public String getPublishedDocFullName() {
    return getNamingCommand().getPublishedDocFullName();
  }

	public String getInternPublishedRecursiveDocFullName() {
    return getNamingCommand().getInternPublishedRecursiveDocFullName();
	}

	public String getPublishedRecursiveDocFullName() {
    return getNamingCommand().getPublishedRecursiveDocFullName();
	}

  public String getInternPublishedDocFullName() {
    return getNamingCommand().getInternPublishedDocFullName();
  }
    
  public String getAuthorDocFullName() {
    return getNamingCommand().getAuthorDocFullName();
  }

  public String getPublishedSpaceName() {
    return getNamingCommand().getPublishedSpaceName();
  }

  String getAuthorDocSpaceName() {
    return getNamingCommand().getAuthorDocSpaceName();
  }

  public String getInternPublishedSpaceName() {
    return getNamingCommand().getInternPublishedSpaceName();
  }
    
	public boolean isRecursivePublication() {
		return getNamingCommand().isRecursivePublication();
	}
	
  public boolean isInternPublication() {
    return getNamingCommand().isInternPublication();
  }

  public boolean isExternPublication() {
    return getNamingCommand().isExternPublication();
  }

  public boolean isPublication() {
    return getNamingCommand().isPublication();
  }

  public String getFullName() {
    return getXWikiDocument().getFullName();
  }
    
  /**
   * A wrapped document with an empty language is the main document, so its default language is
   * used. The value stays cached until setLanguage replaces it.
   */
  public String getDocLanguage() {
    if(this.language == null) {
      this.language = getXWikiDocument().getLanguage();
      if("".equals(this.language)) {
        this.language = getXWikiDocument().getDefaultLanguage();
      }
    }
    return language;
  }

  /**
   * Only allowed while no status exists; otherwise the IllegalStateException reports the current
   * version. Unlike initializeNewVersion, it runs the initialize command on this document alone,
   * even inside a structured document.
   */
  public void initNewDocument(
      XWikiContext context) {
    if(getStatus(context) != null) {
      throw new IllegalStateException("initNewDocument must be called to assign a status" +
      		"protocol. This document [" + getFullName() + "] has alreday a status [" + 
      		getStatus(context).getVersion() + "]. Thus I cannot initalize this document.");
    }
    getInitializeNewVersionCmd().run(this, context);
  }

  /**
   * In a structured document the initialize command is applied recursively, starting from the
   * struct main 1C document in this language. Other documents run it only on themselves.
   */
  public void initializeNewVersion(
      XWikiContext context) throws XWikiException {
    if(isPartOfStructDoc(context)) {
      StructDocRecursiveChangeCommand recChangeCmd = new StructDocRecursiveChangeCommand();
      recChangeCmd.setChangeCommand(getInitializeNewVersionCmd());
      recChangeCmd.recursiveChange(getStructMain1CDocument(context), false, context);
    } else {
    	 getInitializeNewVersionCmd().run(this, context);
    }
  }
  
  void inject_InitializeNewVersionCmd(InitializeNewVersionCommand mockInitNewVersCmd) {
    this.injected_initNewVersionCmd = mockInitNewVersCmd;
  }
  
  /**
   * Unless one was injected, every call builds a new command, so no state carries over between
   * runs.
   */
  public InitializeNewVersionCommand getInitializeNewVersionCmd() {
    if (injected_initNewVersionCmd != null) {
      return injected_initNewVersionCmd;
    }
    return new InitializeNewVersionCommand();
  }

  /**
   * Asks the celementsweb plugin to create the translation. When it reports success, the wrapped
   * document is replaced by the translation read from the main document, so isNew and getDocId see
   * it afterwards. The cached language is left as it is.
   */
  public XWikiDocument addTranslation(
      XWikiContext context) throws XWikiException {
    if(((CelementsWebPlugin) context.getWiki().getPlugin("celementsweb", 
        context)).addTranslation(getFullName(), getDocLanguage(), context)) {
      mLogger.debug("initalizeNewVersion: Translation for language [" + 
          getDocLanguage() + "] was created updating cached xwikidoc.");
      xwikidoc = getMainXWikiDocument(context).getTranslatedDocument(
          getDocLanguage(), context);
    }
    return xwikidoc;
  }

  /**
   * First ensures the definition object with language "" exists. Then, if the definition object
   * exists but the language-specific object is missing, the method creates it and saves the main
   * document.
   */
  public void initMetaDataObject(XWikiContext context) {
    if(getMetaDataDefObject(context) == null) {
      //try to create missing metadata def object
      try {
        initNewMetaDataObjectForLang("", context);
      } catch (XWikiException exp) {
        mLogger.error("initMetaDataObject: failed to add missing metaDataDefObject for " + 
            getFullName() + ".", exp);
      }
    }
    BaseObject metaDataObj = getMetaDataObject(context);
    mLogger.trace("initMetaDataObject: checking metaDataObject for " + getFullName() + ", " + 
        getDocLanguage() + " [" + metaDataObj + "].");
    if(metaDataObj == null && getMetaDataDefObject(context) != null) {
      mLogger.debug("initMetaDataObject: adding missing metaDataObject for " + 
          getFullName() + ", " + getDocLanguage());
      try {
        XWikiDocument mainXWikiDoc = getMainXWikiDocument(context);
        metaDataObj = initNewMetaDataObject(context);
        
        // The connector id is the definition's id plus the first letter of the language, for
        // example "4711" and "fr" give "4711f". An empty definition id stays empty.
        if(!"".equals(getMetaDataDefObject(
            context).getStringValue("connectorid"))) {
          metaDataObj.setStringValue("connectorid", getMetaDataDefObject(
              context).getStringValue("connectorid") + getDocLanguage().charAt(0));
        } else {
          metaDataObj.setStringValue("connectorid", "");
        }
        mLogger.debug("initMetaDataObject: saving object [" + metaDataObj + "].");
        getCelStore(context).saveDocument(mainXWikiDoc, context);
        mLogger.info("initMetaDataObject: added missing metaDataObject for " + 
            getFullName() + ", " + getDocLanguage() + ".");
      } catch (XWikiException exp) {
        mLogger.error("initMetaDataObject: failed to add missing metaDataObject for " + 
            getFullName() + ", " + getDocLanguage() + ".", exp);
      }
    }
  }

  /**
   * Same as initNewMetaDataObjectForLang for the document language, but the status is overwritten
   * with "none" instead of "".
   */
  public BaseObject initNewMetaDataObject(XWikiContext context) throws XWikiException {
    BaseObject metaDataObj = this.initNewMetaDataObjectForLang(getDocLanguage(), context);
    metaDataObj.setStringValue("status", "none");
    return metaDataObj;
  }

  /**
   * Reuses an existing object of that language or adds a new one; either way the language, the
   * empty status, the current user as owner and the publish window from now are reset. Nothing is
   * saved here.
   */
  public BaseObject initNewMetaDataObjectForLang(String objLang, XWikiContext context) throws XWikiException {
    BaseObject metaDataObj = getMainXWikiDocument(context).getObject(PELVOVIA_META_DATA_CLASS, 
        "language", objLang, false);

    if(metaDataObj == null) {
      metaDataObj = getMainXWikiDocument(context).newObject(PELVOVIA_META_DATA_CLASS, 
          context);
    }
  
    metaDataObj.setStringValue("language", objLang);
    metaDataObj.setStringValue("status", "");
    metaDataObj.setStringValue("owner", context.getUser());
    metaDataObj.setDateValue("publishfrom", new Date());
    Calendar cal = Calendar.getInstance();
    // 31 December 9999, keeping the current time of day, serves as an open-ended publish end.
    cal.set(Calendar.MONTH, Calendar.DECEMBER);
    cal.set(Calendar.DAY_OF_MONTH, 31);
    cal.set(Calendar.YEAR, 9999);
    metaDataObj.setDateValue("publishto", cal.getTime());
    return metaDataObj;
  }

  /**
   * The definition object is the metadata object with an empty language.
   */
  public BaseObject getMetaDataDefObject(XWikiContext context) {
    try {
      return getMainXWikiDocument(context).getObject(PELVOVIA_META_DATA_CLASS, 
          "language", "", false);
    } catch (XWikiException exp) {
      mLogger.error("Failed to get MainXWikiDocument on reading metaDataDefObject. [" + 
          getFullName() + "]", exp);
      return null;
    }
  }

  public void setLanguage(String newLanguage) {
    language = newLanguage;
  }
    
  public XWikiDocument getFolderDocument(XWikiContext context) throws XWikiException {
    if(context.getWiki().exists(getFolderFullName(context), context)) {
      return context.getWiki().getDocument(getFolderFullName(context), context);
    } else {
      return null;
    }
  }

  /**
   * Takes the author document full name of the struct main document, keeps its space part and
   * prefixes "Content."; an author name "Foo.Bar" gives "Content.Foo". A naming failure gives "".
   */
  public String getFolderFullName(XWikiContext context) {
    try {
      NamingCommand namingCmd = new NamingCommand();
      namingCmd.setDocumentName(getStructMainDocName(context));
      return "Content." + namingCmd.getAuthorDocFullName().split("\\.")[0];
    } catch (com.sun.star.lang.IllegalArgumentException exp) {
      mLogger.error("Failed to compute folder full name.", exp);
      return "";
    }
  }

  /**
   * Public only when the definition object exists and its "ispublic" field is 1. A missing object
   * gives false.
   */
  public boolean isPublic(
      XWikiContext context) throws XWikiException {
    BaseObject masterDataObj = getMainXWikiDocument(context)
        .getObject(PELVOVIA_META_DATA_CLASS, "language", "");
    return masterDataObj != null && masterDataObj.getIntValue("ispublic") == 1;
  }
  
  /**
   * A document that does not exist counts as deleted. An existing one is deleted when its
   * main-language document or this translation has a deleted status, and a failure to load the
   * main-language document also gives true.
   */
  public boolean isDeleted(XWikiContext context) {
    boolean isDeleted = true;
    if(context.getWiki().exists(getFullName(), context)) {
      try {
        return getMain1CDocument(context).checkThisDocDeleted(context) ||
            checkThisDocDeleted(context);
      } catch (XWikiException exp) {
        mLogger.error("isDeleted: Failed to get Main1C document. Returning true.", exp);
        return true;
      }
    }
    return isDeleted;
  }

  /**
   * Each getStatus call reloads the history, so this may query the store up to three times.
   */
  public boolean checkThisDocDeleted(XWikiContext context) {
    return getStatus(context) != null && (
        "deleted".equals(getStatus(context).getSystemStatus()) ||
        "struct_deleted".equals(getStatus(context).getSystemStatus()));
  }

  /**
   * The command, whether injected or new, is bound to this document again on each call before it
   * collects the attachments.
   */
  public List<XWikiAttachment> getExternalDocuments(XWikiContext context) {
    GetExternalDocumentCommand extDocCmd = getExternalDocumentCommand();
    extDocCmd.setManDoc(this);
	  return extDocCmd.getExtDocs(context);
  }

  GetExternalDocumentCommand getExternalDocumentCommand() {
    if (injected_getExtDocCmd != null) {
      return injected_getExtDocCmd;
    }
    return new GetExternalDocumentCommand();
  }
  
  void inject_GetExternalDocumentCommand(GetExternalDocumentCommand getExtDocCmd) {
	  injected_getExtDocCmd = getExtDocCmd;
  }

	/**
	 * The title is the navigation menu name for the full name in the document language.
	 */
	public String getDocumentTitle(XWikiContext context) {
    return getNavigationApi(context).getMultilingualMenuNameOnly(getFullName(), getDocLanguage());
	}

  NavigationApi getNavigationApi(XWikiContext context) {
    if(navigationApi == null) {
      navigationApi = NavigationApi.createNavigation(context);
    }
    return navigationApi;
  }
  
	//call only from junit tests
  void setNavigationApi_inject(NavigationApi navigationApiMock) {
    this.navigationApi = navigationApiMock;
  }

  /**
   * Precondition: the document belongs to a structured document; otherwise IllegalStateException.
   * Returns the 1C document of the struct main name in this language.
   */
  public IDocument getStructMain1CDocument(
      XWikiContext context) throws XWikiException {
    if(isPartOfStructDoc(context)) {
      return get1CDocumentCmd().get1CDocument(getStructMainDocName(context), getDocLanguage(), 
          context);
    } else {
      throw new IllegalStateException("getStructMain1CDocument is NOT defined for unstructured" +
      		" Documents. [" + getFullName() + "]");
    }
  }

  Get1CDocumentCommand get1CDocumentCmd() {
    if (injected_doc1cGetCommand != null) {
      return injected_doc1cGetCommand;
    }
    return new Get1CDocumentCommand();
  }
  
  void inject_1CDocumentGetCmd(Get1CDocumentCommand doc1cGetCommand) {
    injected_doc1cGetCommand = doc1cGetCommand;
  }

  public XWikiDocument getStructMainDocument(
      XWikiContext context) throws XWikiException {
    if(context.getWiki().exists(getStructMainDocName(context), context)) {
      return context.getWiki().getDocument(getStructMainDocName(context), context);
    } else {
      return null;
    }
  }

  /**
   * The last entry of the parent list is taken as the root. A document without parents is its own
   * struct main document.
   */
  public String getStructMainDocName(XWikiContext context) {
    List<String> docParentsList = getWebUtils().getDocumentParentsList(getFullName(), 
        true, context);
    if(docParentsList.size() > 0) {
      return docParentsList.get(docParentsList.size() - 1);
    } else {
      return getFullName();
    }
  }

  public String getStructDocSpace(
      XWikiContext context) throws XWikiException {
    XWikiDocument structMainDoc = getStructMainDocument(context);
    return (structMainDoc != null) ? structMainDoc.getSpace() : null;
  }
  
  /**
   * Only an XWikiException is caught, and it makes the result false. A missing struct main
   * document raises IllegalStateException, which reaches the caller.
   */
  public boolean isPartOfStructDoc(XWikiContext context) {
    String docTypeCategory = null;
    try {
      XWikiDocument structMainDoc = getStructMainDocument(context);
      if(structMainDoc != null) {
        docTypeCategory = getPageTypeInstance().getCategoryString(structMainDoc, context);
      } else {
        throw new IllegalStateException("Broken Structure. Cannot get main document.");
      }
    } catch (XWikiException exp) {
      mLogger.error("Failed to get page type for " + getFullName(), exp);
    }
    return docTypeCategory != null && "StructDocument".equals(docTypeCategory);
  }
  
  void inject_PageTypeInstance(PageType mockPageTypeInstance) {
    this.injected_PageTypeInstance = mockPageTypeInstance;
  }

  PageType getPageTypeInstance() {
    if (injected_PageTypeInstance != null) {
      return injected_PageTypeInstance;
    }
    return PageType.getInstance();
  }

	/**
	 * Structured documents list their children from their own space, and others use the menu space
	 * of the shared helper navigation. When deleted items are excluded, each child is loaded as a
	 * 1C document and filtered by isDeleted. If loading fails midway, the children collected so
	 * far are returned.
	 */
	public List<BaseObject> getChildren(boolean includeDeleted, XWikiContext context) {
		List<BaseObject> childrenNodes = Collections.emptyList();
		try {
			List<BaseObject> childrenNodesIntern = null;
      if("StructDocument".equals(getWebUtils().getPageTypeApi(
          getFullName(), context).getCategoryString())) {
        childrenNodesIntern = getWebUtils().getSubMenuItemsForParent_internal(
            getFullName(), getXWikiDocument().getSpace(), "", context);
      } else {
        childrenNodesIntern = getWebUtils().getSubMenuItemsForParent_internal(
            getFullName(), getHelperNavigation(context).getMenuSpace(), "", context);
      }
      if(!includeDeleted) {
        childrenNodes = new ArrayList<BaseObject>();
        for (BaseObject item : childrenNodesIntern) {
          IDocument itemDoc = get1CDocumentCmd().get1CDocument(item.getName(), context);
          if(!itemDoc.isDeleted(context)) {
            childrenNodes.add(item);
          }
        }
      } else {
        childrenNodes = childrenNodesIntern;
      }
    } catch (XWikiException exp) {
      mLogger.error("Failed to get children nodes for " + getFullName());
    }
    return childrenNodes;
  }
  
  /**
   * Created on first use and stored in the context, so later calls with the same context get the
   * same instance.
   */
  private NavigationApi getHelperNavigation(XWikiContext context) {
    if(!context.containsKey(HELPER_NAVIGATION_KEY)) {
      context.put(HELPER_NAVIGATION_KEY, NavigationApi.createNavigation(context));
    }
    return (NavigationApi)context.get(HELPER_NAVIGATION_KEY);
  }

  /**
   * Reads the parent from the main document. On failure it returns "", which isStructNode treats
   * as having no parent.
   */
  public String getParent(XWikiContext context) {
    try {
      return getMainXWikiDocument(context).getParent();
    } catch (XWikiException exp) {
      mLogger.error("Failed to get parent for doc " + getFullName(), exp);
      return "";
    }
  }
	
  /**
   * A struct node with a parent is not removed; it only gets the status "Stati.StructNodeDeleted"
   * set by the current user. All other documents go through the delete command bound to the
   * main-language document.
   */
  public void delete(XWikiContext context) {
    try {
      if(!isStructNode(context)) {
        getDeleteDocCmd(context).delete(context);
      } else {
        changeStatus("Stati.StructNodeDeleted", "deleting from tree", context.getUser(),
            context);
      }
    } catch (XWikiException exp) {
      mLogger.error("Failed to delete node [" + getFullName() + "] from structure.", exp);
    }
  }

  public boolean isStructNode(XWikiContext context) {
    return isPartOfStructDoc(context) &&
        !"".equals(getParent(context));
  }
  
  /**
   * The target document is fixed when the command is first created. An injected command is used as
   * is, without being bound to a document here.
   */
  DeleteDocumentCommand getDeleteDocCmd(
      XWikiContext context) throws XWikiException {
    if(deleteDocumentCommand == null) {
      deleteDocumentCommand = new DeleteDocumentCommand();
      deleteDocumentCommand.setManDoc(getMain1CDocument(context));
    }
    return deleteDocumentCommand;
  }
  
  /**
   * A translation resolves to the 1C document in the default language; the default-language
   * document is this instance itself.
   */
  private IDocument getMain1CDocument(XWikiContext context) throws XWikiException {
    if(!getDocLanguage().equals(getXWikiDocument().getDefaultLanguage())) {
      return get1CDocumentCmd().get1CDocument(getFullName(), getXWikiDocument().getDefaultLanguage(), context);
    } else {
      return this;
    }
  }

	void injectDeleteDocCommand(DeleteDocumentCommand delDocCmd) {
		deleteDocumentCommand = delDocCmd;
	}
	
  void inject_1CDoIdCmd(OneCDocIdCommand injectedOneCDocIdCmd) {
    injected_OneCDocIdCmd = injectedOneCDocIdCmd;
  }
	
}
