/*
 * Maps the level names of one pelvovia rights object onto the allow, levels and groups fields of
 * an XWiki rights object, and gives subclasses shared helpers for clearing a group's old entries
 * and for building WebPreferences names. Each subclass's run reads the group and level list from
 * the source object, removes that group's earlier entries from a target document, creates one new
 * rights object there and passes it through the set helpers.
 */
package ch.pelvovia.rights.set;

import ch.pelvovia.util.XWikiDocMutationAggregator;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for commands that turn one pelvovia rights object into XWiki rights objects. The set
 * helpers all write to the same object, so a later helper overwrites an earlier one, and callers
 * rely on calling them in ascending order.
 */
public abstract class AbstractSetCommand {
	protected static Log mLogger = LogFactory.getFactory().getInstance(
			AbstractSetCommand.class);

	private XWikiDocMutationAggregator	docAggregator;

	public AbstractSetCommand(XWikiDocMutationAggregator docAggregator) {
		this.docAggregator = docAggregator;
	}

	abstract public void run(BaseObject manRightObj, XWikiDocument doc,
			XWikiContext context)
			throws XWikiException;

	/**
	 * Matches view, comment or edit, so any of these grants at least view; for levels
	 * [man_rights_comment] it writes view, and setComment then widens that.
	 */
	void setView(List<String> levels, String groups, BaseObject obj) {
		if (levels.contains("man_rights_view") ||
				(levels.contains("man_rights_comment")) ||
				(levels.contains("man_rights_edit"))) {
			obj.setIntValue("allow", 1);
			obj.setStringValue("levels", "view");
			obj.setStringValue("groups", groups);
		}
	}

	void setComment(List<String> levels, String groups, BaseObject obj) {
		if (levels.contains("man_rights_comment") ||
				(levels.contains("man_rights_edit"))) {
			obj.setIntValue("allow", 1);
			obj.setStringValue("levels", "view,comment");
			obj.setStringValue("groups", groups);
		}
	}

	void setEdit(List<String> levels, String groups, BaseObject obj) {
		if (levels.contains("man_rights_edit") ||
				(levels.contains("man_rights_admin"))) {
			obj.setIntValue("allow", 1);
			obj.setStringValue("levels", "view,comment,edit");
			obj.setStringValue("groups", groups);
		}
	}

	/**
	 * Admin adds no level of its own: it writes the same view,comment,edit string that setEdit
	 * does.
	 */
	void setAdmin(List<String> levels, String groups, BaseObject obj) {
		if (levels.contains("man_rights_admin")) {
			setEdit(levels, groups, obj);
		}
	}

	/**
	 * Overwrites any levels written before, so it must run after the other helpers to take effect.
	 */
	void setObjToNoAccess(String groups, BaseObject obj) {
		obj.setIntValue("allow", 1);
		obj.setStringValue("levels", "");
		obj.setStringValue("groups", groups);
	}

	/**
	 * Loops until getObject finds no match, so every object of the class whose groups field equals
	 * the group is removed, not only the first.
	 */
	void removeObject(XWikiDocument doc, String group, String rightClass) {
		BaseObject obj = doc.getObject(rightClass, "groups", group, false);
		while (obj != null) {
			doc.removeObject(obj);
			obj = doc.getObject(rightClass, "groups", group, false);
		}
	}

	/**
	 * For a document named Team this gives Team-p.WebPreferences; the two methods below give
	 * Team-i.WebPreferences and Team.WebPreferences.
	 */
	String getExtPubDocName(XWikiDocument doc) {
		return doc.getName() + "-p.WebPreferences";
	}

	String getIntPubDocName(XWikiDocument doc) {
		return doc.getName() + "-i.WebPreferences";
	}

	String getAuthFoldName(XWikiDocument doc) {
		return doc.getName() + ".WebPreferences";
	}

	public XWikiDocMutationAggregator getDocAggregator() {
		return docAggregator;
	}

	public String getStructDocAuthorPrefFN(String structDocSpaceName) {
		return structDocSpaceName + ".WebPreferences";
	}
}
