/*
 * Publishes a master wiki document into a separate internal publication page and records what was
 * published in a per-language state object on that page. publishDocument republishes when the
 * state object for the master's language is missing or its stored revision or manversion is stale.
 * copyDocumentToPubSpace then copies page type, menu item, menu name, metadata and exporter
 * objects, points the parent at the published parent, writes revision and manversion, runs the
 * command list, saves, and finally runs the status protocol worker. unpublishDocument removes the
 * state object, saves, and deletes the published translation. The menu-item flag and the lazily
 * created workers are instance state kept across calls.
 */
package ch.pelvovia.publishing;

import ch.pelvovia.doc.Document;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;
import ch.pelvovia.publishing.cmd.AdjustAccessRightsCommand;
import ch.pelvovia.publishing.cmd.ExternalDocumentWorker;
import ch.pelvovia.publishing.cmd.IPublicationCommand;
import ch.pelvovia.publishing.cmd.PublicationDocument;
import ch.pelvovia.publishing.cmd.StatusProtocolWorker;

import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InternPublicationWorker implements IPublicationWorker {
	
	private static Log mLogger = LogFactory.getFactory().getInstance(InternPublicationWorker.class);
	private IPublicationCommand spWorker;
	/**
	 * Commands run in list order on every publish; created lazily unless a list was injected
	 * first.
	 */
	private List<IPublicationCommand> injectedCommandList;

	/**
	 * Becomes true when removeObjects reports false and stays true across publishes until
	 * flushMenuItem resets it.
	 */
	private boolean _newMenuItemAdded = false;
	private IWebUtils _celWebUtils;

	public synchronized void publishDocument(IStatus publishStatus,
			IDocument doc, XWikiContext context) {
		mLogger.trace("publishDocument: entering [" + publishStatus + "] [" + doc + "] docLang [" + doc.getDocLanguage() + "].");
		// Publishing happens when no state object exists for this language, or when one exists but
		// its revision or manversion differs from the master.
		if((!isDocAlreadyPublished(publishStatus, doc, context)) ||
				(!isPublishedDocUptodate(doc, context))) {
			// Returns false only when an XWikiException was caught during copying or saving.
			if(copyDocumentToPubSpace(publishStatus, doc, context)) {
				mLogger.debug("Successfully published document ["
						+ doc.getFullName() + "] in language [" + doc.getDocLanguage() 
						+ "] and pelvovia status version [" + doc.getXWikiDocument().getVersion()
						+ "] to ["
						+ doc.getInternPublishedDocFullName() + "].");
			} else {
				mLogger.error("failed to publish document [" + doc.getFullName()
						+ "] to [" + doc.getInternPublishedDocFullName() 
						+ "] w/o exception.");
			}
		}
	}

	/**
	 * True only if the published page exists and carries a state object whose language matches the
	 * master's effective language; a failed load is logged and yields false.
	 */
	public boolean isDocAlreadyPublished(IStatus publishStatus, IDocument doc,
			XWikiContext context) {
		boolean exists = false;
		if(context.getWiki().exists(doc.getInternPublishedDocFullName(), context)) {
			XWikiDocument xdoc;
			try {
				xdoc = context.getWiki().getDocument(
						doc.getInternPublishedDocFullName(),
						context);
				return (getPublishedDocStateObj(xdoc, doc.getXWikiDocument()) != null);
			} catch (XWikiException exp) {
				mLogger.error("failed to get main Doc of master doc for [" 
						+ doc.getFullName() + "].", exp);
			}
		}
		return exists;
	}

	boolean isPublishedDocUptodate(IDocument doc, XWikiContext context) {
		if(context.getWiki().exists(doc.getInternPublishedDocFullName(), context)) {
			XWikiDocument  masterDoc = doc.getXWikiDocument();
			try {
				XWikiDocument  xdoc = context.getWiki().getDocument(
						doc.getInternPublishedDocFullName(), context);
				BaseObject pubStatus = getPublishedDocStateObj(xdoc, masterDoc);
				if (pubStatus == null) {
					return false;
				}
				// Example: master version "3.1" against stored revision "3.1" gives true, then
				// status version "2" against stored manversion "2" keeps it true; a mismatch in
				// either gives false.
				boolean isUpToDate = (doc.getXWikiDocument().getVersion().equals(
						pubStatus.getStringValue("revision")));
				IStatus publishStatus = doc.getStatus(context);
				// Without a status only the revision is compared, and a revision mismatch is never
				// overridden by the manversion check.
				if ((publishStatus != null) && isUpToDate) {
					isUpToDate = publishStatus.getVersion().equals(
							pubStatus.getStringValue("manversion"));
				}
				mLogger.debug("isPublishedDocUptodate with pubStatus [" + publishStatus 
						+ "]: " + doc.getFullName()
						+ " in language [" + doc.getXWikiDocument().getLanguage() 
						+ "] and revision [" + doc.getXWikiDocument().getVersion() 
						+ "] already published in revision ["
						+ pubStatus.getStringValue("revision")
						+ "] and manversion ["
						+ pubStatus.getStringValue("manversion")
						+ "] and isUpToDate " + isUpToDate);
				return isUpToDate;
			} catch (XWikiException e) {
				mLogger.error("Failed to check if published doc ["
						+ masterDoc.getFullName() + "] in language ["
						+ masterDoc.getLanguage() + "] is uptodate.", e);
			}
		}
		return false;
	}

	/**
	 * Appends "-i" to the first dot-separated part only: "Content.Home" becomes "Content-i.Home",
	 * "Home" becomes "Home-i", and null or blank input yields "".
	 */
	String getPublishedName(String name) {
		String pubName = "";
		if((name != null) && (name.trim().length() > 0)) {
			for(String part : name.split("\\.")) {
				if("".equals(pubName)) {
					pubName = part + "-i";
				} else {
					pubName += "." + part;
				}
			}
		}
		return pubName;
	}

	void setParentToPublishedParent(XWikiDocument mainXdoc,
			XWikiDocument pubXdoc) {
		// Uses the main document's parent, so a published page links to the published copy of its
		// parent rather than to the master parent.
		pubXdoc.setParent(getPublishedName(mainXdoc.getParent()));
	}

	/**
	 * All object copying and the command list work on in-memory documents; nothing is persisted
	 * until saveDocuments, and the status protocol worker runs only after that save.
	 */
	boolean copyDocumentToPubSpace(IStatus publishStatus,
			IDocument doc, XWikiContext context) {
		try {
			PublicationDocument pubDoc = new PublicationDocument(doc, context);
			pubDoc.setPublicationDocFullName(doc.getInternPublishedDocFullName());
			XWikiDocument pubXdoc = pubDoc.getPublicationMainDocument(context);
			XWikiDocument pubXtdoc = pubDoc.getPublicationTranslatedDocument(context);
			updatePublishedDocument(publishStatus, doc, pubDoc.getMainAuthXDocument(),
					pubDoc.getTransAuthXDocument(), pubXdoc, pubXtdoc, context);
			pubDoc.saveDocuments(context);
			getStatusProtocolWorker().run(doc, new Document(pubXtdoc), context);
		} catch (XWikiException e) {
			mLogger.error("failed to publish document [" + doc.getFullName() 
					+ "] with revision [" + doc.getXWikiDocument().getVersion() + "].", e);			
			return false;
		}
		return true;
	}

	IPublicationCommand getStatusProtocolWorker() {
		if(spWorker == null) {
			spWorker = new StatusProtocolWorker();
		}
		return spWorker;
	}

	/**
	 * Objects are copied onto the published main document, while the commands receive the
	 * published translated document wrapped in a Document.
	 */
	void updatePublishedDocument(IStatus publishStatus,
			IDocument doc, XWikiDocument mainXdoc, XWikiDocument xtdoc,
			XWikiDocument pubXdoc, XWikiDocument pubXtdoc, XWikiContext context)
			throws XWikiException {
		copyObjects(doc.getXWikiDocument(), mainXdoc, pubXdoc);
		setParentToPublishedParent(mainXdoc, pubXdoc);
		updatePublishStatus(doc.getXWikiDocument(), pubXdoc, 
				doc.getXWikiDocument().getVersion(), getManversion(publishStatus, doc, context), context);
		// These commands run before saveDocuments in copyDocumentToPubSpace, so their changes are
		// saved together with the copied objects.
		for(IPublicationCommand publicationWorker : getCommandList()) {
			publicationWorker.run(doc, new Document(pubXtdoc), context);
		}
	}
	
	/**
	 * An injected list replaces the default entirely, because the defaults are only built when the
	 * field is null.
	 */
	List<IPublicationCommand> getCommandList() {
		if (injectedCommandList == null) {
			injectedCommandList = new ArrayList<IPublicationCommand>();						
			injectedCommandList.add(new AdjustAccessRightsCommand());
			injectedCommandList.add(new InlineContentWorker());
			injectedCommandList.add(new ExternalDocumentWorker());
		}
		return injectedCommandList;
	}

	/**
	 * Prefers the version of the supplied status; without one it falls back to the document's own
	 * status version.
	 */
	private String getManversion(IStatus publishStatus, IDocument doc,
			XWikiContext context) {
		String manversion;
		if(publishStatus != null) {
			manversion = publishStatus.getVersion();
		} else {
			manversion = doc.getStatusVersion(context);
		}
		return manversion;
	}

	/**
	 * Reuses the state object for the master's language if present; the language field is written
	 * only when a new object is created.
	 */
	private void updatePublishStatus(XWikiDocument masterDoc, XWikiDocument pubXdoc, 
			String revision, String manversion, XWikiContext context) 
					throws XWikiException {
		BaseObject pubStatus = getPublishedDocStateObj(pubXdoc, masterDoc);
		if(pubStatus == null) {
			pubStatus = pubXdoc.newObject("Pelvovia.PublishedDocStateClass", 
					context);
			pubStatus.setStringValue("language",
					getDocumentLanguage(masterDoc));
		}
		pubStatus.setStringValue("revision", revision);
		pubStatus.setStringValue("manversion", manversion);
	}

	private BaseObject getPublishedDocStateObj(XWikiDocument pubXdoc,
			XWikiDocument masterDoc) {
		// The state object is matched by its "language" field against the master's effective
		// language.
		return pubXdoc.getObject("Pelvovia.PublishedDocStateClass",
				"language", getDocumentLanguage(masterDoc), false);
	}

	/**
	 * Translations carry their own language; a main document has an empty one and falls back to
	 * its default, so a main document with default "de" maps to "de".
	 */
	private String getDocumentLanguage(XWikiDocument masterDoc) {
		String documentLanguage = masterDoc.getLanguage();
		if ("".equals(masterDoc.getLanguage())) {
			documentLanguage = masterDoc.getDefaultLanguage();
		}
		return documentLanguage;
	}

	private void copyObjects(XWikiDocument masterDoc, XWikiDocument mainXdoc,
			XWikiDocument pubXdoc) {
		// copyPageType also copies the metadata object with the empty language, before the
		// language-specific metadata copy below.
		copyPageType(mainXdoc, pubXdoc);
		copyMenuItem(mainXdoc, pubXdoc);
		copyMenuName(masterDoc, mainXdoc, pubXdoc);
		copyMetaDataObjects(mainXdoc, pubXdoc, getDocumentLanguage(masterDoc));
		copyExporterData(masterDoc, mainXdoc, pubXdoc);
	}

	/**
	 * Replaces any published metadata object for lang with a clone of the main document's one;
	 * nothing happens when the main document has none for that language.
	 */
	void copyMetaDataObjects(XWikiDocument mainXdoc, XWikiDocument pubXdoc,
			String lang) {
		BaseObject metaDataObject = mainXdoc.getObject(
				"Pelvovia.MetaDataClass", "language", lang, false);
		if (metaDataObject != null) {
			BaseObject oldPubMDobj = pubXdoc.getObject(
					"Pelvovia.MetaDataClass", "language", lang, false);
			if (oldPubMDobj != null) {
				pubXdoc.removeObject(oldPubMDobj);
			}
			// Lucene fields are set on the clone, so the main document's object is left as it was.
			BaseObject clonedMetaDataObject = (BaseObject)metaDataObject.clone();
			// For the empty language the three lucene fields are cleared; otherwise each gets the
			// matching date field reformatted.
			if ("".equals(lang)) {
				clonedMetaDataObject.setStringValue("publishfrom_lucene","");
				clonedMetaDataObject.setStringValue("publishto_lucene","");
				clonedMetaDataObject.setStringValue("next_overhaul_lucene","");
			} else {
				clonedMetaDataObject.setStringValue("publishfrom_lucene", 
						getLuceneDate(metaDataObject.getDateValue("publishfrom")));
				clonedMetaDataObject.setStringValue("publishto_lucene", 
						getLuceneDate(metaDataObject.getDateValue("publishto")));
				clonedMetaDataObject.setStringValue("next_overhaul_lucene", 
						getLuceneDate(metaDataObject.getDateValue("next_overhaul")));
			}
			pubXdoc.addObject("Pelvovia.MetaDataClass", clonedMetaDataObject);
			mLogger.debug("metaDataObject old: " + oldPubMDobj 
					+ " new metaDataObject: "+ metaDataObject);
		}
	}

	/**
	 * Formats as eight digits, year, month, day, in the default time zone; a null date gives "". A
	 * new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
	 */
	String getLuceneDate(Date date) {
		String luceneDate = "";
		if(date != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
			luceneDate = format.format(date);
		}
		return luceneDate;
	}

	private void copyMenuName(XWikiDocument masterDoc,
			XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
		// Menu names are keyed by a "lang" field, unlike the "language" field used by the
		// metadata, exporter and state objects.
		BaseObject menuName = mainXdoc.getObject("Celements2.MenuName",
				"lang", getDocumentLanguage(masterDoc), false);
		if (menuName != null) {
			BaseObject oldPubMenuNameobj = pubXdoc.getObject(
					"Celements2.MenuName", "lang",
					getDocumentLanguage(masterDoc), false);
			if (oldPubMenuNameobj != null) {
				pubXdoc.removeObject(oldPubMenuNameobj);
			}
			pubXdoc.addObject("Celements2.MenuName", (BaseObject)menuName.clone());
		}
	}

	private void copyExporterData(XWikiDocument masterDoc,
			XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
		BaseObject exporterDataObj = mainXdoc.getObject(
				"Pelvovia.ExporterDataClass", "language",
				getDocumentLanguage(masterDoc), false);
		if (exporterDataObj != null) {
			BaseObject oldPubExporterDataObj = pubXdoc.getObject(
					"Pelvovia.ExporterDataClass", "language",
					getDocumentLanguage(masterDoc), false);
			if (oldPubExporterDataObj != null) {
				pubXdoc.removeObject(oldPubExporterDataObj);
			}
			pubXdoc.addObject("Pelvovia.ExporterDataClass",
					(BaseObject)exporterDataObj.clone());
		}
	}

	void copyMenuItem(XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
		// All menu items on the published page are removed first, so only the one returned by
		// getObject on the main document is copied back.
		_newMenuItemAdded = (!pubXdoc.removeObjects("Celements2.MenuItem")) || _newMenuItemAdded;
		BaseObject menuItemObj = mainXdoc.getObject("Celements2.MenuItem");
		if (menuItemObj != null) {
			pubXdoc.addObject("Celements2.MenuItem", (BaseObject)menuItemObj.clone());
		}		
	}
	
	void flushMenuItem(XWikiContext context) {
		// Flushes the menu item cache only when a menu item change was flagged, then clears the
		// flag so later calls skip the flush.
		if(_newMenuItemAdded) {
			getWebUtils().flushMenuItemCache(context);
			_newMenuItemAdded = false;
		}
	}

	private IWebUtils getWebUtils() {
		if(_celWebUtils == null) {
			_celWebUtils = WebUtils.getInstance();
		}
		return _celWebUtils;
	}
	
	/**
	 * Replaces the web utils used by flushMenuItem; once set, the lazy lookup in getWebUtils is
	 * skipped.
	 */
	void setCelWebUtils_inject(IWebUtils testWebUtils) {
		this._celWebUtils = testWebUtils;
	}

	private void copyPageType(XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
		// All page type objects are removed before at most one is cloned back, so a removed page
		// type on the main document also disappears from the published page.
		pubXdoc.removeObjects("Celements2.PageType");
		BaseObject pageType = mainXdoc.getObject("Celements2.PageType");
		if(pageType != null) {
			pubXdoc.addObject("Celements2.PageType",
					(BaseObject)pageType.clone());
		}
		copyMetaDataObjects(mainXdoc, pubXdoc, "");
	}

	public synchronized void unpublishDocument(IStatus publishStatus, 
			IDocument doc, XWikiContext context) {
		if(isDocAlreadyPublished(publishStatus, doc, context)) {
			try {
				XWikiDocument pubXdoc = context.getWiki().getDocument(
						doc.getInternPublishedDocFullName(),
						context);
				XWikiDocument masterDoc = doc.getXWikiDocument();
				XWikiDocument pubTdoc;
				String docLanguage = masterDoc.getLanguage();
				// A main-language master maps to the published main page itself, so the page saved
				// by deletePublishDocStateObj is then the one deleted.
				if ("".equals(docLanguage)) {
					pubTdoc = pubXdoc;
				} else {
					pubTdoc = pubXdoc.getTranslatedDocument(docLanguage, context);
				}
				// The state object is removed and saved before the delete, so the page's state no
				// longer lists this language.
				deletePublishDocStateObj(pubXdoc, masterDoc, context);
				context.getWiki().deleteDocument(pubTdoc, true, context);
				mLogger.debug("Successfully UNpublished document ["
						+ doc.getFullName() + "] in language ["
						+ getDocumentLanguage(masterDoc)
						+ "] to [" + doc.getInternPublishedDocFullName() + "].");
			} catch (XWikiException e) {
				mLogger.error("failed to publish document [" + doc.getFullName()
						+ "] to [" + doc.getInternPublishedDocFullName() + "].", e);
			}
		}
	}

	/**
	 * Saves the published page only when a state object was found; the removal result it returns
	 * is not used by unpublishDocument.
	 */
	private boolean deletePublishDocStateObj(XWikiDocument pubXdoc,
			XWikiDocument masterDoc, XWikiContext context)
					throws XWikiException {
		boolean sucessfullRemoved = false;
		BaseObject pubStatus = getPublishedDocStateObj(pubXdoc, masterDoc);
		if(pubStatus != null) {
			sucessfullRemoved = pubXdoc.removeObject(pubStatus);
			context.getWiki().saveDocument(pubXdoc, getUnpublishComment(masterDoc),
					true, context);
		}
		return sucessfullRemoved;
	}

	/**
	 * The save comment distinguishes main documents from translations by whether the master's
	 * language is empty.
	 */
	private String getUnpublishComment(XWikiDocument masterDoc) {
		if("".equals(masterDoc.getLanguage())) {
			return "unpublishing main document in " + getDocumentLanguage(masterDoc);
		} else {
			return "unpublishing translation " + getDocumentLanguage(masterDoc);
		}
	}

	/**
	 * Replaces the status protocol worker; once set, the lazy default in getStatusProtocolWorker
	 * is not created.
	 */
	public void setStatusProtocolWorker_inject(IPublicationCommand testSPWorker) {
		this.spWorker = testSPWorker;
	}

	/**
	 * Must be called before the first publish to take effect in place of the default command list.
	 */
	public void setCommandList_inject(List<IPublicationCommand> testCommandList) {
		this.injectedCommandList = testCommandList;
	}

}
