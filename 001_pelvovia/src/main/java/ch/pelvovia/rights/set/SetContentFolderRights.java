/*
 * Sets global rights for one group on a content folder's WebPreferences document, fetched through
 * the shared document aggregator. Authors on this folder get either view,comment,edit or an empty
 * level list. run derives the folder name from the document, while runSetStructDocRights derives
 * it from a struct document's space.
 */
package ch.pelvovia.rights.set;

import ch.pelvovia.util.XWikiDocMutationAggregator;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.List;

public class SetContentFolderRights extends AbstractSetCommand implements
		ISetStructDocRights {

	public SetContentFolderRights(XWikiDocMutationAggregator docAggregator) {
		super(docAggregator);
	}

	@Override
	public void run(BaseObject manRightObj, XWikiDocument contentFolderDoc,
			XWikiContext context)
			throws XWikiException {
		setAuthorFolderRights(manRightObj, getAuthFoldName(contentFolderDoc),
				context);
	}

	void setAuthorFolderRights(BaseObject manRightObj, String authorFolderPrefDocFN, XWikiContext context)
			throws XWikiException {
		if (manRightObj != null) {
			XWikiDocument folder =
					getDocAggregator().getDocument(authorFolderPrefDocFN,
							context);
			removeObject(folder, manRightObj
					.getStringValue("groups"),
					"XWiki.XWikiGlobalRights");
			List<String> levels = manRightObj
					.getListValue("levels");
			String groups = manRightObj
					.getStringValue("groups");
			BaseObject obj = folder.newObject(
					"XWiki.XWikiGlobalRights",
					context);
			// Only edit and admin grant anything here; levels [man_rights_view] leave the new
			// object untouched by these two, and the check below then writes empty levels.
			setEdit(levels, groups, obj);
			setAdmin(levels, groups, obj);
			if (levels.contains("man_rights_none") ||
					(levels.contains("man_rights_view")) ||
					(levels.contains("man_rights_comment"))) {
				setObjToNoAccess(groups, obj);
			}
			// The identity hash shows which in-memory document instance the aggregator handed out.
			mLogger.trace("SetContentFolderRights for [" +
					folder.getFullName() +
					", " + System.identityHashCode(folder) +
					"] for group [" + groups +
					"].");
		}
	}

	@Override
	public void runSetStructDocRights(BaseObject manRightObj, String structDocSpaceName,
			XWikiContext context)
			throws XWikiException {
		setAuthorFolderRights(manRightObj, structDocSpaceName + ".WebPreferences",
				context);
	}
}
