/*
 * Writes page-level XWiki.XWikiRights for one group directly on the given document, running all
 * four level helpers and then the none check last, so that none overrides any granted level.
 */
package ch.pelvovia.rights.set;

import ch.pelvovia.util.XWikiDocMutationAggregator;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.List;

public class SetContentDocumentRights extends AbstractSetCommand {

	public SetContentDocumentRights(
			XWikiDocMutationAggregator docAggregator) {
		super(docAggregator);
	}

	@Override
	public void run(BaseObject manRightObj, XWikiDocument doc,
			XWikiContext context)
			throws XWikiException {
		if (manRightObj != null) {
			// Removes the group's old rights objects first, so a rerun replaces the entry instead
			// of adding another.
			removeObject(doc, manRightObj
					.getStringValue("groups"),
					"XWiki.XWikiRights");
			List<String> levels = manRightObj
					.getListValue("levels");
			String groups = manRightObj
					.getStringValue("groups");
			BaseObject obj = doc.newObject(
					"XWiki.XWikiRights",
					context);
			setView(levels, groups, obj);
			setComment(levels, groups, obj);
			setEdit(levels, groups, obj);
			setAdmin(levels, groups, obj);
			if (levels.contains("man_rights_none")) {
				setObjToNoAccess(groups, obj);
			}
		}
	}

}
