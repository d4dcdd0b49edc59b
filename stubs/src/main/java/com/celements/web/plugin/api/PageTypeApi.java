// Stand-in for Celements: the script face of a document's page type.
package com.celements.web.plugin.api;

import com.celements.web.plugin.PageType;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * The page type of one document.
 */
public class PageTypeApi
{
    private final String fullName;

    private final XWikiContext context;

    public PageTypeApi(String fullName, XWikiContext context)
    {
        this.fullName = fullName;
        this.context = context;
    }

    public String getPageType() throws XWikiException
    {
        return PageType.getInstance().getPageType(context.getWiki().getDocument(fullName, context),
            context);
    }

    public String getCategoryString() throws XWikiException
    {
        return PageType.getInstance().getCategoryString(context.getWiki().getDocument(fullName,
            context), context);
    }
}
