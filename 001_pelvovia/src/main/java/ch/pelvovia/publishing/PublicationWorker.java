/*
 * Publishes one language of a document by copying a chosen revision of it into a separate
 * published document, and unpublishes it by deleting that copy. publishDocument checks for a
 * per-language publish state object on the published document and compares its stored revision
 * with the latest one. If a copy is needed, copyDocumentToPubSpace builds it: it loads the main
 * document at the latest main revision and the translation at the latest revision, copies content,
 * selected objects, parent, status and access rights, runs the external document worker, then
 * saves. The flushCacheNeeded flag is set while copying and cleared after the save. Both public
 * entry points are synchronized on the instance.
 */
package ch.pelvovia.publishing;

import ch.pelvovia.doc.Document;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;
import ch.pelvovia.doc.cmd.NamingCommand;
import ch.pelvovia.publishing.cmd.ExternalDocumentWorker;

import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PublicationWorker implements IPublicationWorker {

	private static Log mLogger = LogFactory.getFactory().getInstance(
			PublicationWorker.class);
	/**
	 * Created on first use by getExternalDocumentWorker unless a replacement was set through
	 * inject_ExternalDocumentWorker first.
	 */
	private ExternalDocumentWorker extDocWorker;
	/**
	 * Set by copyMenuItem and setParentToPublishedParent, and reset only after a successful save
	 * in copyDocumentToPubSpace. If an XWikiException aborts a copy, the flag stays true and the
	 * flush happens on the next successful publish.
	 */
	private boolean flushCacheNeeded = false;
  /**
   * Created on first use from WebUtils.getInstance() unless setCelWebUtils_inject supplied one.
   */
  private IWebUtils _celWebUtils;

  /**
   * publishes a given document in language of doc to the published space if not
   * {@link PublicationWorker#isDocAlreadyPublished(IStatus, IDocument, XWikiContext)}
   * or if doc is not {@link PublicationWorker#isPublishedDocUptodate(IStatus, IDocument, XWikiContext)} 
   */
	public synchronized void publishDocument(IStatus publishStatus, 
			                                     IDocument doc,
			                                     XWikiContext context) {
		// The || short-circuits, so the revision check runs only when a state object for this
		// language already exists. A copy is made when there is no state object or when its stored
		// revision differs from the latest revision.
		if(!isDocAlreadyPublished(publishStatus, doc, context) ||
				!isPublishedDocUptodate(publishStatus, doc, context)) {
			// copyDocumentToPubSpace returns false only after catching an XWikiException, which it
			// has already logged with its stack trace.
			if(copyDocumentToPubSpace(publishStatus, doc, context)) {
				mLogger.debug("Successfully published document [" + doc.getFullName() + 
						"] in language [" + getDocumentLanguage(doc.getXWikiDocument()) + "] and pelvovia status version [" + 
						publishStatus.getVersion() + "] to [" + getPublishedName(doc.getFullName()) + "].");
			} else {
				mLogger.error("failed to publish document [" + doc.getFullName() 
						+ "] to [" + getPublishedName(doc.getFullName()) + "] w/o exception.");
			}
		}
	}

	/**
	 * Returns true only if the published document exists and holds a state object for the master's
	 * language; an empty language falls back to the default language. A load failure is logged and
	 * yields false.
	 */
	public boolean isDocAlreadyPublished(IStatus publishStatus, IDocument doc, XWikiContext context) {
		boolean exists = false;

		if (context.getWiki().exists(getPublishedName(doc.getFullName()),context)) {
			try {
				XWikiDocument xdoc = context.getWiki().getDocument(getPublishedName(doc.getFullName()), context);
				return getPublishedDocStateObj(xdoc, doc.getXWikiDocument()) != null;
			} catch (XWikiException exp) {
				mLogger.error("failed to get main Doc of master doc for [" + doc.getFullName() + "].", exp);
			}
		}

		return exists;
	}

	/**
	 * Example: latest revision "3.1" and stored revision "2.1" gives false, so publishDocument
	 * copies again. A missing document or state object, or a load failure, also gives false.
	 */
	boolean isPublishedDocUptodate(IStatus publishStatus, IDocument doc, XWikiContext context) {
		if (context.getWiki().exists(getPublishedName(doc.getFullName()),context)) {
			XWikiDocument masterDoc = doc.getXWikiDocument();
			try {
				XWikiDocument xdoc = context.getWiki().getDocument(getPublishedName(doc.getFullName()), context);
				BaseObject pubStatus = getPublishedDocStateObj(xdoc, masterDoc);
				if(pubStatus == null) {
					return false;
				}
				String latestRevision = publishStatus.getLatestRevision(context);
				boolean isUpToDate = latestRevision.equals(
						pubStatus.getStringValue("revision"));
				mLogger.trace("isPublishedDocUptodate: pubStatus -> " + pubStatus + 
						" found on " + xdoc);
				mLogger.debug("isPublishedDocUptodate: " + doc.getFullName() + " in language ["
						+ doc.getXWikiDocument().getLanguage() + 
						"] already published in revision [" + pubStatus.getStringValue("revision") + 
						"] and should be revision [" + latestRevision + 
						"] and isUpToDate " + isUpToDate);
				return isUpToDate;
			} catch (XWikiException e) {
				mLogger.error("Failed to check if published doc [" 
						+ masterDoc.getFullName() + "] in language [" 
						+ masterDoc.getLanguage() + "] is uptodate.", e);
				return false;
			}
		}
		return false;
	}

	/**
	 * Null or blank input yields "". A dotted name is treated as a full document name. A name
	 * without a dot is treated as a space: ".WebHome" is appended only to satisfy NamingCommand,
	 * and a space name comes back. For example, "Space" becomes "Space.WebHome" and the result of
	 * getPublishedSpaceName is returned.
	 */
	String getPublishedName(String name) {
		String pubName = "";
		if(name != null) {
			if(name.trim().length() > 0) {
				pubName = name;
				// If NamingCommand throws, the error is logged and the input name itself is
				// returned, because pubName was already set to it.
				try {
					NamingCommand namingCmd = new NamingCommand();
					if(name.indexOf('.') > -1) {
						namingCmd.setDocumentName(name);
						// contains searches the whole full name, space part included, so "-r"
						// anywhere selects the recursive variant.
						if(name.contains("-r")) {
							pubName = namingCmd.getPublishedRecursiveDocFullName();
						} else {
							pubName = namingCmd.getPublishedDocFullName();
						}
					} else {
						namingCmd.setDocumentName(name + ".WebHome");
						if(name.contains("-r")) {
							pubName = namingCmd.getPublishedRecursiveSpaceName();
						} else {
							pubName = namingCmd.getPublishedSpaceName();
						}
					}
				} catch (com.sun.star.lang.IllegalArgumentException exp) {
					mLogger.error("Failed to getPublishedName", exp);
				}
			}
		}
		return pubName;
	}

	/**
	 * A null or blank parent maps to "", so the published document gets no parent and the menu
	 * item cache is flagged for a flush.
	 */
	void setParentToPublishedParent(XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
		String publishedName = getPublishedName(mainXdoc.getParent());
		if("".equals(publishedName)) {
			flushMenuItemCacheNeeded();
		}
		pubXdoc.setParent(publishedName);
	}

	private void flushMenuItemCacheNeeded() {
		flushCacheNeeded = true;
	}

  /**
   * Order matters here. Content comes from the translation at the latest revision, while objects,
   * dates and parent come from the main document at the latest main revision. The status object is
   * written before the save, so the next up-to-date check sees the new revision.
   */
  private boolean copyDocumentToPubSpace(IStatus publishStatus, IDocument doc,
                                         XWikiContext context) {
    // Kept only so the error log has a value when getLatestRevision itself throws.
    String revision = "N/A";
    try {
      revision = publishStatus.getLatestRevision(context);
      String mainRevision = publishStatus.getLatestMainRevision(context);
      XWikiDocument mainXdocHead = context.getWiki().getDocument(doc.getFullName(), context);
      // Loads the stored revision mainRevision of the head document rather than its current state.
      XWikiDocument mainXdoc = context.getWiki().getDocument(mainXdocHead, mainRevision,
                                                             context);
      XWikiDocument masterDoc = doc.getXWikiDocument();
      String docLang = masterDoc.getLanguage();
      String docDefLang = doc.getXWikiDocument().getDefaultLanguage();
      
      XWikiDocument xtdoc = getTranslatedDocument(mainXdoc, docLang, 
          revision, context);
      
      XWikiDocument pubXdoc = context.getWiki().getDocument(getPublishedName(doc.getFullName()), context);
      // Creation metadata is copied from the main document only when the published document is
      // created; an existing published document keeps its own. An empty language marks it as the
      // default-language document.
      if(pubXdoc.isNew()) {
        pubXdoc.setDefaultLanguage(docDefLang);
        pubXdoc.setLanguage("");
        pubXdoc.setCreationDate(mainXdoc.getCreationDate());
        pubXdoc.setContentUpdateDate(mainXdoc.getContentUpdateDate());
        pubXdoc.setDate(mainXdoc.getDate());
        pubXdoc.setCreator(mainXdoc.getCreator());
        pubXdoc.setAuthor(mainXdoc.getAuthor());    
      }
      
      XWikiDocument pubXtdoc;
      // For a translation, the published translation document is fetched or created, and its
      // metadata is overwritten from the source translation on every publish.
      if(!"".equals(docLang)) {
        pubXtdoc = pubXdoc.getTranslatedDocument(docLang, context);
        pubXtdoc.setLanguage(docLang);
        mLogger.debug("copyDocumentToPubSpace: got TranslatedDocument isNew [" + pubXtdoc.isNew() 
            + "] for language[" + docLang + "] and doc language is [" + pubXtdoc.getLanguage() 
            + "] with content [" + pubXtdoc.getContent() + "].");
        pubXtdoc.setTranslation(1);
        pubXtdoc.setCreationDate(xtdoc.getCreationDate());
        pubXtdoc.setContentUpdateDate(xtdoc.getContentUpdateDate());
        pubXtdoc.setDate(xtdoc.getDate());
        pubXtdoc.setCreator(xtdoc.getCreator());
        pubXtdoc.setAuthor(xtdoc.getAuthor());  
      } else {
        // For the default language, the content goes directly onto the published main document, so
        // pubXtdoc and pubXdoc are the same object.
        pubXtdoc = pubXdoc;
      }
      mLogger.debug("copyDocumentToPubSpace: setting content [" + xtdoc.getContent() 
          + "] for language[" + docLang + "] overwritting old content [" 
          + pubXtdoc.getContent() + "].");
      
      pubXtdoc.setContent(xtdoc.getContent());
      // Objects are always copied onto the published main document, even when a translation is
      // being published.
      copyObjects(masterDoc, mainXdoc, pubXdoc);
      
      String manversion = publishStatus.getVersion();
      
      // Must run before the flag check at the end, because it can set flushCacheNeeded.
      setParentToPublishedParent(mainXdoc, pubXdoc);
      updatePublishStatus(masterDoc, pubXdoc, revision, manversion, context);
      
      // Runs after content, objects and status are set but before rights are fixed and the
      // documents are saved.
      getExternalDocumentWorker().run(doc, new Document(pubXtdoc), context);
      
      fixAccessRights(masterDoc, pubXdoc, context);
      saveDocuments(masterDoc, pubXdoc, pubXtdoc, context);

      // The flush happens only after saving, so the cache is rebuilt from the stored documents.
      if(flushCacheNeeded) {
        getWebUtils().flushMenuItemCache(context);
        flushCacheNeeded = false;
      }
    } catch (XWikiException e) {
      mLogger.error("failed to publish document [" + doc.getFullName() 
                  + "] with revision [" + revision + "].", e);
      return false;
    }
    return true;
  }
  
  void inject_ExternalDocumentWorker(ExternalDocumentWorker testExtDocWorker) {
    this.extDocWorker = testExtDocWorker;
  }
  
  ExternalDocumentWorker getExternalDocumentWorker() {
    if(extDocWorker == null) {
      extDocWorker = new ExternalDocumentWorker();
    }
    return extDocWorker;
  }

  /**
   * Makes sure the published document has an edit/delete/undelete rights object and a view rights
   * object, creating either one if it is missing.
   */
  void fixAccessRights(XWikiDocument masterDoc, XWikiDocument pubXdoc, XWikiContext context) throws XWikiException {
    checkEditRights(pubXdoc, context);
    checkViewRights(masterDoc, pubXdoc, context);
  }

  private void checkEditRights(XWikiDocument pubXdoc, XWikiContext context)
      throws XWikiException {
    // The lookup needs an exact match on levels "edit,delete,undelete". A matching object is
    // reused on later publishes, while a rights object with different levels leads to an
    // additional one being added.
    BaseObject rightsObj = pubXdoc.getObject("XWiki.XWikiRights", "levels", "edit,delete,undelete");
    if(rightsObj == null) {
      rightsObj = pubXdoc.newObject("XWiki.XWikiRights", context);
    }
    rightsObj.setIntValue("allow", 1);
    rightsObj.setLargeStringValue("groups", "XWiki.XWikiAdminGroup");
    rightsObj.setLargeStringValue("levels", "edit,delete,undelete");
  }

  private void checkViewRights(XWikiDocument masterDoc, XWikiDocument pubXdoc, XWikiContext context)
      throws XWikiException {
    BaseObject rightsObj = pubXdoc.getObject("XWiki.XWikiRights", "levels", "view");
    if(rightsObj == null) {
      rightsObj = pubXdoc.newObject("XWiki.XWikiRights", context);
    }
    // Public documents get a third, public group in the view rights; otherwise only the two
    // internal groups may view.
    if(isPublic(masterDoc)) {
      rightsObj.setLargeStringValue("groups", "Pelvovia_10_SystemAdminGroup,Pelvovia_60_UsersGroup,Pelvovia_70_UsersPublicGroup");
    } else {
      rightsObj.setLargeStringValue("groups", "Pelvovia_10_SystemAdminGroup,Pelvovia_60_UsersGroup");
    }
    rightsObj.setIntValue("allow", 1);
    rightsObj.setLargeStringValue("levels", "view");
  }

  private boolean isPublic(XWikiDocument masterDoc) {
    // Reads the metadata object whose language is "" on the master document; a missing object
    // counts as not public.
    BaseObject masterDataObj = masterDoc.getObject("Pelvovia.MetaDataClass", "language", "");
    return ((masterDataObj != null) && (masterDataObj.getIntValue("ispublic") == 1));
  }

	private void updatePublishStatus(XWikiDocument masterDoc, XWikiDocument pubXdoc,
			String revision, String manversion, XWikiContext context) throws XWikiException {
		// A state object is created only when none exists for this language, and its language is
		// set only then. Revision and manversion are overwritten on every publish.
		BaseObject pubStatus = getPublishedDocStateObj(pubXdoc, masterDoc);
		if(pubStatus == null) {
			pubStatus = pubXdoc.newObject("Pelvovia.PublishedDocStateClass", context);
      pubStatus.setStringValue("language", getDocumentLanguage(masterDoc));
		}
		pubStatus.setStringValue("revision", revision);
		pubStatus.setStringValue("manversion", manversion);
	}

	private BaseObject getPublishedDocStateObj(XWikiDocument pubXdoc, XWikiDocument masterDoc) {
		return pubXdoc.getObject("Pelvovia.PublishedDocStateClass", "language", getDocumentLanguage(masterDoc), false);
	}

	/**
	 * The published main document is always saved. The translation is saved separately only when
	 * the master has a language, because otherwise pubXtdoc is pubXdoc.
	 */
	private void saveDocuments(XWikiDocument masterDoc, XWikiDocument pubXdoc,
			XWikiDocument pubXtdoc, XWikiContext context) throws XWikiException {
		context.getWiki().saveDocument(pubXdoc, 
				                           getComment(masterDoc), false, context);
		if(!"".equals(masterDoc.getLanguage())) {
			context.getWiki().saveDocument(pubXtdoc,
					                           getComment(masterDoc), false, context);
		}
	}

	/**
	 * Example: docLang "de" takes the German translation of mainXdoc and loads it at the given
	 * revision. An empty docLang loads mainXdoc itself at that revision.
	 */
	private XWikiDocument getTranslatedDocument(XWikiDocument mainXdoc,
			String docLang, String revision, XWikiContext context)
			throws XWikiException {
		XWikiDocument mainXtdoc;
		if(!"".equals(docLang)) {
			mainXtdoc = mainXdoc.getTranslatedDocument(docLang, context);
		} else {
			mainXtdoc = mainXdoc;
		}
		XWikiDocument xtdoc = context.getWiki().getDocument(mainXtdoc, revision, context);
		mLogger.debug("loaded translated document for language [" + docLang
				+ "] in revision [" + revision + "] with content ["
				+ xtdoc.getContent() + ".");
		return xtdoc;
	}

	private String getComment(XWikiDocument masterDoc) {
		return "publishing " + getDocumentLanguage(masterDoc) + " document";
	}

	/**
	 * Example: language "" with default "en" gives "en", and language "fr" gives "fr". Publish
	 * state, menu names, metadata and exporter data are all keyed by this value.
	 */
	private String getDocumentLanguage(XWikiDocument masterDoc) {
		String documentLanguage = masterDoc.getLanguage();
		if("".equals(masterDoc.getLanguage())) {
			documentLanguage = masterDoc.getDefaultLanguage();
		}
		return documentLanguage;
	}

	private void copyObjects(XWikiDocument masterDoc,
			XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
		// copyPageType also copies the metadata object for language "". copyMetaDataObjects then
		// copies the one for the document language, replacing any earlier copy with the same
		// language.
		copyPageType(mainXdoc, pubXdoc);
		copyMenuItem(mainXdoc, pubXdoc);
		copyMenuName(masterDoc, mainXdoc, pubXdoc);
		copyMetaDataObjects(mainXdoc, pubXdoc,
				getDocumentLanguage(masterDoc));
		copyExporterData(masterDoc, mainXdoc, pubXdoc);
	}

	/**
	 * Replaces only the published object whose language equals lang, using a clone of the main
	 * document's object. If the main document has none, the published object is left in place.
	 */
	private void copyMetaDataObjects(XWikiDocument mainXdoc,
			XWikiDocument pubXdoc, String lang) {
		BaseObject metaDataObject = mainXdoc.getObject(
				"Pelvovia.MetaDataClass", "language", lang, false);
		if(metaDataObject != null) {
			BaseObject oldPubMDobj = pubXdoc.getObject("Pelvovia.MetaDataClass", "language", lang, false);
			if(oldPubMDobj != null) {
				pubXdoc.removeObject(oldPubMDobj);
			}
			pubXdoc.addObject("Pelvovia.MetaDataClass",
					(BaseObject)metaDataObject.clone());
			mLogger.debug("metaDataObject old: " + oldPubMDobj 
					+ " new metaDataObject: " + metaDataObject 
					+ " from document [" + mainXdoc.getFullName() 
					+ "," + mainXdoc.getLanguage() + "] with revision ["
					+ mainXdoc.getVersion() + "].");
		}

	}

	/**
	 * Same replace-by-clone rule as the metadata objects, but matched on the "lang" field.
	 */
	private void copyMenuName(XWikiDocument masterDoc,
			XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
		BaseObject menuName = mainXdoc.getObject(
				"Celements2.MenuName", "lang",
				getDocumentLanguage(masterDoc), false);
		if(menuName != null) {
			BaseObject oldPubMenuNameobj = pubXdoc.getObject("Celements2.MenuName", "lang", getDocumentLanguage(masterDoc), false);
			if(oldPubMenuNameobj != null) {
				pubXdoc.removeObject(oldPubMenuNameobj);
			}
			pubXdoc.addObject("Celements2.MenuName",
					(BaseObject)menuName.clone());
		}
	}
	
	/**
	 * Same replace-by-clone rule, applied to exporter data for the document's language.
	 */
	private void copyExporterData(XWikiDocument masterDoc,
			XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
		BaseObject exporterDataObj = mainXdoc.getObject(
				"Pelvovia.ExporterDataClass", "language",
				getDocumentLanguage(masterDoc), false);
		if(exporterDataObj != null) {
			BaseObject oldPubExporterDataObj = pubXdoc.getObject("Pelvovia.ExporterDataClass", "language", getDocumentLanguage(masterDoc), false);
			if(oldPubExporterDataObj != null) {
				pubXdoc.removeObject(oldPubExporterDataObj);
			}
			pubXdoc.addObject("Pelvovia.ExporterDataClass",
					(BaseObject)exporterDataObj.clone());
		}
	}

	private void copyMenuItem(XWikiDocument mainXdoc,
			XWikiDocument pubXdoc) {
		// All published menu items are removed first, so a main document without one leaves the
		// published document without one. Copying an item flags the menu item cache for a flush.
		pubXdoc.removeObjects("Celements2.MenuItem");
		BaseObject menuItemObj = mainXdoc.getObject(
				"Celements2.MenuItem");
		if(menuItemObj != null) {
			pubXdoc.addObject("Celements2.MenuItem",
					(BaseObject)menuItemObj.clone());
			flushMenuItemCacheNeeded();
		}
	}

	private void copyPageType(XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
		// Page types are replaced wholesale like menu items, after which the language-"" metadata
		// is copied.
		pubXdoc.removeObjects("Celements2.PageType");
		BaseObject pageType = mainXdoc.getObject(
				"Celements2.PageType");
		if(pageType != null) {
			pubXdoc.addObject("Celements2.PageType",
					(BaseObject)pageType.clone());
		}
		copyMetaDataObjects(mainXdoc, pubXdoc, "");
	}

	/**
	 * unpublishes a given document in language of doc from publishedSpace if
	 * {@link PublicationWorker#isDocAlreadyPublished(IStatus, IDocument, XWikiContext)}
	 */
	public synchronized void unpublishDocument(IStatus publishStatus,
			IDocument doc, XWikiContext context) {
		// Acts only when a state object exists for this language, so unpublishing twice is a
		// no-op.
		if(isDocAlreadyPublished(publishStatus, doc, context)) {
			try {
				XWikiDocument pubXdoc = context.getWiki().getDocument(getPublishedName(doc.getFullName()),
						context);
				XWikiDocument pubTdoc;
				XWikiDocument masterDoc = doc.getXWikiDocument();
				String docLanguage = masterDoc.getLanguage();
				if(!"".equals(docLanguage)) {
					pubTdoc = pubXdoc.getTranslatedDocument(docLanguage, context);
				} else {
					pubTdoc = pubXdoc;
				}
				// The state object is removed and the published main document saved before the
				// delete. For the default language pubTdoc is pubXdoc, so the whole published
				// document is deleted. For a translation, only the translation is deleted, and the
				// main document keeps the other languages' state objects.
				deletePublishDocStateObj(pubXdoc, masterDoc, context);
				context.getWiki().deleteDocument(
						pubTdoc, true, context);
				mLogger.debug("Successfully UNpublished document ["
						+ doc.getFullName() + "] in language [" + getDocumentLanguage(masterDoc) 
						+ "] to [" + getPublishedName(doc.getFullName()) + "].");
			} catch (XWikiException e) {
				mLogger.error("failed to publish document ["
						+ doc.getFullName() + "] to ["
						+ getPublishedName(doc.getFullName()) + "].", e);
			}
		}
	}

	/**
	 * Saves the published document only when a state object for the language was found, and
	 * returns what removeObject reported.
	 */
	private boolean deletePublishDocStateObj(XWikiDocument pubXdoc, XWikiDocument masterDoc, XWikiContext context) throws XWikiException {
		boolean sucessfullRemoved = false;
		BaseObject pubStatus = getPublishedDocStateObj(pubXdoc, masterDoc);
		if(pubStatus != null) {
			sucessfullRemoved = pubXdoc.removeObject(pubStatus);
			context.getWiki().saveDocument(pubXdoc, getUnpublishComment(masterDoc), true, context);
		}
		return sucessfullRemoved;
	}

	/**
	 * Example: language "" with default "en" gives "unpublishing main document in en", and "fr"
	 * gives "unpublishing translation fr".
	 */
	private String getUnpublishComment(XWikiDocument masterDoc) {
		if("".equals(masterDoc.getLanguage())) {
			return "unpublishing main document in "
					+ getDocumentLanguage(masterDoc);
		}
		return "unpublishing translation " + getDocumentLanguage(masterDoc);
	}

  /**
   * Created lazily so that a test can inject a replacement before first use.
   */
  private IWebUtils getWebUtils () {
    if(_celWebUtils == null) {
      _celWebUtils = WebUtils.getInstance();
    }
    return _celWebUtils;
  }
  
  void setCelWebUtils_inject (IWebUtils testWebUtils) {
    _celWebUtils = testWebUtils;
  }

}
