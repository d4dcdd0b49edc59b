/*
 * Records each external document as an object of the external document class on the publication
 * main page, storing its file name, its inlined attachment name, its source page and its date.
 */
package ch.pelvovia.publishing.cmd;

import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

public class ExternalDocAddObjectsCommand implements IExtDocCommand {

	public void run(ExternalDocumentWorker edWorker, XWikiAttachment externalDoc)
			throws XWikiException {
		XWikiDocument pubXdoc = edWorker.getPublishDoc().getMainXWikiDocument(
				edWorker.getContext());
		BaseObject obj = pubXdoc.newObject(
				ExternalDocumentWorker.EXTERNAL_DOCUMENT_CLASS, edWorker
						.getContext());
		obj.setStringValue("displayName", externalDoc.getFilename());
		// The name comes from the worker, so it matches the name under which the content was
		// inlined.
		obj.setStringValue("attachmentName", edWorker
				.getAttachmentName(externalDoc));
		obj
				.setStringValue("sourceDocName", externalDoc.getDoc()
						.getFullName());
		obj.setDateValue("lastChangedDate", externalDoc.getDate());
	}

}
