// Stand-in for XWiki 2.x: the Hibernate store of documents, objects, history and queries.
package com.xpn.xwiki.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;
import org.hibernate.Query;
import org.hibernate.ReplicationMode;
import org.hibernate.Session;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.type.Type;

import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.criteria.impl.RevisionCriteria;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.objects.DateProperty;
import com.xpn.xwiki.objects.IntegerProperty;
import com.xpn.xwiki.objects.LargeStringProperty;
import com.xpn.xwiki.objects.StringListProperty;
import com.xpn.xwiki.objects.StringProperty;

/**
 * Saves each state of a document as a revision (a serialized copy) beside the rows that the
 * queries read: the document, its objects, their fields and the rows of custom-mapped classes.
 */
public class XWikiHibernateStore extends XWikiHibernateBaseStore implements XWikiStoreInterface
{
    private static final String[] PROPERTY_TABLES = {"xwikistrings", "xwikilargestrings",
        "xwikiintegers", "xwikidates", "xwikilists"};

    private static final String ARCHIVE = "XWikiDocumentArchive";

    /** the documents loaded so far, handed out as the same instances, as the host does. */
    private final Map<String, XWikiDocument> cache =
        java.util.Collections.synchronizedMap(new HashMap<String, XWikiDocument>());

    public XWikiHibernateStore(XWiki wiki, XWikiContext context)
    {
        super(wiki);
    }

    /**
     * @return the document in that language, or a new unsaved one; either is cached and handed
     *         out again as the same instance
     */
    public XWikiDocument loadXWikiDoc(String fullName, String language, XWikiContext context)
        throws XWikiException
    {
        final XWikiDocument doc = new XWikiDocument();
        doc.setFullName(fullName);
        doc.setLanguage(language);
        // This stub keeps its own cache and hands out the same instance for the same document and
        // language, while XWiki's Hibernate store keeps no cache and leaves that to the cache
        // store that wraps it.
        XWikiDocument cached = cache.get(doc.toString());
        if (cached != null) {
            return cached;
        }
        byte[] data = executeRead(context, false, session -> (byte[]) session.createQuery("select a.data from "
            + ARCHIVE + " a where a.docId=? order by a.seq desc").setLong(0, doc.getId())
            .setMaxResults(1).uniqueResult());
        if (data == null) {
            doc.setDefaultLanguage("".equals(language)
                ? context.getWiki().getDefaultLanguage(context) : "");
            doc.setTranslation("".equals(language) ? 0 : 1);
            doc.setLoadContext(context);
            cache.put(doc.toString(), doc);
            return doc;
        }
        XWikiDocument loaded = deserialize(data, context);
        cache.put(loaded.toString(), loaded);
        return loaded;
    }

    /**
     * @return the document as it was at that revision
     */
    public XWikiDocument loadXWikiDocRevision(XWikiDocument doc, String revision,
        XWikiContext context) throws XWikiException
    {
        final long docId = doc.getId();
        byte[] data = executeRead(context, false, session -> (byte[]) session.createQuery(
            "select a.data from " + ARCHIVE + " a where a.docId=? and a.version=?")
            .setLong(0, docId).setString(1, revision).uniqueResult());
        if (data == null) {
            throw new XWikiException(3, 0, "No revision " + revision + " of " + doc);
        }
        return deserialize(data, context);
    }

    /**
     * @return true when the document is saved
     */
    public boolean exists(String fullName, String language, XWikiContext context)
        throws XWikiException
    {
        XWikiDocument doc = new XWikiDocument();
        doc.setFullName(fullName);
        doc.setLanguage(language);
        final long docId = doc.getId();
        return executeRead(context, false, session -> session.createQuery(
            "select doc.fullName from XWikiDocument as doc where doc.id=?").setLong(0, docId)
            .uniqueResult()) != null;
    }

    /**
     * @return the revisions of the document, oldest first
     */
    public List<String> getRevisions(XWikiDocument doc, XWikiContext context)
        throws XWikiException
    {
        return getRevisions(doc, null, context);
    }

    /**
     * @return the revisions of the document, oldest first, minor ones only where the criteria
     *         include them
     */
    @SuppressWarnings("unchecked")
    public List<String> getRevisions(XWikiDocument doc, RevisionCriteria criteria,
        XWikiContext context) throws XWikiException
    {
        final long docId = doc.getId();
        final boolean minor = (criteria == null) || criteria.getIncludeMinorVersions();
        return executeRead(context, false, session -> session.createQuery("select a.version from "
            + ARCHIVE + " a where a.docId=?" + (minor ? "" : " and a.minor=false")
            + " order by a.seq").setLong(0, docId).list());
    }

