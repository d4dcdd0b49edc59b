/*
 * One step that the worker applies to a single external document attachment.
 */
package ch.pelvovia.publishing.cmd;

import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;

public interface IExtDocCommand {

	void run(ExternalDocumentWorker edWorker, XWikiAttachment externalDoc)
			throws XWikiException;

}
