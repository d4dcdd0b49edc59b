/*
 * Wraps an IDocument for Velocity templates, passing the XWikiContext inherited from Api into most
 * calls and turning results into script-facing types: IStatus into StatusApi, XWikiDocument into
 * Document, BaseObject into the object API and XWikiAttachment into Attachment. Several lookups
 * catch XWikiException, log it and fall back to null, an empty string or doing nothing, while
 * updateFromRequest and changeStatus let it reach the caller. Access to the raw IDocument needs
 * programming rights, and child objects are filtered by the user's view right.
 */
package ch.pelvovia.api;

import ch.pelvovia.PelvoviaException;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.api.Attachment;
import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Document API used in velocity
 */
public class DocumentApi extends Api
{
    /**
     * The wrapped document, set once in the constructor; every public method reads or delegates to
     * it.
     */
    private IDocument pelvoviaDoc;

    /**
     * Shared by all instances to log the failures that the getters swallow.
     */
    private static Log mLogger = LogFactory.getFactory().getInstance(DocumentApi.class);

    public DocumentApi(IDocument manDoc, XWikiContext context) {
        super(context);
        pelvoviaDoc = manDoc;
    }

    public List<StatusApi> getDocVersionen() {
        return externaliseStatusList(pelvoviaDoc.getDocVersionen(context));
    }

    public List<StatusApi> getStatusHistory() {
        return externaliseStatusList(pelvoviaDoc.getStatusHistory(context));
    }

    /**
     * Wraps each status in list order into a new Vector; an empty input gives an empty list, and
     * changing the result leaves the source list untouched.
     */
    private List<StatusApi> externaliseStatusList(List<? extends IStatus> statusList) {
        List<StatusApi> statusHistory = new Vector<StatusApi>();

        for (IStatus status : statusList) {
            statusHistory.add(new StatusApi(status, context));
        }

        return statusHistory;
    }

    /**
     * Falls back to an empty string when the document has no current status, so templates can
     * print the value directly; getStatus and getNextAuthor follow the same rule.
     */
    public String getSystemStatus() {
        IStatus status = pelvoviaDoc.getStatus(context);

        if (status != null) {
            return status.getSystemStatus();
        }

        return "";
    }

    public String getStatus() {
        IStatus status = pelvoviaDoc.getStatus(context);

        if (status != null) {
            return status.getStatus();
        }

        return "";
    }

    /**
     * Unlike the string getters, this and getPreviousVersionStatusObj return null when no status
     * exists, through getStatusApi.
     */
    public StatusApi getStatusObj() {
        return getStatusApi(pelvoviaDoc.getStatus(context));
    }

    public StatusApi getPreviousVersionStatusObj() {
        return getStatusApi(pelvoviaDoc.getStatusOfPreviousVersion(context));
    }

    private StatusApi getStatusApi(IStatus status) {
        if (status != null) {
            return new StatusApi(status, context);
        }

        return null;
    }

    public String getStatusVersion() {
        return pelvoviaDoc.getStatusVersion(context);
    }

    public String getNextAuthor() {
        IStatus status = pelvoviaDoc.getStatus(context);

        if (status != null) {
            return status.getNext_author();
        }

        return "";
    }

    /**
     * Builds a new script-level Document from the underlying XWikiDocument on every call.
     */
    public Document getXWikiDocument() {
        return pelvoviaDoc.getXWikiDocument().newDocument(context);
    }

    /**
     * Wraps each document changed by the request update; as a HashSet holds them, wrappers that
     * compare equal are kept once, and XWikiException reaches the template.
     */
    public Set<Document> updateFromRequest(String fullname) throws XWikiException {
        Set<Document> updatedDocs = new HashSet<Document>();

        for (XWikiDocument doc : pelvoviaDoc.updateFromRequest(fullname, context)) {
            updatedDocs.add(doc.newDocument(context));
        }

        return updatedDocs;
    }

    /**
     * Wraps the status returned by the transition; a failed transition surfaces as XWikiException
     * to the caller.
     */
    public StatusApi changeStatus(String newStatus, String comment, String nextAuthor) throws XWikiException {
        return new StatusApi(pelvoviaDoc.changeStatus(newStatus, comment, nextAuthor, context), context);
    }

    public boolean isActive() {
        return pelvoviaDoc.isActive(context);
    }

    public boolean isNew() {
        return pelvoviaDoc.isNew();
    }

    /**
     * A failure is only logged with the document's full name and language, so the template gets no
     * signal whether the new version was initialized.
     */
    public void initalizeNewVersion() {
        try {
            pelvoviaDoc.initializeNewVersion(context);
        } catch (XWikiException exp) {
            mLogger.error("failed to initalize new version of " + pelvoviaDoc.getFullName() + "," + pelvoviaDoc.getDocLanguage(), exp);
        }
    }

    public String getDocLanguage() {
        return pelvoviaDoc.getDocLanguage();
    }

    public long getDocId() {
        return pelvoviaDoc.getDocId();
    }

    public String getPublishedDocFullName() {
        return pelvoviaDoc.getPublishedDocFullName();
    }

    public String getInternPublishedDocFullName() {
        return pelvoviaDoc.getInternPublishedDocFullName();
    }

    public String getPublishedRecursiveDocFullName() {
        return pelvoviaDoc.getPublishedRecursiveDocFullName();
    }

