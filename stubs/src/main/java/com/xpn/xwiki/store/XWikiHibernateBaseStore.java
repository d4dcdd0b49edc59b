// Stand-in for XWiki 2.x: the Hibernate base store, opening sessions over the H2 database.
package com.xpn.xwiki.store;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * Builds the session factory from the host's mapping and the mappings named in
 * xwiki.store.hibernate.mappings, over the database of xwiki.db.url, and runs callbacks in
 * sessions.
 */
public class XWikiHibernateBaseStore
{
    /**
     * Work done in a session.
     */
    public interface HibernateCallback<T>
    {
        T doInHibernate(Session session) throws HibernateException, XWikiException;
    }

    private final SessionFactory sessionFactory;

    public XWikiHibernateBaseStore(XWiki wiki)
    {
        Configuration cfg = new Configuration();
        cfg.setProperty("hibernate.connection.url",
            wiki.Param("xwiki.db.url", "jdbc:h2:mem:xwiki;DB_CLOSE_DELAY=-1"));
        cfg.setProperty("hibernate.connection.username", wiki.Param("xwiki.db.user", "sa"));
        cfg.setProperty("hibernate.connection.password", wiki.Param("xwiki.db.password", ""));
        cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
        cfg.setProperty("hibernate.hbm2ddl.auto", "update");
        cfg.addResource("xwiki.hbm.xml");
        for (String mapping : wiki.Param("xwiki.store.hibernate.mappings", "").split(",")) {
            if (mapping.trim().length() > 0) {
                cfg.addResource(mapping.trim());
            }
        }
        sessionFactory = cfg.buildSessionFactory();
    }

    public SessionFactory getSessionFactory()
    {
        return sessionFactory;
    }

    /**
     * Runs the callback in a new session.
     */
    public <T> T executeRead(XWikiContext context, boolean bTransaction, HibernateCallback<T> cb)
        throws XWikiException
    {
        return execute(cb, false);
    }

    /**
     * Runs the callback in a new session and transaction, committed at the end.
     */
    public <T> T executeWrite(XWikiContext context, boolean bTransaction, HibernateCallback<T> cb)
        throws XWikiException
    {
        return execute(cb, true);
    }

    private <T> T execute(HibernateCallback<T> cb, boolean write) throws XWikiException
    {
        Session session = sessionFactory.openSession();
        Transaction transaction = write ? session.beginTransaction() : null;
        try {
            T result = cb.doInHibernate(session);
            if (transaction != null) {
                transaction.commit();
            }
            return result;
        } catch (RuntimeException | XWikiException exp) {
            if (transaction != null) {
                transaction.rollback();
            }
            if (exp instanceof XWikiException) {
                throw (XWikiException) exp;
            }
            throw new XWikiException(3, 0, "Hibernate failed: " + exp.getMessage(), exp);
        } finally {
            session.close();
        }
    }

    /**
     * Closes the session factory and its connections.
     */
    public void shutdown()
    {
        sessionFactory.close();
    }
}
