/*
 * Copies the authoring document's external documents into the publication document. run stores
 * both documents and the context in fields, removes the existing external document objects from
 * the publication page, then passes each attachment through the command list in order. The
 * commands read the documents, the context and the attachment names back from the worker, so these
 * fields must be set before any command runs. After all attachments are processed, one upload
 * notification is sent.
 */
package ch.pelvovia.publishing.cmd;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.web.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xwiki.observation.ObservationManager;
import org.xwiki.observation.event.ActionExecutionEvent;

/**
 * Publication command that publishes external documents from the
 * authdocument to the publishdocument.
 */
public class ExternalDocumentWorker implements IPublicationCommand {

	private static Log mLogger = LogFactory.getFactory().getInstance(
			ExternalDocumentWorker.class);

	public static final String EXTERNAL_DOCUMENT_CLASS = "Pelvovia.ExternalDocumentClass";
	private IDocument publishDoc;
	private IDocument authDoc;
	private XWikiContext context;
	private List<IExtDocCommand> externalDocumentCommandList;

	public void run(IDocument authDoc, IDocument publishDoc,
			XWikiContext context) throws XWikiException {
		this.publishDoc = publishDoc;
		this.authDoc = authDoc;
		this.context = context;
		// Delete obsolete objects
		XWikiDocument pubXdoc = publishDoc.getMainXWikiDocument(context);
		// Clearing first means attachments dropped from the authoring document leave no stale
		// objects; the commands below recreate objects for the remaining ones.
		pubXdoc.removeObjects(EXTERNAL_DOCUMENT_CLASS);
		// add new attachments to publish document
		List<XWikiAttachment> extDocList = authDoc
				.getExternalDocuments(context);
		// With no external documents, nothing is processed and no upload event is sent.
		if (extDocList.size() > 0) {
			for (XWikiAttachment extDoc : extDocList) {
				for (IExtDocCommand extDocCmd : getExternalDocumentCommands()) {
					extDocCmd.run(this, extDoc);
				}
			}
			issueAttachmentAddedEvent();
		}
	}

	/**
	 * The list is built on the first call unless one was injected, and is then reused on later
	 * runs.
	 */
	public List<IExtDocCommand> getExternalDocumentCommands() {
		if (externalDocumentCommandList == null) {
			externalDocumentCommandList = new ArrayList<IExtDocCommand>();
			externalDocumentCommandList.add(new InlineExternalDocCommand());
			externalDocumentCommandList.add(new ExternalDocAddObjectsCommand());
			externalDocumentCommandList
					.add(new ReplaceExternalDocLinksCommand());
		}
		return externalDocumentCommandList;
	}

	void inject_PublishDoc(IDocument publishDoc) {
		this.publishDoc = publishDoc;
	}

	void inject_Context(XWikiContext context) {
		this.context = context;
	}

	void inject_externalDocumentCommandList(
			List<IExtDocCommand> commandList) {
		this.externalDocumentCommandList = commandList;
	}

	IDocument getPublishDoc() {
		return publishDoc;
	}

	/**
	 * Joins the page full name, the version number and the file name with hyphens; for example,
	 * Space.Page, version 2 and a.pdf give Space.Page-2-a.pdf.
	 */
	String getAttachmentName(XWikiAttachment extDoc) {
		String attachmentName = extDoc.getDoc().getFullName();
		attachmentName += "-" + getVersionNumber();
		attachmentName += "-" + extDoc.getFilename();
		return attachmentName;
	}

	/**
	 * A major status keeps its own major version. Otherwise the next major version is used,
	 * including when there is no status, so a minor 1.3 yields 2 and no status yields 1.
	 */
	private int getVersionNumber() {
		if (getAuthDoc().getStatus(context) != null
				&& getAuthDoc().getStatus(context).isMajor()) {
			return getMajorVersion(getAuthDoc());
		} else {
			return getMajorVersion(getAuthDoc()) + 1;
		}
	}

	private Integer getMajorVersion(IDocument doc) {
		IStatus status = doc.getStatus(context);
		if (status != null) {
			return status.getId().getVersion()[0];
		} else {
			return 0;
		}
	}

	public XWikiContext getContext() {
		return context;
	}

	void inject_AuthDoc(IDocument authDoc) {
		this.authDoc = authDoc;
	}

	IDocument getAuthDoc() {
		return authDoc;
	}

	/**
	 * A failure in either notification is logged and swallowed, so the publication run continues.
	 */
	private void issueAttachmentAddedEvent() throws XWikiException {
		XWikiDocument mainXdoc = getPublishDoc().getMainXWikiDocument(context);
		// Notification
		try {
			context.getWiki().getNotificationManager().verify(mainXdoc,
					"upload", context);
		} catch (Throwable ex) {
			mLogger.error("inlining Attachment: "
					+ "Cannot send notification for document ["
					+ mainXdoc.getFullName() + "] using upload action.", ex);
		}
		try {
			ObservationManager om = Utils
					.getComponent(ObservationManager.class);
			om.notify(new ActionExecutionEvent("upload"), mainXdoc, context);
		} catch (Throwable ex) {
			mLogger.error("inlining Attachment: "
					+ "Cannot send action notifications for document ["
					+ mainXdoc.getFullName() + "] using upload action.", ex);
		}
	}

}
