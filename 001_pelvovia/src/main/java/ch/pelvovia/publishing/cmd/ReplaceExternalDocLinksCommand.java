/*
 * Rewrites links in the publication page content so they point at the inlined attachment instead
 * of the original source attachment. run reads the content, replaces the matching paths and writes
 * the content back to the same document.
 */
package ch.pelvovia.publishing.cmd;

import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceExternalDocLinksCommand implements IExtDocCommand {

	public void run(ExternalDocumentWorker edWorker, XWikiAttachment externalDoc)
			throws XWikiException {
		getPubXDoc(edWorker).setContent(
				getContentWithInlinedLinks(getOldPath(edWorker, externalDoc),
						getNewPath(edWorker, externalDoc), getPubXDoc(edWorker)
								.getContent()));
	}

	private XWikiDocument getPubXDoc(ExternalDocumentWorker edWorker)
			throws XWikiException {
		return edWorker.getPublishDoc().getMainXWikiDocument(edWorker.getContext());
	}

	/**
	 * Replaces all href/src links to /download/oldPath, optionally prefixed
	 * by relative ../ segments, with /download/newPath.
	 */
	String getContentWithInlinedLinks(String oldPath, String newPath, String inlinedContent)
			throws XWikiException {
		// Encoded hyphens (%2D) are decoded first so they match the literal hyphens in the paths;
		// for example, href="../../download/A/B/f.pdf" becomes href="/download/P/Q/A.B-2-f.pdf".
		return inlinedContent
			.replace("%2D", "-")
			.replaceAll("((href|src)=['\"])(\\.\\.)?(/\\.\\.)*/download/" + Pattern.quote(oldPath) + "(['\"])",
                "$1/download/" + Matcher.quoteReplacement(newPath) + "$5");
	}

	String getNewPath(ExternalDocumentWorker edWorker, XWikiAttachment externalDoc) {
		return convertToPath(edWorker.getPublishDoc().getFullName()) + 
		 "/" + edWorker.getAttachmentName(externalDoc);
	}

	String getOldPath(ExternalDocumentWorker edWorker, XWikiAttachment externalDoc) {
		// For an internal publication the old links point at the versioned attachment on the
		// authoring page; otherwise they point at the original file on its source page.
		if (edWorker.getAuthDoc().isInternPublication()) {
			return convertToPath(edWorker.getAuthDoc().getFullName()) + 
			 "/" + edWorker.getAttachmentName(externalDoc);
		} else {
			return convertToPath(externalDoc.getDoc().getFullName()) + 
			 "/" + externalDoc.getFilename();
		}
	}
	
	private String convertToPath(String fullName) {
		return fullName.replace(".", "/");
	}

}
