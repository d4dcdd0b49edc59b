/*
 * Prepares a document to start a new version. When the document's language differs from the wiki
 * document's default language, it first adds a translation and initializes its metadata object. It
 * then resets the status to Stati.Initial, rewrites the content so that includes point to their
 * latest revisions, and saves the result. The info object used for that rewrite is fetched lazily
 * from the context, unless one was set earlier through the inject setter. Wiki exceptions are
 * logged and not rethrown, so callers never see a failure.
 */
package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.Document;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.infoobject.IInfoObject;
import ch.pelvovia.infoobject.InfoObject;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InitializeNewVersionCommand implements IChangeCommand {
	private static Log mLogger = LogFactory.getFactory().getInstance(InitializeNewVersionCommand.class);

	private IInfoObject infoObject;

	public InitializeNewVersionCommand() {
	}
	
	@Override
	public void run(IDocument startAtDoc, XWikiContext context) {
		// Only Document instances are handled; any other IDocument is logged as a warning and left
		// unchanged.
		if (startAtDoc instanceof Document) {
			Document oneCdoc = (Document) startAtDoc;
			mLogger.info("initNewVersion: for " + oneCdoc.getFullName() + ", " + oneCdoc.getDocLanguage()
					+ " isNew [" + oneCdoc.isNew() + "] defLang [" + oneCdoc.getXWikiDocument().getDefaultLanguage()
					+ "] ; lang [" + oneCdoc.getXWikiDocument().getLanguage() + "].");
			// Starts as the wrapped wiki document and is replaced by the translation when one is
			// added, so the unfreeze step edits and saves the language-specific document.
			XWikiDocument newVersionDoc = oneCdoc.getXWikiDocument();
			try {
				// For example, a document language "de" with default language "en" adds a
				// translation, while equal languages keep the default document.
				if (!oneCdoc.getDocLanguage().equals(oneCdoc.getXWikiDocument().getDefaultLanguage())) {
					newVersionDoc = oneCdoc.addTranslation(context);
					oneCdoc.initMetaDataObject(context);
				}
				mLogger.debug("initNewVersion: initalizing Status for " + oneCdoc.getFullName() + ", "
						+ oneCdoc.getDocLanguage() + " isNew [" + oneCdoc.isNew() + "] defLang ["
						+ oneCdoc.getXWikiDocument().getDefaultLanguage() + "] ; lang ["
						+ oneCdoc.getXWikiDocument().getLanguage() + "].");
				oneCdoc.changeStatus("Stati.Initial", "", context.getUser(), context);
				unfreezingIOandVars(newVersionDoc, context);
			} catch (XWikiException exp) {
				mLogger.error("Failed to add translation or set stati to Stati.Initial and unfreezing IO and vars.", exp);				
			}			
		} else {
			mLogger.warn("cannot handle documents of class type [" + startAtDoc.getClass() + "].");
		}
	}
	
	/**
	 * Replaces the whole content with the info object's rewrite and saves it as a minor edit with
	 * a fixed comment.
	 */
	void unfreezingIOandVars(XWikiDocument newVersionDoc, XWikiContext context) throws XWikiException {
		newVersionDoc.setContent(getInfoObject(context).setIncludesToLatestRevisions(newVersionDoc.getContent()));
		context.getWiki().saveDocument(newVersionDoc, "unfreezing IO and Vars", true, context);
	}

	IInfoObject getInfoObject(XWikiContext context) {
		if (infoObject == null) {
			infoObject = InfoObject.getInstance(context);
		}
		return infoObject;
	}
	
	/**
	 * Must be called before run so that getInfoObject returns this object instead of calling
	 * InfoObject.getInstance.
	 */
	void setInfoObject_inject(IInfoObject infoObjectMock) {
		infoObject = infoObjectMock;
	}
}
