/*
 * Writes a group's Pelvovia access level into XWiki rights objects over a page tree, and reads the
 * level back. setFolderRights drives the writing. It queries the group names and, for each group,
 * finds the nearest StatusActionClass object up the parent chain. It then walks the context page
 * and its children, rewriting one rights object on each page and on each of its three
 * WebPreferences documents. It repeats this for the two admin groups and finally saves every
 * collected document. getFolderRight goes the other way for the context page.
 */
package ch.pelvovia.util;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Maps Pelvovia levels (man_rights_*) from Pelvovia.StatusActionClass objects onto XWiki
 * rights objects. Each page X has three WebPreferences spaces: X for authors, X-i for internal
 * publication and X-p for external publication.
 */
public class RightsUtil {

    private static Log mLogger = LogFactory.getFactory().getInstance(RightsUtil.class);

    /**
     * Checks from strongest to weakest. Edit on the author folder wins; otherwise comment, then
     * view, on the external publication folder; otherwise none. The internal folder is never read.
     * man_rights_inherited is returned only when loading a folder throws.
     */
    public String getFolderRight(String group, XWikiContext context) {
        String result = "man_rights_inherited";
        String docName = context.getDoc().getName();
        XWikiDocument folder, pFolder;

        try {
            folder = context.getWiki().getDocument(docName + ".WebPreferences", context);
            if(hasAccess("edit", group, folder, context)) {
                result = "man_rights_edit";
            } else {
                pFolder = context.getWiki().getDocument(docName + "-p.WebPreferences", context);
                if (hasAccess("comment", group, pFolder, context)) {
                    result = "man_rights_comment";
                } else if(hasAccess("view", group, pFolder, context)) {
                    result = "man_rights_view";
                } else {
                    result = "man_rights_none";
                }
            }
        } catch (XWikiException e) {
            mLogger.error("Exception while checking access rights", e);
        }
        return result;
    }

    /**
     * Looks only at the XWikiGlobalRights object that getObject returns for the group. It counts
     * only when allow is 1 and its levels list contains the level, so a deny object or no object
     * both give false.
     */
    boolean hasAccess(String level, String group, XWikiDocument doc, XWikiContext context) {
        boolean hasAccess = false;
        BaseObject obj = doc.getObject("XWiki.XWikiGlobalRights", "groups", group, false);
        if(obj != null && obj.getIntValue("allow") == 1 && obj.getListValue("levels").contains(level)) {
            hasAccess = true;
        }
        return hasAccess;
    }

    /**
     * Changed documents are gathered in a map keyed by full name before any save. A document
     * touched by several groups or by the admin pass is therefore saved once, using the last
     * instance stored for that name. When the group query yields no groups, nothing happens, not
     * even the admin pass.
     */
    @SuppressWarnings("unchecked")
    public void setFolderRights(XWikiContext context) {
        XWikiDocument doc = context.getDoc();
        Map<String, XWikiDocument> alteredDocuments = new HashMap<String, XWikiDocument>();
        List<String> groups = getGroupsList(context);
        if (groups != null && groups.size() > 0) {
            for(String group : groups){
                try {
                    // An exception during one group's walk drops every change collected for that
                    // group, since the recursive result is merged only on success; the loop then
                    // goes on with the next group.
                    alteredDocuments.putAll(setFolderRightsInDocTree(doc, getExplicidRightsObject(doc, group), context));
                } catch (XWikiException e) {
                    mLogger.error("Exception while setting rights for " + doc.getFullName(), e);
                }
            }
            alteredDocuments.putAll(setAdminObjects(doc, context));
            for (Iterator<Entry<String, XWikiDocument>> iterator = alteredDocuments.entrySet().iterator(); iterator.hasNext();) {
                XWikiDocument alteredDoc = iterator.next().getValue();
                if (alteredDoc != null) {
                    try {
                        context.getWiki().saveDocument(alteredDoc, context);
                    } catch (XWikiException e) {
                        mLogger.error("Error while saving altered Document '" + (alteredDoc != null ? alteredDoc.getFullName() : "null") + "'", e);
                    }
                }
            }
        }
    }

    public List<String> getGroupsList(XWikiContext context) {
        // Starting from an empty list means a failed query yields no groups, which makes
        // setFolderRights do nothing.
        List<String> groups = Collections.emptyList();
        try {
            groups = context.getWiki().search(getGroupsHql(), context);
        } catch (XWikiException e) {
            mLogger.error("Exception while getting groups", e);
        }
        return groups;
    }

