// Stand-in for XWiki 2.x: the authentication service, checking a user's password field.
package com.xpn.xwiki.user.api;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.objects.BaseObject;

/**
 * Checks a login name and password against the user's XWiki.XWikiUsers object.
 */
public class XWikiAuthService
{
    /**
     * @return the user when the password matches, else null
     */
    public XWikiUser checkAuth(String username, String password, String rememberme,
        XWikiContext context) throws XWikiException
    {
        String userDoc = context.getWiki().convertUsername(username, context);
        BaseObject userObj = context.getWiki().getDocument(userDoc, context).getObject(
            "XWiki.XWikiUsers");
        if ((userObj != null) && (password != null)
            && password.equals(userObj.getStringValue("password"))) {
            return new XWikiUser(userDoc);
        }
        return null;
    }
}
