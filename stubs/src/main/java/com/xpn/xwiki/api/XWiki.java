// Stand-in for XWiki 2.x: the script wrapper of the wiki ($xwiki).
package com.xpn.xwiki.api;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * The wiki as scripts see it; $xwiki.name gives the API of the plugin of that name.
 */
public class XWiki extends Api
{
    private final com.xpn.xwiki.XWiki xwiki;

    public XWiki(com.xpn.xwiki.XWiki xwiki, XWikiContext context)
    {
        super(context);
        this.xwiki = xwiki;
    }

    /**
     * @return the script API of the plugin of that name, or null
     */
    public Api get(String name)
    {
        return xwiki.getPluginApi(name, context);
    }

    /**
     * @return the script wrapper of the document
     */
    public Document getDocument(String fullName) throws XWikiException
    {
        return new Document(xwiki.getDocument(fullName, context), context);
    }
}
