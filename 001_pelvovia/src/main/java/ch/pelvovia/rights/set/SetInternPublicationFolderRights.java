/*
 * Grants one group global rights on internal-publication preference documents, where only edit or
 * admin grant levels, and view, comment or none leave the group with an empty level list. run
 * targets a document's -i WebPreferences name. runSetStructDocRights asks NamingCommand for the
 * intern published and intern published recursive names built from the struct space's
 * WebPreferences and applies the same rights to both.
 */
package ch.pelvovia.rights.set;

import ch.pelvovia.doc.cmd.NamingCommand;
import ch.pelvovia.util.XWikiDocMutationAggregator;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.List;

public class SetInternPublicationFolderRights extends AbstractSetCommand
		implements
		ISetStructDocRights {

	public SetInternPublicationFolderRights(
			XWikiDocMutationAggregator docAggregator) {
		super(docAggregator);
	}

	@Override
	public void run(BaseObject manRightObj, XWikiDocument doc,
			XWikiContext context)
			throws XWikiException {
		setIntPubRights(manRightObj, context, getIntPubDocName(doc));
	}

	void setIntPubRights(BaseObject manRightObj,
			XWikiContext context, String intPubPrefDocFN) throws XWikiException {
		if (manRightObj != null) {
			XWikiDocument iFolder =
					getDocAggregator().getDocument(intPubPrefDocFN, context);
			removeObject(iFolder, manRightObj
					.getStringValue("groups"),
					"XWiki.XWikiGlobalRights");
			List<String> levels = manRightObj
					.getListValue("levels");
			String groups = manRightObj
					.getStringValue("groups");
			BaseObject obj = iFolder.newObject(
					"XWiki.XWikiGlobalRights",
					context);
			// Example: [man_rights_comment] skips both helpers, then matches the check below, so
			// the object gets allow 1 and empty levels.
			setEdit(levels, groups, obj);
			setAdmin(levels, groups, obj);
			if (levels.contains("man_rights_none") ||
					(levels.contains("man_rights_view")) ||
					(levels.contains("man_rights_comment"))) {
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
			setIntPubRights(manRightObj, context,
					nameCmd.getInternPublishedDocFullName());
			setIntPubRights(manRightObj, context,
					nameCmd.getInternPublishedRecursiveDocFullName());
		} catch (com.sun.star.lang.IllegalArgumentException exp) {
			mLogger.error("Failed to get struct folder names for [" +
					structDocSpaceName +
					"].", exp);
		}

	}
}
