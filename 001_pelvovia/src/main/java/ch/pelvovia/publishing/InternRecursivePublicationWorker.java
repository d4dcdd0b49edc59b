/*
 * Publishes a master document into a separate target document and can later withdraw it.
 * publishDocument republishes only when the target has no state object for the master's language,
 * or when that object's stored revision and status version no longer match. copyDocumentToPubSpace
 * then copies selected objects, updates the state object and runs the publication commands, all in
 * memory, before saving and running the status protocol worker. unpublishDocument removes the
 * state object and deletes the published document for that language. The collaborators and the
 * menu item flag are instance fields, which the two synchronized entry points share.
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

public class InternRecursivePublicationWorker implements IPublicationWorker {

    /**
     * One logger serves every instance; publication failures are logged rather than thrown to
     * callers.
     */
    private static Log mLogger = LogFactory.getFactory()
                               .getInstance(InternRecursivePublicationWorker.class);

    /**
     * Created lazily by getStatusProtocolWorker unless setStatusProtocolWorker_inject has set it
     * first.
     */
    private IPublicationCommand spWorker;
    /**
     * When null, getCommandList fills this with three default commands, which then run in list
     * order on every publish.
     */
    private List<IPublicationCommand> injectedCommandList;
    
    /**
     * Stays true once copyMenuItem sets it, across documents, until flushMenuItem flushes the menu
     * item cache and resets it.
     */
    private boolean _newMenuItemAdded = false;
    
    /**
     * Taken from WebUtils.getInstance on first use unless setCelWebUtils_inject replaced it.
     */
    private IWebUtils _celWebUtils;
    
    public synchronized void publishDocument(IStatus publishStatus, IDocument doc,
            XWikiContext context) {
        mLogger.trace("publishDocument: entering [" + publishStatus + "] [" + doc + "] docLang ["
                + doc.getDocLanguage() + "].");
        
        // Either check can request a copy; a document with a current state object is skipped, so
        // republishing an unchanged master costs no save.
        if (!isDocAlreadyPublished(publishStatus, doc, context)
            || !isPublishedDocUptodate(doc, context)) {
            // A false result means an XWikiException was already logged inside
            // copyDocumentToPubSpace; this branch only adds a summary line.
            if (copyDocumentToPubSpace(publishStatus, doc, context)) {
                mLogger.debug("Successfully published document [" + doc.getFullName()
                        + "] in language [" + doc.getDocLanguage() + "] and pelvovia status version ["
                        + doc.getXWikiDocument().getVersion() + "] to ["
                        + doc.getInternPublishedRecursiveDocFullName() + "].");
            } else {
                mLogger.error("failed to publish document [" + doc.getFullName() + "] to ["
                        + doc.getInternPublishedRecursiveDocFullName() + "] w/o exception.");
            }
        }
    }

    /**
     * The publishStatus argument does not affect the result. The target must exist and hold a
     * state object whose language matches the master's (see getDocumentLanguage); a load failure
     * is logged and reported as false.
     */
    public boolean isDocAlreadyPublished(IStatus publishStatus, IDocument doc, XWikiContext context) {
        boolean exists = false;
        if (context.getWiki().exists(doc.getInternPublishedRecursiveDocFullName(), context)) {
            try {
                XWikiDocument xdoc = context.getWiki().getDocument(
                                        doc.getInternPublishedRecursiveDocFullName(), context);
                return getPublishedDocStateObj(xdoc, doc.getXWikiDocument()) != null;
            } catch (XWikiException exp) {
                mLogger.error("failed to get main Doc of master doc for [" + doc.getFullName() + "].",
                        exp);
            }
        }
        return exists;
    }

    /**
     * Up to date requires the master's version to equal the stored revision. When the document has
     * a status, its version must also equal the stored manversion. For example, revision "3.1"
     * against master "3.1" with manversion "1" against status "2" gives false. A missing target, a
     * missing state object or a load failure also gives false.
     */
    boolean isPublishedDocUptodate(IDocument doc, XWikiContext context) {
        if (context.getWiki().exists(doc.getInternPublishedRecursiveDocFullName(), context)) {
            XWikiDocument masterDoc = doc.getXWikiDocument();
            try {
                XWikiDocument xdoc = context.getWiki().getDocument(
                        doc.getInternPublishedRecursiveDocFullName(), context);
                BaseObject pubStatus;
                pubStatus = getPublishedDocStateObj(xdoc, masterDoc);
                if (pubStatus == null) {
                    return false;
                }

                boolean isUpToDate = doc.getXWikiDocument().getVersion().equals(
                                        pubStatus.getStringValue("revision"));
                IStatus publishStatus = doc.getStatus(context);
                // Without a status only the revision is compared, so such a document counts as
                // current on revision alone.
                if ((publishStatus != null) && isUpToDate) {
                    isUpToDate = publishStatus.getVersion().equals(
                                                pubStatus.getStringValue("manversion"));
                }
                mLogger.debug("isPublishedDocUptodate with pubStatus [" + publishStatus + "]: "
                        + doc.getFullName() + " in language [" + doc.getXWikiDocument().getLanguage()
                        + "] and revision [" + doc.getXWikiDocument().getVersion()
                        + "] already published in revision ["
                        + pubStatus.getStringValue("revision") + "] and manversion ["
                        + pubStatus.getStringValue("manversion") + "] and isUpToDate " + isUpToDate);
                return isUpToDate;
            } catch (XWikiException e) {
                mLogger.error("Failed to check if published doc [" + masterDoc.getFullName()
                        + "] in language [" + masterDoc.getLanguage() + "] is uptodate.", e);                    
            }
        }
        return false;
    }

    /**
     * Appends "-ri" to the first dot-separated part and keeps the rest, so "Space.Page" becomes
     * "Space-ri.Page" and "Page" becomes "Page-ri". Null or blank input gives "".
     */
    String getPublishedName(String name) {
        String pubName = "";
        if ((name != null) && (name.trim().length() > 0)) {
            for (String part : name.split("\\.")) {
                // The first part always leaves pubName non-empty, because "-ri" is appended even
                // to an empty first part (".Page" gives "-ri.Page"), so only the first part gets
                // the suffix.
                if ("".equals(pubName)) {
                    pubName = part + "-ri";
                } else {
                    pubName = pubName + "." + part;
                }
            }
        }
        return pubName;
    }
    
    void setParentToPublishedParent(XWikiDocument mainXdoc,
            XWikiDocument pubXdoc) {
        // The published parent points into the renamed space, so published pages form their own
        // tree instead of linking back to unpublished parents.
        pubXdoc.setParent(getPublishedName(mainXdoc.getParent()));
    }
    
    /**
     * Objects are updated in memory and the commands are run first. Only then are the documents
     * saved, and the status protocol runs after the save. An XWikiException is logged, not
     * rethrown, and gives false.
     */
    boolean copyDocumentToPubSpace(IStatus publishStatus, IDocument doc, XWikiContext context) {
        try {
            PublicationDocument pubDoc = new PublicationDocument(doc, context);
    
            // The target name must be set before the main and translated publication documents are
            // fetched below, because they are looked up under that name.
            pubDoc.setPublicationDocFullName(doc.getInternPublishedRecursiveDocFullName());
    
            XWikiDocument pubXdoc = pubDoc.getPublicationMainDocument(context);
            XWikiDocument pubXtdoc = pubDoc.getPublicationTranslatedDocument(context);
    
            updatePublishedDocument(publishStatus, doc, pubDoc.getMainAuthXDocument(),
                                    pubDoc.getTransAuthXDocument(), pubXdoc, pubXtdoc, context);
            
            pubDoc.saveDocuments(context);
    
            // The status protocol runs only after a successful save and receives the translated
            // publication document, as the other commands do.
            getStatusProtocolWorker().run(doc, new Document(pubXtdoc), context);
        } catch (XWikiException e) {
            mLogger.error("failed to publish document [" + doc.getFullName()
                    + "] with revision [" + doc.getXWikiDocument().getVersion() + "].", e);
            return false;
        }
        return true;
    }
    
    /**
     * The default worker is created once per instance and then reused.
     */
    IPublicationCommand getStatusProtocolWorker() {
        if (spWorker == null) {
            spWorker = new StatusProtocolWorker();
        }
        return spWorker;
    }
    
    void updatePublishedDocument(IStatus publishStatus, IDocument doc, XWikiDocument mainXdoc,
            XWikiDocument xtdoc, XWikiDocument pubXdoc, XWikiDocument pubXtdoc,
            XWikiContext context) throws XWikiException {
        // Objects come from the main source document, while the language for per-language lookups
        // comes from the master document in doc, so a translation updates only its own language's
        // objects.
        copyObjects(doc.getXWikiDocument(), mainXdoc, pubXdoc);
        setParentToPublishedParent(mainXdoc, pubXdoc);
        // The stored revision is the master's version, and the manversion comes from
        // getManversion; isPublishedDocUptodate later compares against both values.
        updatePublishStatus(doc.getXWikiDocument(), pubXdoc, doc.getXWikiDocument().getVersion(),
                getManversion(publishStatus, doc, context), context);

        // Commands act on the translated publication document after the objects and state are set,
        // and before copyDocumentToPubSpace saves. An exception from a command stops the loop and
        // skips the save.
        for (IPublicationCommand publicationWorker : getCommandList()) {
            publicationWorker.run(doc, new Document(pubXtdoc), context);
        }
    }

    List<IPublicationCommand> getCommandList() {
        if (injectedCommandList == null) {
            injectedCommandList = new ArrayList<IPublicationCommand>();
            injectedCommandList.add(new AdjustAccessRightsCommand());
            injectedCommandList.add(new InlineContentWorker());
            injectedCommandList.add(new ExternalDocumentWorker());
        }
        return injectedCommandList;
    }

    private String getManversion(IStatus publishStatus, IDocument doc, XWikiContext context) {
        String manversion;
        // A supplied status takes priority over the status version the document looks up itself.
        if (publishStatus != null) {
            manversion = publishStatus.getVersion();
        } else {
            manversion = doc.getStatusVersion(context);
        }
        return manversion;
    }

    /**
     * Reuses the state object for the master's language when present, otherwise adds one and sets
     * its language once. Only revision and manversion change on later publishes, so each language
     * keeps a single state object.
     */
    private void updatePublishStatus(XWikiDocument masterDoc, XWikiDocument pubXdoc,
            String revision, String manversion, XWikiContext context) throws XWikiException {
        BaseObject pubStatus = getPublishedDocStateObj(pubXdoc, masterDoc);
        if (pubStatus == null) {
            pubStatus = pubXdoc.newObject("Pelvovia.PublishedDocStateClass", context);
            pubStatus.setStringValue("language", getDocumentLanguage(masterDoc));
        }
        pubStatus.setStringValue("revision", revision);
        pubStatus.setStringValue("manversion", manversion);
    }

    private BaseObject getPublishedDocStateObj(XWikiDocument pubXdoc, XWikiDocument masterDoc) {
        return pubXdoc.getObject("Pelvovia.PublishedDocStateClass",
                                 "language", getDocumentLanguage(masterDoc), false);
    }

    /**
     * An empty language marks the main document, so its default language is used instead. For
     * example, language "" with default "de" gives "de", which keeps the main document's state and
     * objects apart from a translation's.
     */
    private String getDocumentLanguage(XWikiDocument masterDoc) {
        String documentLanguage = masterDoc.getLanguage();
        if ("".equals(masterDoc.getLanguage())) {
            // handle main language default
            documentLanguage = masterDoc.getDefaultLanguage();
        }
        return documentLanguage;
    }

    private void copyObjects(XWikiDocument masterDoc, XWikiDocument mainXdoc,
            XWikiDocument pubXdoc) {
        // Page type must run first, because it also copies the language-less metadata object
        // before the language-specific copy below.
        copyPageType(mainXdoc, pubXdoc);
        copyMenuItem(mainXdoc, pubXdoc);
        copyMenuName(masterDoc, mainXdoc, pubXdoc);
        copyMetaDataObjects(mainXdoc, pubXdoc, getDocumentLanguage(masterDoc));
        copyExporterData(masterDoc, mainXdoc, pubXdoc);
    }
    
    /**
     * Replaces the target's metadata object for lang with a clone of the source's and fills the
     * three "_lucene" fields from the matching date fields. When the source has no object for
     * lang, the target's existing object is left untouched.
     */
    void copyMetaDataObjects(XWikiDocument mainXdoc, XWikiDocument pubXdoc, String lang) {
        BaseObject metaDataObject = mainXdoc.getObject("Pelvovia.MetaDataClass",
                                                "language", lang, false);
        if (metaDataObject != null) {
            BaseObject oldPubMDobj = pubXdoc.getObject("Pelvovia.MetaDataClass",
                                                "language", lang, false);
            if (oldPubMDobj != null) {
                pubXdoc.removeObject(oldPubMDobj);
            }
            BaseObject clonedMetaDataObject = (BaseObject) metaDataObject.clone();
            // With an empty lang the lucene fields are blanked rather than derived from the dates.
            if ("".equals(lang)) {
                // metadata without language gets empty lucene dates
                clonedMetaDataObject.setStringValue("publishfrom_lucene", "");
                clonedMetaDataObject.setStringValue("publishto_lucene", "");
                clonedMetaDataObject.setStringValue("next_overhaul_lucene", "");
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
                    + " new metaDataObject: " + metaDataObject);
        }
    }
    
    /**
     * Formats with the pattern yyyyMMdd in the JVM default time zone, giving eight digits; null
     * gives "". A new formatter is built per call because SimpleDateFormat instances are not
     * thread-safe.
     */
    String getLuceneDate(Date date) {
        String luceneDate = "";
        if (date != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
            luceneDate = format.format(date);
        }
        return luceneDate;
    }
    
    /**
     * Keyed by the "lang" field, unlike the "language" field of the Pelvovia classes; only the
     * master's language entry is replaced.
     */
    private void copyMenuName(XWikiDocument masterDoc, XWikiDocument mainXdoc,
            XWikiDocument pubXdoc) {
        BaseObject menuName = mainXdoc.getObject("Celements2.MenuName", "lang",
                getDocumentLanguage(masterDoc), false);
        if (menuName != null) {
            BaseObject oldPubMenuNameobj = pubXdoc.getObject("Celements2.MenuName",
                    "lang", getDocumentLanguage(masterDoc), false);
            if (oldPubMenuNameobj != null) {
                pubXdoc.removeObject(oldPubMenuNameobj);
            }
            pubXdoc.addObject("Celements2.MenuName", (BaseObject) menuName.clone());
        }
    }
    
    /**
     * Replaces the exporter data object for the master's language with a clone when the source has
     * one.
     */
    private void copyExporterData(XWikiDocument masterDoc, XWikiDocument mainXdoc,
            XWikiDocument pubXdoc) {
        BaseObject exporterDataObj = mainXdoc.getObject("Pelvovia.ExporterDataClass",
                "language", getDocumentLanguage(masterDoc), false);
        if (exporterDataObj != null) {
            BaseObject oldPubExporterDataObj = pubXdoc.getObject(
                    "Pelvovia.ExporterDataClass", "language",
                    getDocumentLanguage(masterDoc), false);
            if (oldPubExporterDataObj != null) {
                pubXdoc.removeObject(oldPubExporterDataObj);
            }
            pubXdoc.addObject("Pelvovia.ExporterDataClass", (BaseObject) exporterDataObj.clone());
        }
    }

    /**
     * Unlike the per-language copies, every menu item object on the target is removed first. The
     * main source's first menu item, if any, is then cloned in, so a source without one leaves the
     * target without one.
     */
    void copyMenuItem(XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
        // A false return from removeObjects sets the flag. The OR keeps an earlier true value
        // until flushMenuItem runs.
        _newMenuItemAdded = !pubXdoc.removeObjects("Celements2.MenuItem") || _newMenuItemAdded;
        BaseObject menuItemObj = mainXdoc.getObject("Celements2.MenuItem");
        if (menuItemObj != null) {
            pubXdoc.addObject("Celements2.MenuItem", (BaseObject) menuItemObj.clone());
        }
    }
    
    /**
     * Flushes the cache at most once for any number of publishes since the last flush.
     */
    void flushMenuItem(XWikiContext context) {
        if (_newMenuItemAdded) {
            getWebUtils().flushMenuItemCache(context);
            _newMenuItemAdded = false;
        }
    }
        
    private IWebUtils getWebUtils() {
        if (_celWebUtils == null) {
            _celWebUtils = WebUtils.getInstance();
        }
        return _celWebUtils;
    }

    void setCelWebUtils_inject(IWebUtils testWebUtils) {
        _celWebUtils = testWebUtils;
    }

    private void copyPageType(XWikiDocument mainXdoc, XWikiDocument pubXdoc) {
        // All page type objects are removed, so a source without a page type also clears it on the
        // target.
        pubXdoc.removeObjects("Celements2.PageType");
        BaseObject pageType = mainXdoc.getObject("Celements2.PageType");
        if (pageType != null) {
            pubXdoc.addObject("Celements2.PageType", (BaseObject) pageType.clone());
        }
        copyMetaDataObjects(mainXdoc, pubXdoc, "");
    }

    public synchronized void unpublishDocument(IStatus publishStatus, IDocument doc, XWikiContext context) {
        // Only documents with a state object for their language are withdrawn; otherwise nothing
        // happens.
        if (isDocAlreadyPublished(publishStatus, doc, context)) {
            try {
                XWikiDocument pubXdoc = context.getWiki().getDocument(
                        doc.getInternPublishedRecursiveDocFullName(), context);
                XWikiDocument masterDoc = doc.getXWikiDocument();
                String docLanguage = masterDoc.getLanguage();
                XWikiDocument pubTdoc;
                // A translation deletes only its translated published document, while the main
                // language deletes the main published document itself.
                if (!"".equals(docLanguage)) {
                    pubTdoc = pubXdoc.getTranslatedDocument(docLanguage, context);
                } else {
                    pubTdoc = pubXdoc;
                }
                // The state object is removed and the main published document saved before the
                // delete. Deleting the translated document therefore leaves the main document's
                // remaining state objects in place.
                deletePublishDocStateObj(pubXdoc, masterDoc, context);
                context.getWiki().deleteDocument(pubTdoc, true, context);

                mLogger.debug("Successfully UNpublished document [" + doc.getFullName()
                        + "] in language [" + getDocumentLanguage(masterDoc) + "] to ["
                        + doc.getInternPublishedRecursiveDocFullName() + "].");
            } catch (XWikiException e) {
                mLogger.error("failed to publish document [" + doc.getFullName()
                        + "] to [" + doc.getInternPublishedRecursiveDocFullName() + "].", e);
            }
        }
    }

    /**
     * Saves only when a state object was found, even if removeObject reports failure, and returns
     * what removeObject returned.
     */
    private boolean deletePublishDocStateObj(XWikiDocument pubXdoc, XWikiDocument masterDoc,
            XWikiContext context) throws XWikiException {
        boolean sucessfullRemoved = false;
        BaseObject pubStatus = getPublishedDocStateObj(pubXdoc, masterDoc);
        if (pubStatus != null) {
            sucessfullRemoved = pubXdoc.removeObject(pubStatus);
            context.getWiki().saveDocument(pubXdoc, getUnpublishComment(masterDoc), true, context);
        }
        return sucessfullRemoved;
    }

    /**
     * Names the case and the language in the save comment, for example "unpublishing translation
     * fr" or "unpublishing main document in de" when the master has an empty language and default
     * "de".
     */
    private String getUnpublishComment(XWikiDocument masterDoc) {
        if ("".equals(masterDoc.getLanguage())) {
            return "unpublishing main document in " + getDocumentLanguage(masterDoc);
        } else {
            return "unpublishing translation " + getDocumentLanguage(masterDoc);
        }
    }

    public void setStatusProtocolWorker_inject(IPublicationCommand testSPWorker) {
        spWorker = testSPWorker;
    }

    /**
     * Replacing the list also skips the three default commands, because getCommandList fills the
     * list only when it is null.
     */
    public void setCommandList_inject(List<IPublicationCommand> testCommandList) {
        injectedCommandList = testCommandList;
    }
}
