// Stand-in for XWiki 2.x: the rights service, answering from rights objects.
package com.xpn.xwiki.user.api;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

/**
 * Answers whether a user has a right on a document: admins always; otherwise the
 * XWiki.XWikiRights objects of the document, then the XWiki.XWikiGlobalRights objects of its
 * space's WebPreferences decide; with no rights object at all, the right is granted, save admin
 * and programming. A group named without a space is in the XWiki space.
 */
public class XWikiRightService
{
    /**
     * @return true when the user has that right on that document
     */
    public boolean hasAccessLevel(String right, String username, String docname,
        XWikiContext context) throws XWikiException
    {
        XWikiUser user = new XWikiUser(username);
        if (user.isUserInGroup("XWiki.XWikiAdminGroup", context)) {
            return true;
        }
        XWikiDocument doc = context.getWiki().getDocument(docname, context);
        Boolean docRight = decide(doc.getObjects("XWiki.XWikiRights"), right, user, context);
        if (docRight != null) {
            return docRight;
        }
        XWikiDocument prefs = context.getWiki().getDocument(doc.getSpace() + ".WebPreferences",
            context);
        Boolean spaceRight = decide(prefs.getObjects("XWiki.XWikiGlobalRights"), right, user,
            context);
        return (spaceRight == null) ? !("admin".equals(right) || "programming".equals(right))
            : spaceRight;
    }

    /**
     * @return null when no object names the right, false when one denies it or the user is not
     *         among those it allows, true when one allows it to the user
     */
    private Boolean decide(Vector<BaseObject> rights, String right, XWikiUser user,
        XWikiContext context) throws XWikiException
    {
        if (rights == null) {
            return null;
        }
        Boolean result = null;
        for (BaseObject obj : rights) {
            if (!values(obj, "levels").contains(right)) {
                continue;
            }
            boolean concerns = values(obj, "users").contains(user.getUser());
            for (String group : values(obj, "groups")) {
                concerns = concerns || user.isUserInGroup(group.contains(".") ? group
                    : "XWiki." + group, context);
            }
            if (obj.getIntValue("allow", 1) == 0) {
                if (concerns) {
                    return false;
                }
            } else if (concerns) {
                result = true;
            } else if (result == null) {
                result = false;
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private List<String> values(BaseObject obj, String field)
    {
        Object value = obj.getValue(field);
        if (value instanceof List) {
            return (List<String>) value;
        }
        String text = obj.getStringValue(field);
        return "".equals(text) ? Arrays.<String>asList() : Arrays.asList(text.split("[,|]"));
    }
}
