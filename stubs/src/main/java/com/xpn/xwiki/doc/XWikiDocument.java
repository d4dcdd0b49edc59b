// Stand-in for XWiki 2.x: a wiki document with its objects, class, attachments and translations.
package com.xpn.xwiki.doc;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.suigeneris.jrcs.rcs.Version;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.criteria.impl.RevisionCriteria;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.objects.classes.BaseClass;

/**
 * A document: name, language, content, metadata, objects, class and attachments.
 */
public class XWikiDocument implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private String fullName = "";

    private String space = "";

    private String name = "";

    private String language = "";

    private String defaultLanguage = "";

    private int translation;

    private String title = "";

    private String content = "";

    private String parent = "";

    private String author;

    private String contentAuthor;

    private String creator;

    private Date date = new Date();

    private Date contentUpdateDate = new Date();

    private Date creationDate = new Date();

    private String version = "1.1";

    private String comment = "";

    private boolean minorEdit;

    private transient boolean isNew = true;

    private Map<String, Vector<BaseObject>> objects = new TreeMap<String, Vector<BaseObject>>();

    private List<XWikiAttachment> attachments = new ArrayList<XWikiAttachment>();

    private BaseClass xClass;

    /** the context of the wiki the document was loaded from, for getParentDoc. */
    private transient XWikiContext loadContext;

    public XWikiDocument()
    {
    }

    public XWikiDocument(String space, String name)
    {
        setSpace(space);
        setName(name);
    }

    /**
     * @return the id derived from the full name and the language
     */
    public long getId()
    {
        String key = ("".equals(language) || language == null) ? fullName : fullName + ":" + language;
        return key.hashCode();
    }

    public void setId(long id)
    {
        // derived from full name and language
    }

    public String getFullName()
    {
        return fullName;
    }

    /**
     * Sets space and name from "Space.Name".
     */
    public void setFullName(String fullName)
    {
        int dot = fullName.indexOf('.');
        space = (dot < 0) ? "Main" : fullName.substring(0, dot);
        name = fullName.substring(dot + 1);
        this.fullName = space + "." + name;
        for (Vector<BaseObject> objs : objects.values()) {
            for (BaseObject obj : objs) {
                obj.setName(this.fullName);
            }
        }
    }

    public String getSpace()
    {
        return space;
    }

    public void setSpace(String space)
    {
        this.space = space;
        fullName = space + "." + name;
    }

    public String getWeb()
    {
        return space;
    }

    public void setWeb(String web)
    {
        setSpace(web);
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
        fullName = space + "." + name;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = (language == null) ? "" : language;
    }

    public String getDefaultLanguage()
    {
        return defaultLanguage;
    }

    public void setDefaultLanguage(String defaultLanguage)
    {
        this.defaultLanguage = (defaultLanguage == null) ? "" : defaultLanguage;
    }

    public int getTranslation()
    {
        return translation;
    }

    public void setTranslation(int translation)
    {
        this.translation = translation;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public String getParent()
    {
        return parent;
    }

    public void setParent(String parent)
    {
        this.parent = (parent == null) ? "" : parent;
    }

    /**
     * @return the parent document, loaded from the wiki, or null at the top
     */
    public XWikiDocument getParentDoc()
    {
        if ((parent == null) || "".equals(parent) || (loadContext == null)) {
            return null;
        }
        try {
            return loadContext.getWiki().getDocument(parent, loadContext);
        } catch (XWikiException exp) {
            return null;
        }
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public String getContentAuthor()
    {
        return contentAuthor;
    }

    public void setContentAuthor(String contentAuthor)
    {
        this.contentAuthor = contentAuthor;
    }

    public String getCreator()
    {
        return creator;
    }

    public void setCreator(String creator)
    {
        this.creator = creator;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public Date getContentUpdateDate()
    {
        return contentUpdateDate;
    }

    public void setContentUpdateDate(Date contentUpdateDate)
    {
        this.contentUpdateDate = contentUpdateDate;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public boolean isMinorEdit()
    {
        return minorEdit;
    }

    public void setMinorEdit(boolean minorEdit)
    {
        this.minorEdit = minorEdit;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public void setNew(boolean isNew)
    {
        this.isNew = isNew;
    }

    /**
     * Remembers the context of the wiki that loaded the document.
     */
    public void setLoadContext(XWikiContext context)
    {
        loadContext = context;
    }

    public Map<String, Vector<BaseObject>> getXObjects()
    {
        return objects;
    }

    /**
     * @return the objects of that class, or null when there are none
     */
    public Vector<BaseObject> getObjects(String className)
    {
        Vector<BaseObject> objs = objects.get(className);
        return ((objs == null) || objs.isEmpty()) ? null : objs;
    }

    /**
     * @return the first object of that class, or null
     */
    public BaseObject getObject(String className)
    {
        Vector<BaseObject> objs = getObjects(className);
        return (objs == null) ? null : objs.get(0);
    }

    /**
     * @return the first object of that class, created when missing and create is set
     */
    public BaseObject getObject(String className, boolean create, XWikiContext context)
    {
        BaseObject obj = getObject(className);
        if ((obj == null) && create) {
            obj = newObject(className, context);
        }
        return obj;
    }

    /**
     * @return the first object of that class whose field key holds value, or null
     */
    public BaseObject getObject(String className, String key, String value)
    {
        return getObject(className, key, value, false);
    }

    /**
     * @return the first object of that class whose field key holds value; with failover the first
     *         object of the class when none matches
     */
    public BaseObject getObject(String className, String key, String value, boolean failover)
    {
        Vector<BaseObject> objs = getObjects(className);
        if (objs == null) {
            return null;
        }
        for (BaseObject obj : objs) {
            if ((value != null) && value.equals(obj.getStringValue(key))) {
                return obj;
            }
        }
        return failover ? objs.get(0) : null;
    }

    /**
     * Creates a new object of that class, numbered after the others, and adds it.
     */
    public BaseObject newObject(String className, XWikiContext context)
    {
        BaseObject obj = new BaseObject();
        obj.setClassName(className);
        addObject(className, obj);
        return obj;
    }

    /**
     * Adds the object under that class with the next free number.
     */
    public void addObject(String className, BaseObject object)
    {
        Vector<BaseObject> objs = objects.get(className);
        if (objs == null) {
            objs = new Vector<BaseObject>();
            objects.put(className, objs);
        }
        int number = 0;
        for (BaseObject obj : objs) {
            number = Math.max(number, obj.getNumber() + 1);
        }
        object.setClassName(className);
        object.setName(fullName);
        object.setNumber(number);
        objs.add(object);
    }

    /**
     * @return true when the object was one of the document's
     */
    public boolean removeObject(BaseObject object)
    {
        Vector<BaseObject> objs = objects.get(object.getClassName());
        return (objs != null) && objs.remove(object);
    }

    /**
     * @return true when the document held objects of that class
     */
    public boolean removeObjects(String className)
    {
        Vector<BaseObject> objs = objects.remove(className);
        return (objs != null) && !objs.isEmpty();
    }

    /**
     * @return the class defined on this document
     */
    public BaseClass getxWikiClass()
    {
        if (xClass == null) {
            xClass = new BaseClass();
            xClass.setName(fullName);
        }
        return xClass;
    }

    /**
     * @return the class defined on this document, or null when it defines none
     */
    public BaseClass getDefinedClass()
    {
        return ((xClass == null) || xClass.getFieldNames().isEmpty()) ? null : xClass;
    }

    public List<XWikiAttachment> getAttachmentList()
    {
        return attachments;
    }

    /**
     * @return the attachment of that file name, or null
     */
    public XWikiAttachment getAttachment(String filename)
    {
        for (XWikiAttachment attachment : attachments) {
            if (attachment.getFilename().equals(filename)) {
                return attachment;
            }
        }
        return null;
    }

    /**
     * Adds or replaces the attachment of that file name with the given bytes.
     */
    public XWikiAttachment addAttachment(String fileName, byte[] data, XWikiContext context)
        throws XWikiException
    {
        XWikiAttachment attachment = getAttachment(fileName);
        if (attachment == null) {
            attachment = new XWikiAttachment(this, fileName);
            attachments.add(attachment);
        }
        attachment.setContent(data);
        attachment.setAuthor(context.getUser());
        attachment.setDate(new Date());
        return attachment;
    }

    /**
     * Saves the document that holds the attachment.
     */
    public void saveAttachmentContent(XWikiAttachment attachment, boolean bParentUpdate,
        boolean bTransaction, XWikiContext context) throws XWikiException
    {
        attachment.incrementVersion();
        context.getWiki().saveDocument(this, "attachment " + attachment.getFilename(), true,
            context);
    }

    /**
     * @return the languages of the saved translations
     */
    public List<String> getTranslationList(XWikiContext context) throws XWikiException
    {
        return context.getWiki().getHibernateStore().getTranslationList(this, context);
    }

    /**
     * @return the translation of the context language, or this document when there is none
     */
    public XWikiDocument getTranslatedDocument(XWikiContext context) throws XWikiException
    {
        return getTranslatedDocument(context.getLanguage(), context);
    }

    /**
     * @return the translation of that language, or this document when there is none
     */
    public XWikiDocument getTranslatedDocument(String language, XWikiContext context)
        throws XWikiException
    {
        if ((language == null) || "".equals(language) || language.equals(defaultLanguage)
            || language.equals(this.language)) {
            return this;
        }
        XWikiDocument tdoc = context.getWiki().getHibernateStore().loadXWikiDoc(fullName,
            language, context);
        return tdoc.isNew() ? this : tdoc;
    }

    public String getTranslatedContent(XWikiContext context) throws XWikiException
    {
        return getTranslatedDocument(context).getContent();
    }

    public String getTranslatedContent(String language, XWikiContext context)
        throws XWikiException
    {
        return getTranslatedDocument(language, context).getContent();
    }

    /**
     * @return the saved revisions, oldest first
     */
    public Version[] getRevisions(XWikiContext context) throws XWikiException
    {
        List<String> revisions = context.getWiki().getHibernateStore().getRevisions(this, context);
        Version[] versions = new Version[revisions.size()];
        for (int i = 0; i < versions.length; i++) {
            versions[i] = new Version(revisions.get(i));
        }
        return versions;
    }

    /**
     * @return the saved revisions, oldest first, as strings
     */
    public List<String> getRevisions(RevisionCriteria criteria, XWikiContext context)
        throws XWikiException
    {
        return context.getWiki().getHibernateStore().getRevisions(this, criteria, context);
    }

    /**
     * @return the full names of the documents whose parent this is
     */
    public List<String> getChildren(XWikiContext context) throws XWikiException
    {
        List<Object> params = new ArrayList<Object>();
        params.add(fullName);
        return context.getWiki().getStore().searchDocumentsNames(
            "where doc.parent=? and doc.translation=0 order by doc.fullName", params, context);
    }

    /**
     * @return the script wrapper of this document
     */
    public com.xpn.xwiki.api.Document newDocument(XWikiContext context)
    {
        return new com.xpn.xwiki.api.Document(this, context);
    }

    public String getURL(String action, XWikiContext context)
    {
        return "/xwiki/bin/" + action + "/" + space + "/" + name;
    }

    public String getURL(String action, String querystring, XWikiContext context)
    {
        return getURL(action, context) + "?" + querystring;
    }

    /**
     * @return a deep copy under another name, unsaved
     */
    public XWikiDocument copyDocument(String newFullName, XWikiContext context)
    {
        XWikiDocument copy = clone();
        copy.setFullName(newFullName);
        copy.isNew = true;
        copy.version = "1.1";
        return copy;
    }

    /**
     * @return a deep copy
     */
    @Override
    public XWikiDocument clone()
    {
        try {
            XWikiDocument copy = (XWikiDocument) super.clone();
            copy.objects = new TreeMap<String, Vector<BaseObject>>();
            for (Map.Entry<String, Vector<BaseObject>> entry : objects.entrySet()) {
                Vector<BaseObject> objs = new Vector<BaseObject>();
                for (BaseObject obj : entry.getValue()) {
                    objs.add((BaseObject) obj.clone());
                }
                copy.objects.put(entry.getKey(), objs);
            }
            copy.attachments = new ArrayList<XWikiAttachment>();
            for (XWikiAttachment attachment : attachments) {
                XWikiAttachment attCopy = (XWikiAttachment) attachment.clone();
                attCopy.setDoc(copy);
                copy.attachments.add(attCopy);
            }
            copy.xClass = (xClass == null) ? null : xClass.clone();
            return copy;
        } catch (CloneNotSupportedException exp) {
            throw new IllegalStateException(exp);
        }
    }

    @Override
    public String toString()
    {
        return fullName + ("".equals(language) ? "" : ":" + language);
    }
}
