/*
 * Fills a publish document's content from an author document. The info-object helper returns the
 * author's content, in its language and version, with info objects included. When the publish
 * document is recursive and the author belongs to a structure, each child follows as a heading
 * sized by menu depth, then the child's translated content. The info-object helper and web utils
 * are created lazily on first use, and the inject methods can replace them, along with the
 * document lookup map.
 */
package ch.pelvovia.publishing;

import ch.pelvovia.doc.Document;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.cmd.NamingCommand;
import ch.pelvovia.infoobject.IInfoObject;
import ch.pelvovia.infoobject.InfoObject;
import ch.pelvovia.publishing.cmd.IPublicationCommand;

import com.celements.iterator.DocumentIterator;
import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InlineContentWorker implements IPublicationCommand {
	
	private static Log mLogger = LogFactory.getFactory().getInstance(InlineContentWorker.class);
	
	private IInfoObject infoObjectInstance;
	private IWebUtils celWebUtils;

	private Map<XWikiDocument, IDocument> injectedDocMap;

	public InlineContentWorker() {
	}

	public void run(IDocument authDoc, IDocument publishDoc, XWikiContext context) throws XWikiException {
		String newContent = getIO(context).includeDocContainingInfoObjects(authDoc.getFullName(),
				authDoc.getXWikiDocument().getLanguage(), authDoc.getXWikiDocument().getVersion(), context);
		XWikiDocument pubXtdoc = publishDoc.getXWikiDocument();
		// The old content is logged before it is overwritten below.
		mLogger.trace("copyAndInlineContent: setting content [" + newContent + "] for language[" + authDoc.getDocLanguage()
					+ "] overwritting old content [" + pubXtdoc.getContent() + "].");
		// Children are appended before the single setContent call, so the document is written once
		// with the full text.
		if (publishDoc.isRecursivePublication()) {
			newContent += addInlinedChildrenContent(authDoc, context);
		}
		pubXtdoc.setContent(newContent);
	}

	String addInlinedChildrenContent(IDocument doc, XWikiContext context) {
		String childrenContent = "";
		// A document outside a structure yields an empty string, so nothing is appended.
		if (doc.isPartOfStructDoc(context)) {
			NamingCommand namingCmd = new NamingCommand();
			List<String> docList = new Vector<String>();
			// Each child menu item is mapped to the full name of its recursive intern publication;
			// a name that fails is logged and that child is left out.
			for (BaseObject menuItem : doc.getChildren(false, context)) {
				try {
					namingCmd.setDocumentName(menuItem.getName());
					docList.add(namingCmd.getInternPublishedRecursiveDocFullName());
				} catch(com.sun.star.lang.IllegalArgumentException exp) {
					mLogger.error("Failed to get recursive intern publication FN for [" + menuItem.getName()
								+ "].", exp);
				}
			}
			// One level, the size of the parents list returned for the author document, is used
			// for every child heading.
			int menuLevel = getWebUtils().getDocumentParentsList(doc.getFullName(), true, 
					context).size();
			DocumentIterator childrenIt = new DocumentIterator(context);
			childrenIt.setDocList(docList);
			for (XWikiDocument mainDoc : childrenIt) {
				mLogger.debug("addInlinedChildrenContent: recursive add of [" + mainDoc.getFullName() + "] for [" + doc.getFullName() + "].");
				try {
					// A child whose translation into the author's language fails is logged and
					// skipped, and the remaining children are still added.
					XWikiDocument translatedDoc = mainDoc.getTranslatedDocument(doc.getDocLanguage(), 
							context);
					IDocument transManDoc = getManDocument(translatedDoc);
					String titleTag = getTitleTag(menuLevel);
					// At level 2 this gives <h2 class="manTitle manTitleLevel2">Title</h2> and
					// then the content; the class keeps the raw level even when the tag is
					// clamped.
					childrenContent += "<" + titleTag + " class=\"manTitle manTitleLevel" + menuLevel + "\">";
					childrenContent += transManDoc.getDocumentTitle(context);
					childrenContent += "</" + titleTag + ">";
					childrenContent += translatedDoc.getContent();
				} catch (XWikiException exp) {
					mLogger.error("Failed to get Translated document for [" + mainDoc.getFullName() + ", " 
								+ doc.getDocLanguage() + "].", exp);
				}
			}
		}
		return childrenContent;
	}

	/**
	 * Clamps the heading tag to h1 through h6: level 0 gives h1, 3 gives h3, 8 gives h6.
	 */
	String getTitleTag(int menuLevel) {
		String titleTag = "h" + menuLevel;
		if (menuLevel < 1) {
			titleTag = "h1";
		} else if (menuLevel > 6) {
			titleTag = "h6";
		}
		return titleTag;
	}

	/**
	 * An entry in the injected map wins; otherwise a new Document wrapper is created on every
	 * call.
	 */
	IDocument getManDocument(XWikiDocument translatedDoc) {
		if ((injectedDocMap != null) && (injectedDocMap.containsKey(translatedDoc))) {
			return injectedDocMap.get(translatedDoc);
		}
		return new Document(translatedDoc);
	}

	/**
	 * Replaces the lookup map used by getManDocument; null turns the lookup off.
	 */
	void inject_injectedDocMap(
			Map<XWikiDocument, IDocument> testInjectedDocMap) {
		injectedDocMap = testInjectedDocMap;
	}

	void inject_InfoObject(IInfoObject testInfoObjectInstance) {
		this.infoObjectInstance = testInfoObjectInstance;
	}

	/**
	 * The helper is fetched with the first caller's context and kept for later calls.
	 */
	IInfoObject getIO(XWikiContext context) {
		if (infoObjectInstance == null) {
			infoObjectInstance = InfoObject.getInstance(context);
		}
		return infoObjectInstance;
	}

	private IWebUtils getWebUtils() {
		if (celWebUtils == null) {
			celWebUtils = WebUtils.getInstance();
		}
		return celWebUtils;
	}

	/**
	 * Replaces the web utils, so getWebUtils returns this instance instead of fetching one.
	 */
	public void setWebUtils_inject(IWebUtils testWebUtils) {
		celWebUtils = testWebUtils;
	}

}
