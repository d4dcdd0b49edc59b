// Stand-in for Celements: the web helpers over the stand-in wiki.
package com.celements.web.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.celements.web.plugin.api.PageTypeApi;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.objects.classes.DateClass;
import com.xpn.xwiki.objects.classes.PropertyClass;
import com.xpn.xwiki.web.XWikiMessageTool;

/**
 * Menu, parents, users, admin language and form helpers.
 */
public class WebUtils implements IWebUtils
{
    private static Log mLogger = LogFactory.getFactory().getInstance(WebUtils.class);

    private static final Pattern OBJECT_FIELD = Pattern.compile("(.+\\..+)_(\\d+)_(.+)");

    private static WebUtils instance;

    public static IWebUtils getInstance()
    {
        if (instance == null) {
            instance = new WebUtils();
        }
        return instance;
    }

    /**
     * The menu items are read anew on each call, so there is no cache to flush.
     */
    @Override
    public void flushMenuItemCache(XWikiContext context)
    {
        mLogger.debug("flushMenuItemCache");
    }

    /**
     * @return the admin_language of the user, else the wiki's default language
     */
    @Override
    public String getAdminLanguage(String userFullName, XWikiContext context)
    {
        try {
            BaseObject userObj = context.getWiki().getDocument(userFullName, context).getObject(
                "XWiki.XWikiUsers");
            if ((userObj != null) && !"".equals(userObj.getStringValue("admin_language"))) {
                return userObj.getStringValue("admin_language");
            }
        } catch (XWikiException exp) {
            mLogger.error("Cannot read user " + userFullName, exp);
        }
        return context.getWiki().getDefaultLanguage(context);
    }

    /**
     * @return the message tool of the context user's admin language
     */
    @Override
    public XWikiMessageTool getAdminMessageTool(XWikiContext context)
    {
        return context.getWiki().getMessageTool(getAdminLanguage(context.getUser(), context),
            context);
    }

    /**
     * @return the document (when includeDoc is set), then its parent, up to the top
     */
    @Override
    public List<String> getDocumentParentsList(String fullName, boolean includeDoc,
        XWikiContext context)
    {
        List<String> parents = new ArrayList<String>();
        String current = fullName;
        if (includeDoc) {
            parents.add(fullName);
        }
        try {
            while (true) {
                String parent = context.getWiki().getDocument(current, context).getParent();
                if ((parent == null) || "".equals(parent) || parents.contains(parent)
                    || !context.getWiki().exists(parent, context)) {
                    break;
                }
                parents.add(parent);
                current = parent;
            }
        } catch (XWikiException exp) {
            mLogger.error("Cannot read the parents of " + fullName, exp);
        }
        return parents;
    }

    /**
     * @return the major part of the document's version
     */
    @Override
    public String getMajorVersion(XWikiDocument doc)
    {
        String version = doc.getVersion();
        return version.substring(0, version.indexOf('.'));
    }

    @Override
    public PageTypeApi getPageTypeApi(String fullName, XWikiContext context)
    {
        return new PageTypeApi(fullName, context);
    }

    /**
     * @return the Celements2.MenuItem objects of the documents whose parent is the given one, in
     *         the given space, sorted by menu_position
     */
    @Override
    public List<BaseObject> getSubMenuItemsForParent_internal(String parent, String menuSpace,
        String menuPart, XWikiContext context)
    {
        List<BaseObject> items = new ArrayList<BaseObject>();
        List<Object> params = new ArrayList<Object>();
        params.add(parent);
        String hql = "select distinct doc.fullName from XWikiDocument as doc, BaseObject as obj"
            + " where doc.fullName=obj.name and obj.className='Celements2.MenuItem'"
            + " and doc.translation=0 and doc.parent=?";
        if ((menuSpace != null) && !"".equals(menuSpace)) {
            hql += " and doc.space=?";
            params.add(menuSpace);
        }
        try {
            List<String> names = context.getWiki().getHibernateStore().search(hql, 0, 0, params,
                context);
            for (String name : names) {
                items.add(context.getWiki().getDocument(name, context).getObject(
                    "Celements2.MenuItem"));
            }
        } catch (XWikiException exp) {
            mLogger.error("Cannot read the menu items below " + parent, exp);
        }
        Collections.sort(items, new Comparator<BaseObject>() {
            public int compare(BaseObject item1, BaseObject item2)
            {
                return Integer.compare(item1.getIntValue("menu_position"),
                    item2.getIntValue("menu_position"));
            }
        });
        return items;
    }

    @Override
    public String getUserNameForDocName(String authorDocName, XWikiContext context)
    {
        return context.getWiki().getUserName(authorDocName, null, false, context);
    }

    /**
     * @return true when the context user is in XWiki.XWikiAdminGroup
     */
    @Override
    public boolean isAdminUser(XWikiContext context)
    {
        try {
            return context.getXWikiUser().isUserInGroup("XWiki.XWikiAdminGroup", context);
        } catch (XWikiException exp) {
            return false;
        }
    }

    /**
     * Sets, for each parameter named &lt;Class.Name&gt;_&lt;number&gt;_&lt;field&gt;, that field of
     * that object of the document, and saves the document when a value changed.
     *
     * @return the documents that were changed
     */
    @Override
    public Set<XWikiDocument> updateDocFromMap(String fullname, Map<String, String[]> map,
        XWikiContext context) throws XWikiException
    {
        Set<XWikiDocument> changed = new HashSet<XWikiDocument>();
        XWikiDocument doc = context.getWiki().getDocument(fullname, context);
        for (Map.Entry<String, String[]> param : map.entrySet()) {
            Matcher field = OBJECT_FIELD.matcher(param.getKey());
            if (!field.matches() || (doc.getObjects(field.group(1)) == null)) {
                continue;
            }
            for (BaseObject obj : doc.getObjects(field.group(1))) {
                String value = param.getValue()[0];
                if ((obj.getNumber() == Integer.parseInt(field.group(2)))
                    && !value.equals(obj.getStringValue(field.group(3)))) {
                    setValue(obj, field.group(3), value, context);
                    changed.add(doc);
                }
            }
        }
        for (XWikiDocument changedDoc : changed) {
            context.getWiki().saveDocument(changedDoc, "updated from form", false, context);
        }
        return changed;
    }

    /**
     * Stores the posted value as the object's class field converts it: dates in the field's
     * format, numbers and booleans as numbers; without a field definition, by the old value.
     */
    private void setValue(BaseObject obj, String field, String value, XWikiContext context)
        throws XWikiException
    {
        Object fieldClass = context.getWiki().getDocument(obj.getClassName(), context)
            .getxWikiClass().get(field);
        String type = (fieldClass == null) ? "" : ((PropertyClass) fieldClass).getType();
        Object old = obj.getValue(field);
        if (fieldClass instanceof DateClass) {
            try {
                obj.setDateValue(field, "".equals(value) ? null : new SimpleDateFormat(
                    ((DateClass) fieldClass).getDateFormat()).parse(value));
            } catch (ParseException exp) {
                mLogger.warn("Not a date for " + field + ": " + value);
            }
        } else if ("Boolean".equals(type)) {
            obj.setIntValue(field, ("1".equals(value) || "true".equals(value)) ? 1 : 0);
        } else if ("Number".equals(type) || (old instanceof Integer)) {
            obj.setIntValue(field, Integer.parseInt(value));
        } else if (old instanceof List) {
            obj.setListValue(field, Arrays.asList(value.split("\\|")));
        } else if (obj.isLargeString(field)) {
            obj.setLargeStringValue(field, value);
        } else {
            obj.setStringValue(field, value);
        }
    }
}
