/*
 * Copies an external document's content into the publication main page as an attachment under the
 * name built by the worker, then stores the attachment content.
 */
package ch.pelvovia.publishing.cmd;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inlines an external document.
 */
public class InlineExternalDocCommand implements IExtDocCommand {
	
	private static Log mLogger = LogFactory.getFactory().getInstance(
			InlineExternalDocCommand.class);

	/**
	 * {@inheritDoc}
	 */
	public void run(ExternalDocumentWorker edWorker, XWikiAttachment externalDoc)
			throws XWikiException {
		mLogger.debug("inlining Attachment: " + externalDoc.getFilename());
		XWikiContext context = edWorker.getContext();
		XWikiDocument mainXdoc = edWorker.getPublishDoc().getMainXWikiDocument(
				context);
		// The name includes the major version, so each major version gets its own attachment, and
		// republishing the same version reuses the name.
		XWikiAttachment inlinedAtt = mainXdoc.addAttachment(edWorker
				.getAttachmentName(externalDoc), externalDoc
				.getContent(edWorker.getContext()), edWorker.getContext());
		mainXdoc.saveAttachmentContent(inlinedAtt, false, true, context);
	}
	
}
