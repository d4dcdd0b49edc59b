// Stand-in for XWiki 2.x: a user and the groups it is in.
package com.xpn.xwiki.user.api;

import java.util.Vector;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

/**
 * A user, named by its document.
 */
public class XWikiUser
{
    private final String user;

    public XWikiUser(String user)
    {
        this.user = user;
    }

    public String getUser()
    {
        return user;
    }

    /**
     * @return true when the group document holds an XWiki.XWikiGroups object naming the user
     */
    public boolean isUserInGroup(String groupName, XWikiContext context) throws XWikiException
    {
        XWikiDocument group = context.getWiki().getDocument(groupName, context);
        Vector<BaseObject> members = group.getObjects("XWiki.XWikiGroups");
        if (members != null) {
            for (BaseObject member : members) {
                if (user.equals(member.getStringValue("member"))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString()
    {
        return user;
    }
}