    /**
     * The starting page is always rewritten; it is recognised by identity with the context
     * document. Any descendant with its own StatusActionClass levels for the group is skipped,
     * together with its whole subtree. Example: for Foo with children Bar (own definition) and
     * Baz, the result holds Foo's page and its three folders plus Baz's four documents, and
     * nothing from Bar downward.
     */
    Map<String, XWikiDocument> setFolderRightsInDocTree(XWikiDocument doc, BaseObject explicitObject, XWikiContext context) throws XWikiException {
        Map<String, XWikiDocument> alteredDocs = new HashMap<String, XWikiDocument>();
        // a group without any rights definition in the tree alters nothing
        if (explicitObject == null) {
            return alteredDocs;
        }
        String group = explicitObject.getStringValue("groups");
        if (context.getDoc() == doc ||
                !docHasAccessDefinitionObject(doc, group)){
            alteredDocs.put(doc.getFullName(), setContentDocumentRights(explicitObject, doc, context));
            alteredDocs.put(getAuthFoldName(doc), setAuthorFolderRights(explicitObject, getAuthFoldName(doc), context));
            alteredDocs.put(getIntPubDocName(doc), setInternalPublicationRights(explicitObject, getIntPubDocName(doc), context));
            alteredDocs.put(getExtPubDocName(doc), setExternalPublicationRights(explicitObject, getExtPubDocName(doc), context));

            // Children are reloaded by name and visited with the same rights object, so the level
            // flows down until a page defines its own.
            for(String childDocName : doc.getChildren(context)){
                XWikiDocument childDoc = context.getWiki().getDocument(childDocName, context);
                alteredDocs.putAll(setFolderRightsInDocTree(childDoc, explicitObject, context));
            }
        }
        return alteredDocs;
    }

    /**
     * Folder names use the page name without its space: page Space.Foo maps to Foo.WebPreferences,
     * Foo-i.WebPreferences and Foo-p.WebPreferences.
     */
    String getExtPubDocName(XWikiDocument doc) {
        return doc.getName()+"-p.WebPreferences";
    }

    String getIntPubDocName(XWikiDocument doc) {
        return doc.getName()+"-i.WebPreferences";
    }

    String getAuthFoldName(XWikiDocument doc) {
        return doc.getName()+".WebPreferences";
    }

    /**
     * An object for the group with an empty or absent levels list does not count as a definition,
     * so the walk passes through such pages.
     */
    public boolean docHasAccessDefinitionObject(XWikiDocument doc, String group) {
        boolean hasObj = false;
        BaseObject obj = doc.getObject("Pelvovia.StatusActionClass", "groups", group, false);
        if (obj != null) {
            @SuppressWarnings("rawtypes")
            List levels = obj.getListValue("levels");
            if (levels != null && levels.size() > 0) {
                hasObj = true;
            }
        }
        return hasObj;
    }

    /**
     * Gives Pelvovia_10_SystemAdminGroup and XWikiAdminGroup man_rights_admin across the whole
     * tree. Both are excluded from the group query, so this is where they get their rights.
     */
    Map<String, XWikiDocument> setAdminObjects(XWikiDocument doc, XWikiContext context) {
        // Both admin objects exist only in memory and are never attached to a document; they serve
        // as the rights source for the walk, which reads their groups and levels values.
        BaseObject adminObj = new BaseObject();
        adminObj.setClassName("Pelvovia.StatusActionClass");
        adminObj.setIntValue("allow", 1);
        List<String> aRights = new ArrayList<String>();
        aRights.add("man_rights_admin");
        adminObj.setListValue("levels", aRights);
        adminObj.setStringValue("groups", "Pelvovia_10_SystemAdminGroup");

        BaseObject superadminObj = new BaseObject();
        superadminObj.setClassName("Pelvovia.StatusActionClass");
        superadminObj.setIntValue("allow", 1);
        List<String> saRights = new ArrayList<String>();
        saRights.add("man_rights_admin");
        superadminObj.setListValue("levels", saRights);
        superadminObj.setStringValue("groups", "XWikiAdminGroup");

        Map<String, XWikiDocument> alteredDocuments = new HashMap<String, XWikiDocument>();
        try {
            // If the first walk throws, the second is skipped and an empty map is returned.
            alteredDocuments.putAll(setFolderRightsInDocTree(doc, adminObj, context));
            alteredDocuments.putAll(setFolderRightsInDocTree(doc, superadminObj, context));
        } catch (XWikiException e) {
            mLogger.error("Exception while setting rights for " + doc.getFullName(), e);
        }
        return alteredDocuments;
    }