    /**
     * @return the languages of the document's saved translations
     */
    public List<String> getTranslationList(XWikiDocument doc, XWikiContext context)
        throws XWikiException
    {
        List<Object> params = new ArrayList<Object>();
        params.add(doc.getFullName());
        return search("select doc.language from XWikiDocument as doc where doc.fullName=?"
            + " and doc.translation=1 order by doc.language", 0, 0, params, context);
    }

    /**
     * Saves the document as its next revision, with its rows for the queries; a document that
     * has not changed since its last revision is left as it is.
     */
    public void saveXWikiDoc(final XWikiDocument doc, XWikiContext context) throws XWikiException
    {
        List<String> revisions = getRevisions(doc, context);
        if (!revisions.isEmpty() && isUnchanged(doc, context)) {
            return;
        }
        Date now = new Date();
        if (revisions.isEmpty()) {
            doc.setVersion("1.1");
            if (doc.getCreator() == null) {
                doc.setCreator(context.getUser());
            }
            doc.setCreationDate(now);
        } else {
            String[] last = revisions.get(revisions.size() - 1).split("\\.");
            doc.setVersion(doc.isMinorEdit() ? last[0] + "." + (Integer.parseInt(last[1]) + 1)
                : (Integer.parseInt(last[0]) + 1) + ".1");
        }
        doc.setDate(now);
        doc.setContentUpdateDate(now);
        final int seq = revisions.size() + 1;
        executeWrite(context, true, session -> {
            session.replicate("XWikiDocument", doc, ReplicationMode.OVERWRITE);
            if (doc.getTranslation() == 0) {
                deleteObjectRows(session, doc.getFullName());
                for (Vector<BaseObject> objs : doc.getXObjects().values()) {
                    for (BaseObject obj : objs) {
                        obj.setName(doc.getFullName());
                        saveObjectRows(session, obj);
                    }
                }
            }
            // Each revision is stored as a Java-serialized copy of the whole document, while XWiki
            // archives revisions as XML in its separate versioning store.
            Map<String, Object> archive = new HashMap<String, Object>();
            archive.put("id", doc.getId() + "/" + doc.getVersion());
            archive.put("docId", doc.getId());
            archive.put("seq", seq);
            archive.put("version", doc.getVersion());
            archive.put("minor", doc.isMinorEdit());
            archive.put("author", doc.getAuthor());
            archive.put("data", serialize(doc));
            session.save(ARCHIVE, archive);
            return null;
        });
        doc.setNew(false);
        doc.setLoadContext(context);
        cache.put(doc.toString(), doc);
    }

    private boolean isUnchanged(XWikiDocument doc, XWikiContext context) throws XWikiException
    {
        final long docId = doc.getId();
        byte[] last = executeRead(context, false, session -> (byte[]) session.createQuery(
            "select a.data from " + ARCHIVE + " a where a.docId=? order by a.seq desc")
            .setLong(0, docId).setMaxResults(1).uniqueResult());
        XWikiDocument lastDoc = deserialize(last, context);
        XWikiDocument state = doc.clone();
        state.setComment(lastDoc.getComment());
        state.setMinorEdit(lastDoc.isMinorEdit());
        return java.util.Arrays.equals(serialize(state), last);
    }

    /**
     * Deletes the document with its rows and revisions.
     */
    public void deleteXWikiDoc(final XWikiDocument doc, XWikiContext context)
        throws XWikiException
    {
        executeWrite(context, true, session -> {
            session.createQuery("delete from XWikiDocument where id=?").setLong(0, doc.getId())
                .executeUpdate();
            session.createQuery("delete from " + ARCHIVE + " where docId=?").setLong(0,
                doc.getId()).executeUpdate();
            if (doc.getTranslation() == 0) {
                deleteObjectRows(session, doc.getFullName());
            }
            return null;
        });
        cache.remove(doc.toString());
        doc.setNew(true);
    }

    private void deleteObjectRows(Session session, String docName)
    {
        @SuppressWarnings("unchecked")
        List<Object[]> rows = session.createSQLQuery(
            "select XWO_ID, XWO_CLASSNAME from xwikiobjects where XWO_NAME=?").setString(0,
            docName).list();
        for (Object[] row : rows) {
            if (getSessionFactory().getClassMetadata((String) row[1]) != null) {
                session.createQuery("delete from " + row[1] + " where id=?").setLong(0,
                    ((Number) row[0]).longValue()).executeUpdate();
            }
        }
        for (String table : PROPERTY_TABLES) {
            session.createSQLQuery("delete from " + table + " where XWP_ID in (select XWO_ID from"
                + " xwikiobjects where XWO_NAME=?)").setString(0, docName).executeUpdate();
        }
        session.createSQLQuery("delete from xwikiobjects where XWO_NAME=?").setString(0, docName)
            .executeUpdate();
    }

