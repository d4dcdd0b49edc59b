// Stand-in for Celements: the web helpers the project calls.
package com.celements.web.utils;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.celements.web.plugin.api.PageTypeApi;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.web.XWikiMessageTool;

/**
 * Menu, parents, users, admin language and form helpers.
 */
public interface IWebUtils
{
    void flushMenuItemCache(XWikiContext context);

    String getAdminLanguage(String userFullName, XWikiContext context);

    XWikiMessageTool getAdminMessageTool(XWikiContext context);

    List<String> getDocumentParentsList(String fullName, boolean includeDoc,
        XWikiContext context);

    String getMajorVersion(XWikiDocument doc);

    PageTypeApi getPageTypeApi(String fullName, XWikiContext context) throws XWikiException;

    List<BaseObject> getSubMenuItemsForParent_internal(String parent, String menuSpace,
        String menuPart, XWikiContext context);

    String getUserNameForDocName(String authorDocName, XWikiContext context)
        throws XWikiException;

    boolean isAdminUser(XWikiContext context);

    Set<XWikiDocument> updateDocFromMap(String fullname, Map<String, String[]> map,
        XWikiContext context) throws XWikiException;
}
