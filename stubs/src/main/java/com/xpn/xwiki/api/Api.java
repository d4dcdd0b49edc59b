// Stand-in for XWiki 2.x: the base of the script APIs, holding the context.
package com.xpn.xwiki.api;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * Base of the objects that scripts get, with the rights checks they offer.
 */
public class Api
{
    protected XWikiContext context;

    public Api(XWikiContext context)
    {
        this.context = context;
    }

    public XWikiContext getXWikiContext()
    {
        return context;
    }

    /**
     * @return true when the context user has admin rights on the context document
     */
    public boolean hasAdminRights()
    {
        return hasLevel("admin");
    }

    /**
     * @return true when the context user has programming rights
     */
    public boolean hasProgrammingRights()
    {
        return hasLevel("programming");
    }

    private boolean hasLevel(String level)
    {
        String docName = (context.getDoc() == null) ? "XWiki.XWikiPreferences"
            : context.getDoc().getFullName();
        try {
            return context.getWiki().getRightService().hasAccessLevel(level, context.getUser(),
                docName, context);
        } catch (XWikiException exp) {
            return false;
        }
    }
}
