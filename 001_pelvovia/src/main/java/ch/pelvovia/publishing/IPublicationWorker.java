/*
 * Callbacks a publication worker supplies: publish or unpublish a document for a status entry, and
 * report whether it is already published.
 */
package ch.pelvovia.publishing;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;

public interface IPublicationWorker {
	public void unpublishDocument(IStatus statusNode, IDocument doc, XWikiContext context);
	public void publishDocument(IStatus statusNode, IDocument doc, XWikiContext context);
	public boolean isDocAlreadyPublished(IStatus statusNode, IDocument doc, XWikiContext context);
}