    private void saveObjectRows(Session session, BaseObject obj)
    {
        session.replicate("BaseObject", obj, ReplicationMode.OVERWRITE);
        long id = obj.getId();
        for (String field : obj.getPropertyNames()) {
            Object value = obj.getValue(field);
            if (value instanceof Integer) {
                session.save("IntegerProperty", new IntegerProperty(id, field, (Integer) value));
            } else if (value instanceof Date) {
                session.save("DateProperty", new DateProperty(id, field, (Date) value));
            } else if (value instanceof List) {
                session.save("StringListProperty", new StringListProperty(id, field,
                    StringUtils.join((List<?>) value, "|")));
            } else if (obj.isLargeString(field)) {
                session.save("LargeStringProperty", new LargeStringProperty(id, field,
                    (String) value));
            } else {
                session.save("StringProperty", new StringProperty(id, field, (String) value));
            }
        }
        ClassMetadata custom = getSessionFactory().getClassMetadata(obj.getClassName());
        if (custom != null) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("id", id);
            String[] names = custom.getPropertyNames();
            Type[] types = custom.getPropertyTypes();
            for (int i = 0; i < names.length; i++) {
                Class<?> javaType = types[i].getReturnedClass();
                if (Integer.class.equals(javaType)) {
                    row.put(names[i], obj.getIntValue(names[i]));
                } else if (Date.class.isAssignableFrom(javaType)) {
                    row.put(names[i], obj.getDateValue(names[i]));
                } else {
                    row.put(names[i], obj.getStringValue(names[i]));
                }
            }
            session.replicate(obj.getClassName(), row, ReplicationMode.OVERWRITE);
        }
    }

    /**
     * Runs an HQL query with positional parameters; nb and start limit the rows when not 0.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> search(final String hql, final int nb, final int start,
        final List<?> parameterValues, XWikiContext context) throws XWikiException
    {
        return executeRead(context, false, session -> {
            Query query = session.createQuery(hql);
            if (parameterValues != null) {
                for (int i = 0; i < parameterValues.size(); i++) {
                    query.setParameter(i, parameterValues.get(i));
                }
            }
            if (nb > 0) {
                query.setMaxResults(nb);
            }
            if (start > 0) {
                query.setFirstResult(start);
            }
            return (List<T>) query.list();
        });
    }

    /**
     * @return the documents that the where fragment selects
     */
    public List<XWikiDocument> searchDocuments(String wheresql, int nb, int start,
        List<?> parameterValues, XWikiContext context) throws XWikiException
    {
        List<Object[]> rows = search("select doc.fullName, doc.language from XWikiDocument as doc "
            + whereFragment(wheresql), nb, start, parameterValues, context);
        List<XWikiDocument> docs = new ArrayList<XWikiDocument>();
        for (Object[] row : rows) {
            docs.add(loadXWikiDoc((String) row[0], (String) row[1], context));
        }
        return docs;
    }

    @Override
    public List<String> searchDocumentsNames(String wheresql, List<?> parameterValues,
        XWikiContext context) throws XWikiException
    {
        return search("select distinct doc.fullName from XWikiDocument as doc "
            + whereFragment(wheresql), 0, 0, parameterValues, context);
    }

    private String whereFragment(String wheresql)
    {
        String where = wheresql.trim();
        String lower = where.toLowerCase();
        if ("".equals(where) || where.startsWith(",") || lower.startsWith("where ")
            || lower.startsWith("order ")) {
            return where;
        }
        return "where " + where;
    }

    private byte[] serialize(XWikiDocument doc)
    {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(doc);
            out.close();
            return bytes.toByteArray();
        } catch (IOException exp) {
            throw new IllegalStateException("Cannot serialize " + doc, exp);
        }
    }

    private XWikiDocument deserialize(byte[] data, XWikiContext context) throws XWikiException
    {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            XWikiDocument doc = (XWikiDocument) in.readObject();
            doc.setNew(false);
            doc.setLoadContext(context);
            for (XWikiAttachment attachment : doc.getAttachmentList()) {
                attachment.setDoc(doc);
            }
            return doc;
        } catch (IOException | ClassNotFoundException exp) {
            throw new XWikiException(3, 0, "Cannot read a stored document", exp);
        }
    }
}
