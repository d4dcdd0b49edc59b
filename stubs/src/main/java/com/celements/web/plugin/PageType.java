// Stand-in for Celements: page types, read from Celements2.PageType objects and PageTypes documents.
package com.celements.web.plugin;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

/**
 * A document's page type is the page_type of its Celements2.PageType object; the type's definition
 * is the document PageTypes.&lt;type&gt; with a Celements2.PageTypeProperties object.
 */
public class PageType
{
    private static PageType instance;

    public static PageType getInstance()
    {
        if (instance == null) {
            instance = new PageType();
        }
        return instance;
    }

    /**
     * @return the document's page type, "RichText" when it names none
     */
    public String getPageType(XWikiDocument doc, XWikiContext context)
    {
        BaseObject obj = doc.getObject("Celements2.PageType");
        if ((obj == null) || "".equals(obj.getStringValue("page_type"))) {
            return "RichText";
        }
        return obj.getStringValue("page_type");
    }

    /**
     * @return the definition document of the page type
     */
    public XWikiDocument getTemplateDocument(XWikiDocument doc, XWikiContext context)
        throws XWikiException
    {
        return context.getWiki().getDocument("PageTypes." + getPageType(doc, context), context);
    }

    /**
     * @return the Celements2.PageTypeProperties object of the page type, or null
     */
    public BaseObject getPageTypeProperties(XWikiDocument doc, XWikiContext context)
        throws XWikiException
    {
        return getTemplateDocument(doc, context).getObject("Celements2.PageTypeProperties");
    }

    /**
     * @return the category of the page type, or ""
     */
    public String getCategoryString(XWikiDocument doc, XWikiContext context)
        throws XWikiException
    {
        BaseObject props = getPageTypeProperties(doc, context);
        return (props == null) ? "" : props.getStringValue("category");
    }
}
