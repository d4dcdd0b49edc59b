/*
 * Holds the authoring document and lazily loads the publication page and its translation for a
 * publication run. The constructor fetches the authoring main document at once.
 * setPublicationDocFullName must be called before either publication getter, or they throw
 * IllegalStateException. On first load the main getter copies the language, dates, creator and
 * author from the authoring documents; the translation getter does the same for a
 * language-specific copy, or reuses the main page when the authoring translation has no language.
 * saveDocuments writes whatever was loaded.
 */
package ch.pelvovia.publishing.cmd;

import ch.pelvovia.doc.IDocument;

import com.celements.web.plugin.CelementsWebPlugin;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The container class for all XWikiDocuments used for publication.
 * 
 */
public class PublicationDocument {

	private static Log mLogger = LogFactory.getFactory().getInstance(
			PublicationDocument.class);

	private IDocument authDoc;

	private XWikiDocument pubXdoc;

	private XWikiDocument mainAuthXDoc;

	/**
	 * This is the same object as pubXdoc when the authoring document is the default-language one.
	 */
	private XWikiDocument pubXtdoc;

	private String pubDocFullName;

	public PublicationDocument(IDocument manDoc, XWikiContext context)
			throws XWikiException {
		this.authDoc = manDoc;
		mainAuthXDoc = getAuthDocument().getMainXWikiDocument(context);
	}

	public IDocument getAuthDocument() {
		if (authDoc == null) {
			throw new IllegalStateException("authDoc not initialized!");
		}
		return authDoc;
	}

	public XWikiDocument getMainAuthXDocument() {
		if (mainAuthXDoc == null) {
			throw new IllegalStateException("mainAuthXDoc not initialized!");
		}
		return mainAuthXDoc;
	}

	public XWikiDocument getPublicationMainDocument(XWikiContext context)
			throws XWikiException {
		// Defaults are copied only on the first load; later calls return the cached instance,
		// including any changes callers made to it.
		if (this.pubXdoc == null) {
			this.pubXdoc = context.getWiki().getDocument(
					getPublicationDocFullName(), context);
			// set some default information
			pubXdoc
					.setDefaultLanguage(getTransAuthXDocument()
							.getDefaultLanguage());
			// The main page is the default-language page, so its language is empty, while its
			// default language is taken from the authoring translation.
			pubXdoc.setLanguage("");
			pubXdoc.setCreationDate(getMainAuthXDocument().getCreationDate());
			pubXdoc.setContentUpdateDate(getMainAuthXDocument()
					.getContentUpdateDate());
			pubXdoc.setDate(getMainAuthXDocument().getDate());
			pubXdoc.setCreator(getMainAuthXDocument().getCreator());
			pubXdoc.setAuthor(getMainAuthXDocument().getAuthor());
		}
		return this.pubXdoc;
	}

	private String getPublicationDocFullName() {
		if (pubDocFullName == null) {
			throw new IllegalStateException("pubDocFullName not initialized!");
		}
		return pubDocFullName;
	}

	public XWikiDocument getTransAuthXDocument() {
		return getAuthDocument().getXWikiDocument();
	}

	public XWikiDocument getPublicationTranslatedDocument(XWikiContext context)
			throws XWikiException {
		if (pubXtdoc == null) {
			// An empty language marks the authoring default-language document, which needs no
			// separate translation.
			if (!("".equals(getTransAuthXDocument().getLanguage()))) {
				CelementsWebPlugin celWebPlugin = (CelementsWebPlugin) context
						.getWiki().getPlugin("celementsweb", context);
				// Makes sure the translation exists through the plugin; the return value only
				// drives the debug message.
				boolean newtranslation = celWebPlugin.addTranslation(
						getPublicationDocFullName(), getTransAuthXDocument()
								.getLanguage(), context);
				if (newtranslation) {
					mLogger
							.debug("getPublicationTranslatedDocument: Translation for language ["
									+ getTransAuthXDocument().getLanguage()
									+ "] was created updating cached xwikidoc.");
				}
				pubXtdoc = getPublicationMainDocument(context)
						.getTranslatedDocument(
								getTransAuthXDocument().getLanguage(), context);
				pubXtdoc.setLanguage(getTransAuthXDocument().getLanguage());
				mLogger
						.debug("getPublicationTranslatedDocument: got TranslatedDocument isNew ["
								+ pubXtdoc.isNew()
								+ "] for language["
								+ getTransAuthXDocument().getLanguage()
								+ "] and doc language is ["
								+ pubXtdoc.getLanguage()
								+ "] with content ["
								+ pubXtdoc.getContent() + "].");
				pubXtdoc.setTranslation(1);
				pubXtdoc.setCreationDate(getTransAuthXDocument()
						.getCreationDate());
				pubXtdoc.setContentUpdateDate(getTransAuthXDocument()
						.getContentUpdateDate());
				pubXtdoc.setDate(getTransAuthXDocument().getDate());
				pubXtdoc.setCreator(getTransAuthXDocument().getCreator());
				pubXtdoc.setAuthor(getTransAuthXDocument().getAuthor());
			} else {
				pubXtdoc = getPublicationMainDocument(context);
			}
		}
		return this.pubXtdoc;
	}

	/**
	 *  save the publication document and its translation
	 *
	 * 	 @param context
	 * 	 @throws XWikiException
	 */
	public void saveDocuments(XWikiContext context) throws XWikiException {
		if (pubXdoc != null) {
			context.getWiki().saveDocument(this.pubXdoc, getComment(), false,
					context);
		}
		// For the default language pubXtdoc is the same object as pubXdoc, so this check keeps it
		// from being saved twice.
		if (!("".equals(getTransAuthXDocument().getLanguage()))
				&& pubXtdoc != null) {
			context.getWiki().saveDocument(this.pubXtdoc, getComment(), false,
					context);
		}
	}

	/**
	 * For example, document language en gives "publishing en document".
	 */
	private String getComment() {
		return "publishing " + this.getAuthDocument().getDocLanguage()
				+ " document";
	}

	public void setPublicationDocFullName(String pubDocFullName) {
		this.pubDocFullName = pubDocFullName;
	}

}