    /**
     * Returns the first object for the group with non-empty levels, walking up the parent chain
     * from doc. If no page qualifies, it returns whatever the topmost ancestor held: null, or an
     * object with empty levels if that page has one.
     */
    public BaseObject getExplicidRightsObject(XWikiDocument doc, String group) {
        BaseObject obj;
        BaseObject result = null;
        boolean rightsSet = false;
        while(!rightsSet && doc != null){
            obj = doc.getObject("Pelvovia.StatusActionClass","groups", group, false);
            result = obj;
            rightsSet = (obj != null && !obj.getListValue("levels").isEmpty());
            doc = doc.getParentDoc();
        }
        return result;
    }

    /**
     * Writes the page's XWikiRights object. Old objects for the group are removed first. The grant
     * setters run from weakest to strongest and each overwrites levels, so the strongest wins:
     * ['man_rights_edit'] ends as allow 1 with 'view,comment,edit'. man_rights_none then replaces
     * any grant with a deny. A level list that matches no setter leaves the new object with none
     * of these fields set.
     */
    @SuppressWarnings("unchecked")
    XWikiDocument setContentDocumentRights(BaseObject statusActionObj, XWikiDocument doc, XWikiContext context) throws XWikiException {
        if (statusActionObj != null) {
            removeObject(doc, statusActionObj.getStringValue("groups"), "XWiki.XWikiRights");
            List<String> levels = statusActionObj.getListValue("levels");
            String groups = statusActionObj.getStringValue("groups");
            BaseObject obj = doc.newObject("XWiki.XWikiRights", context);
            setView(levels, groups, obj);
            setComment(levels, groups, obj);
            setEdit(levels, groups, obj);
            setAdmin(levels, groups, obj);
            if (levels.contains("man_rights_none")) {
                setObjToNoAccess(groups, obj);
            }
            return doc;
        }
        return null;
    }

    /**
     * The author folder grants only for edit and admin. none, view and comment all end in a deny
     * of view, comment and edit, which keeps readers and commenters out of the authors' space.
     */
    @SuppressWarnings("unchecked")
    XWikiDocument setAuthorFolderRights(BaseObject statusActionObj, String docName, XWikiContext context) throws XWikiException {
        XWikiDocument folder = context.getWiki().getDocument(docName, context);
        if (statusActionObj != null) {
            removeObject(folder, statusActionObj.getStringValue("groups"), "XWiki.XWikiGlobalRights");
            List<String> levels = statusActionObj.getListValue("levels");
            String groups = statusActionObj.getStringValue("groups");
            BaseObject obj = folder.newObject("XWiki.XWikiGlobalRights", context);
            setEdit(levels, groups, obj);
            setAdmin(levels, groups, obj);
            if (levels.contains("man_rights_none") ||
                    levels.contains("man_rights_view") ||
                    levels.contains("man_rights_comment")) {
                setObjToNoAccess(groups, obj);
            }
            return folder;
        }
        return null;
    }

    /**
     * The internal publication folder grants from comment upward; none and view become a deny.
     */
    @SuppressWarnings("unchecked")
    XWikiDocument setInternalPublicationRights(BaseObject statusActionObj, String docName, XWikiContext context) throws XWikiException {
        XWikiDocument iFolder = context.getWiki().getDocument(docName, context);
        if(statusActionObj != null){
            removeObject(iFolder, statusActionObj.getStringValue("groups"), "XWiki.XWikiGlobalRights");
            List<String> levels = statusActionObj.getListValue("levels");
            String groups = statusActionObj.getStringValue("groups");
            BaseObject obj = iFolder.newObject("XWiki.XWikiGlobalRights",context);
            setComment(levels, groups, obj);
            setEdit(levels, groups, obj);
            setAdmin(levels, groups, obj);
            if(levels.contains("man_rights_none") ||
                    levels.contains("man_rights_view")){
                setObjToNoAccess(groups, obj);
            }
            return iFolder;
        }
        return null;
    }

