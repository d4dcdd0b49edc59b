/*
 * Grants one group global rights on external-publication preference documents, using all four
 * level helpers so that view, comment and edit map one to one. For a plain document the target is
 * its -p WebPreferences name. For a struct document, NamingCommand derives two targets from the
 * space's WebPreferences name, and both get the same rights.
 */
package ch.pelvovia.rights.set;

import ch.pelvovia.doc.cmd.NamingCommand;
import ch.pelvovia.util.XWikiDocMutationAggregator;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.List;

public class SetExternalPublicationRights extends AbstractSetCommand implements
		ISetStructDocRights {

	public SetExternalPublicationRights(
			XWikiDocMutationAggregator docAggregator) {
		super(docAggregator);
	}

	@Override
	public void run(BaseObject manRightObj, XWikiDocument doc,
			XWikiContext context)
			throws XWikiException {
		setExternPublicationRights(manRightObj, context, getExtPubDocName(doc));
	}

	void setExternPublicationRights(BaseObject manRightObj,
			XWikiContext context, String extPubPrefDocFN)
			throws XWikiException {
		if (manRightObj != null) {
			XWikiDocument pFolder =
					getDocAggregator().getDocument(extPubPrefDocFN, context);
			removeObject(pFolder, manRightObj
					.getStringValue("groups"),
					"XWiki.XWikiGlobalRights");
			List<String> levels = manRightObj
					.getListValue("levels");
			String groups = manRightObj
					.getStringValue("groups");
			BaseObject obj = pFolder.newObject(
					"XWiki.XWikiGlobalRights",
					context);
			setView(levels, groups, obj);
			setComment(levels, groups, obj);
			setEdit(levels, groups, obj);
			setAdmin(levels, groups, obj);
			// Checked last so that none overrides any level set above.
			if (levels.contains("man_rights_none")) {
				setObjToNoAccess(groups, obj);
			}
		}
	}

	@Override
	public void runSetStructDocRights(BaseObject manRightObj, String structDocSpaceName,
			XWikiContext context)
			throws XWikiException {
		NamingCommand nameCmd = new NamingCommand();
		try {
			nameCmd.setDocumentName(getStructDocAuthorPrefFN(structDocSpaceName));
			setExternPublicationRights(manRightObj, context,
					nameCmd
							.getPublishedDocFullName());
			setExternPublicationRights(manRightObj, context,
					nameCmd
							.getPublishedRecursiveDocFullName());
		} catch (com.sun.star.lang.IllegalArgumentException exp) {
			mLogger.error("Failed to get struct folder names for [" +
					structDocSpaceName +
					"].", exp);
		}

	}
}
