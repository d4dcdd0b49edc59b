// Stand-in for Celements: the navigation of the context document's menu.
package com.celements.web.navigation;

import java.util.Vector;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.objects.BaseObject;

/**
 * A navigation over the menu space of the context document.
 */
public class NavigationApi
{
    private final XWikiContext context;

    private NavigationApi(XWikiContext context)
    {
        this.context = context;
    }

    public static NavigationApi createNavigation(XWikiContext context)
    {
        return new NavigationApi(context);
    }

    /**
     * @return the space of the context document, whose menu items the navigation shows
     */
    public String getMenuSpace()
    {
        return (context.getDoc() == null) ? "" : context.getDoc().getSpace();
    }

    /**
     * @return the menu_name of the document's Celements2.MenuName object in that language, or ""
     */
    public String getMultilingualMenuNameOnly(String fullName, String language)
    {
        try {
            Vector<BaseObject> names = context.getWiki().getDocument(fullName, context).getObjects(
                "Celements2.MenuName");
            if (names != null) {
                for (BaseObject name : names) {
                    if (name.getStringValue("lang").equals(language)) {
                        return name.getStringValue("menu_name");
                    }
                }
            }
        } catch (XWikiException exp) {
            // no menu name
        }
        return "";
    }
}