    /**
     * The external publication folder grants from view upward and denies only for man_rights_none;
     * getFolderRight reads comment and view back from this folder.
     */
    @SuppressWarnings("unchecked")
    XWikiDocument setExternalPublicationRights(BaseObject statusActionObj, String docName, XWikiContext context) throws XWikiException {
        XWikiDocument pFolder = context.getWiki().getDocument(docName, context);
        if(statusActionObj != null){
            removeObject(pFolder, statusActionObj.getStringValue("groups"), "XWiki.XWikiGlobalRights");
            List<String> levels = statusActionObj.getListValue("levels");
            String groups = statusActionObj.getStringValue("groups");
            BaseObject obj = pFolder.newObject("XWiki.XWikiGlobalRights",context);
            setView(levels, groups, obj);
            setComment(levels, groups, obj);
            setEdit(levels, groups, obj);
            setAdmin(levels, groups, obj);
            if (levels.contains("man_rights_none")) {
                setObjToNoAccess(groups, obj);
            }
            return pFolder;
        }
        return null;
    }

    /**
     * Returns page names without the space, ordered by name; these names are used as the groups
     * value when searching rights objects. Besides the two admin groups, the template, content
     * editors and all-users group documents are excluded.
     */
    String getGroupsHql() {
        return "select doc.name from XWikiDocument as doc, BaseObject as obj"
    		+ " where obj.name=doc.fullName"
    		+ " and obj.className='XWiki.XWikiGroups'"
    		+ " and doc.fullName != 'XWiki.XWikiGroupTemplate'"
    		+ "and doc.fullName != 'XWiki.ContentEditorsGroup'"
    		+ "and doc.fullName != 'XWiki.XWikiAllGroup'"
    		+ "and doc.fullName != 'XWiki.XWikiAdminGroup'"
    		+ "and doc.fullName != 'XWiki.Pelvovia_10_SystemAdminGroup'"
    		+ "order by doc.name";
    }

    /**
     * Each grant setter replaces allow, levels and groups as a whole rather than adding to them,
     * so only the last matching setter's values remain.
     */
    @SuppressWarnings("rawtypes")
    void setView(List levels, String groups, BaseObject obj) {
        if(levels.contains("man_rights_view") ||
                levels.contains("man_rights_comment") ||
                levels.contains("man_rights_edit")) {
            obj.setIntValue("allow",1);
            obj.setStringValue("levels","view");
            obj.setStringValue("groups",groups);
        }
    }

    @SuppressWarnings("rawtypes")
    void setComment(List levels, String groups, BaseObject obj) {
        if(levels.contains("man_rights_comment") ||
                levels.contains("man_rights_edit")){
            obj.setIntValue("allow", 1);
            obj.setStringValue("levels", "view,comment");
            obj.setStringValue("groups", groups);
        }
    }

    @SuppressWarnings("rawtypes")
    void setEdit(List levels, String groups, BaseObject obj){
        if(levels.contains("man_rights_edit")){
            obj.setIntValue("allow",1);
            obj.setStringValue("levels","view,comment,edit");
            obj.setStringValue("groups",groups);
        }
    }

    @SuppressWarnings("rawtypes")
    void setAdmin(List levels, String groups, BaseObject obj){
        if(levels.contains("man_rights_admin")){
            obj.setIntValue("allow",1);
            obj.setStringValue("levels","admin,view,comment,edit,delete,undelete,register");
            obj.setStringValue("groups",groups);
        }
    }

    /**
     * Every caller runs this after the grant setters, so a deny overrides any grant: levels
     * holding both man_rights_admin and man_rights_none end as allow 0 on view, comment and edit.
     */
    @SuppressWarnings("unchecked")
    void setObjToNoAccess(String groups, BaseObject obj){
        obj.setIntValue("allow", 0);
        obj.setStringValue("levels", "view,comment,edit");
        obj.setStringValue("groups", groups);
    }

    /**
     * Queries again after every removal, since getObject returns one match at a time; the loop
     * ends when no object of that class names the group.
     */
    void removeObject(XWikiDocument doc, String group, String rightClass){
        for(BaseObject obj = doc.getObject(rightClass, "groups", group, false);
           obj != null;
           obj = doc.getObject(rightClass, "groups", group, false)){
               doc.removeObject(obj);
        }
    }
}