    public String getInternPublishedRecursiveDocFullName() {
        return pelvoviaDoc.getInternPublishedRecursiveDocFullName();
    }

    public String getAuthorDocFullName() {
        return pelvoviaDoc.getAuthorDocFullName();
    }

    /**
     * Returns null when the document has no meta data object, otherwise its object API;
     * getMetaDataDefObject follows the same rule.
     */
    public com.xpn.xwiki.api.Object getMetaDataObject() {
        BaseObject metaDataObj = pelvoviaDoc.getMetaDataObject(context);

        if (metaDataObj != null) {
            return metaDataObj.newObjectApi(metaDataObj, context);
        }

        return null;
    }

    public com.xpn.xwiki.api.Object getMetaDataDefObject() {
        BaseObject metaDataObj = pelvoviaDoc.getMetaDataDefObject(context);

        if (metaDataObj != null) {
            return metaDataObj.newObjectApi(metaDataObj, context);
        }

        return null;
    }

    public String getFullName() {
        return pelvoviaDoc.getFullName();
    }

    public boolean isDeleted() {
        return pelvoviaDoc.isDeleted(context);
    }

    /**
     * returns the document if the user has programming rights
     * returns null if the user has not enough rights
     */
    public IDocument getDocument() {
        if (hasProgrammingRights()) {
            return pelvoviaDoc;
        }

        return null;
    }

    public List<Attachment> getExternalDocuments() {
        List<Attachment> apis = new ArrayList<Attachment>();

        // Each attachment is paired with a Document built from its own owning XWikiDocument, as
        // the Attachment wrapper needs both.
        for (XWikiAttachment attachment : pelvoviaDoc.getExternalDocuments(context)) {
            // create attachment for Velocity
            apis.add(new Attachment(new Document(attachment.getDoc(), getXWikiContext()), attachment, getXWikiContext()));
        }

        return apis;
    }

    /**
     * Returns null both when there is no folder document and when the lookup throws; in the latter
     * case only the document name is logged, not the exception.
     */
    public Document getFolderDocument() {
        try {
            if (pelvoviaDoc.getFolderDocument(context) == null) {
                return null;
            } else {
                return pelvoviaDoc.getFolderDocument(context).newDocument(context);
            }
        } catch (XWikiException exp) {
            mLogger.error("unable to get folder document for " + getFullName());
        }

        return null;
    }

    /**
     * Returns null when the space cannot be determined, after logging the cause.
     */
    public String getStructDocSpace() {
        try {
            return pelvoviaDoc.getStructDocSpace(context);
        } catch (XWikiException exp) {
            mLogger.error("getStructDocSpace: failed to get StructDocSpace.", exp);
        }

        return null;
    }


    public boolean isPartOfStructDoc() {
        return pelvoviaDoc.isPartOfStructDoc(context);
    }

    public boolean isStructNode() {
        return pelvoviaDoc.isStructNode(context);
    }

    /**
     * Unlike the other lookups, a failure is not turned into null or an empty string; it is logged
     * and rethrown unchecked as PelvoviaException.
     */
    public DocumentApi getStructMain1CDocument() {
        try {
            // The main document supplies its own DocumentApi through getApiObject.
            return pelvoviaDoc.getStructMain1CDocument(context).getApiObject(context);
        } catch (XWikiException e) {
            mLogger.error("Failed to get struct main document of " + pelvoviaDoc, e);
            throw new PelvoviaException("Failed to get struct main document of " + pelvoviaDoc, e);
        }
    }

    public void delete() {
        pelvoviaDoc.delete(context);
    }

    /**
     * Fetches child objects with the flag set to false and keeps only those the current user may
     * view, in the order the document returns them.
     */
    public List<com.xpn.xwiki.api.Object> getChildren() {
        List<com.xpn.xwiki.api.Object> childNodes = new ArrayList<com.xpn.xwiki.api.Object>();

        for (BaseObject childItem : pelvoviaDoc.getChildren(false, context)) {
            if (checkViewAccessRights(childItem)) {
                childNodes.add(childItem.newObjectApi(childItem, context));
            }
        }

        return childNodes;
    }

    /**
     * Asks the wiki's right service for the view level of the current user on the object's name;
     * an error there is logged and counts as denied, so the child is left out.
     */
    private boolean checkViewAccessRights(BaseObject childItem) {
        try {
            return context.getWiki().getRightService().hasAccessLevel("view", context.getUser(), childItem.getName(), context);
        } catch (XWikiException exp) {
            mLogger.error("Failed to check view access rights on " + childItem.getName(), exp);
        }

        return false;
    }

    /**
     * returns the language dependent 1C docId
     */
    public String get1CDocId() {
        return get1CDocId(false);
    }

    /**
     * returns the 1C docId, or an empty string if it cannot be determined
     */
    public String get1CDocId(boolean languageIndep) {
        try {
            return pelvoviaDoc.get1CDocId(languageIndep, context);
        } catch (XWikiException exp) {
            mLogger.error("Failed to getDocId for " + pelvoviaDoc.getFullName(), exp);
            return "";
        }
    }

    public String getStructMainDocName() {
        return pelvoviaDoc.getStructMainDocName(context);
    }

    public boolean isPublication() {
        return pelvoviaDoc.isPublication();
    }
}
