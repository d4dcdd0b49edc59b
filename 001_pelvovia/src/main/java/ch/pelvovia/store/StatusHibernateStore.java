/*
 * Persists and queries status nodes through the wiki's Hibernate store. One lazily created
 * instance serves all callers. Each method gets the XWikiHibernateStore from the context through
 * getStore and hands it a callback: executeWrite for saving, executeRead for the three queries,
 * with bTransaction passed straight through. Every query is a Criteria over StatusNode sorted by
 * id.version1 and then id.version2, both descending. An IllegalArgumentException thrown while
 * building or running a query becomes a warning and an empty list.
 */
package ch.pelvovia.store;

import ch.pelvovia.doc.IStatus;
import ch.pelvovia.doc.StatusNode;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.store.XWikiHibernateBaseStore;
import com.xpn.xwiki.store.XWikiHibernateStore;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class StatusHibernateStore implements IStatusStore {

	static Log mLogger = LogFactory.getFactory().getInstance(StatusHibernateStore.class);
	private static IStatusStore statusStoreInstance;

	private StatusHibernateStore() {
	}

	/**
	 * Creates the instance on the first call; later calls return that same object.
	 */
	public static IStatusStore getInstance() {
		if(statusStoreInstance == null) {
			statusStoreInstance = new StatusHibernateStore();
		}
		return statusStoreInstance;
	}

	public void saveStatusNode(final IStatus status, boolean bTransaction, XWikiContext context)
		throws XWikiException {
		getStore(context).executeWrite(context, bTransaction, new XWikiHibernateBaseStore.HibernateCallback<Object>() {
			public Object doInHibernate(Session session) throws HibernateException {
				mLogger.debug("in doInHibernate with session: " + session);
				// saveOrUpdate lets Hibernate choose between insert and update, so one call serves
				// both new and stored statuses; the callback result is discarded by the caller,
				// hence null.
				session.saveOrUpdate(status);
				mLogger.debug("after saveOrUpdate in doInHibernate with session: " + session);
				return null;
			}
		});
	}
	public List<StatusNode> loadAllStatusNodes(
		final long docId, boolean bTransaction, XWikiContext context)
		throws XWikiException {
		return getStore(context).executeRead(context, bTransaction, new XWikiHibernateBaseStore.HibernateCallback<List<StatusNode>>() {
			public List<StatusNode> doInHibernate(Session session) throws HibernateException {
				// The filter is on the docId part of StatusNode's composite id, so the result is
				// every version row of one document, newest first.
				try {
					// order by version1 desc, version2 desc
					return session
							.createCriteria(StatusNode.class)
							.add(Restrictions.eq("id.docId", docId))
							.addOrder(Order.desc("id.version1"))
							.addOrder(Order.desc("id.version2"))
							.list();
				} catch (IllegalArgumentException ex) {
					mLogger.warn("Invalid status protocol for document " + docId);
					return Collections.emptyList();
				}
			}
		});
	}

	public List<StatusNode> getNewlyPublishedDocuments(
		final Date publishedSince, boolean bTransaction, final XWikiContext context)
		throws XWikiException {
		return getStore(context).executeRead(context, bTransaction, new XWikiHibernateBaseStore.HibernateCallback<List<StatusNode>>() {
			public List<StatusNode> doInHibernate(Session session) throws HibernateException {
				// Selects released nodes whose publish_from lies in the window (publishedSince,
				// now], with now taken when the query is built. Example: with publishedSince 10:00
				// and a run at 12:00, a node from 10:00 is left out, one from 11:30 is in, and one
				// scheduled for 13:00 is not yet returned.
				try {
					// order by version1 desc, version2 desc
					return session
							.createCriteria(StatusNode.class)
							.add(Restrictions.eq("systemStatus", "released"))
							.add(Restrictions.gt("publish_from", publishedSince))
							.add(Restrictions.le("publish_from", new Date()))
							.addOrder(Order.desc("id.version1"))
							.addOrder(Order.desc("id.version2"))
							.list();
				} catch (IllegalArgumentException ex) {
					mLogger.warn("Invalid status protocol for publishedSince " + publishedSince);
					return Collections.emptyList();
				}
			}
		});
	}

	public List<StatusNode> getNewlyUnPublishedDocuments(
		final Date unpublishedSince, boolean bTransaction, final XWikiContext context)
		throws XWikiException {
		return getStore(context).executeRead(context, bTransaction, new XWikiHibernateBaseStore.HibernateCallback<List<StatusNode>>() {
			public List<StatusNode> doInHibernate(Session session) throws HibernateException {
				// Same window as the published query but on publish_to: released nodes whose
				// publication ended after unpublishedSince and no later than now.
				try {
					// order by version1 desc, version2 desc
					return session
							.createCriteria(StatusNode.class)
							.add(Restrictions.eq("systemStatus", "released"))
							.add(Restrictions.gt("publish_to", unpublishedSince))
							.add(Restrictions.le("publish_to", new Date()))
							.addOrder(Order.desc("id.version1"))
							.addOrder(Order.desc("id.version2"))
							.list();
				} catch (IllegalArgumentException ex) {
					mLogger.warn("Invalid status protocol for publishedSince " + unpublishedSince);
					return Collections.emptyList();
				}
			}
		});
	}

    /**
     * The store is resolved from the context on every call, so the instance itself holds no
     * per-wiki state.
     */
    XWikiHibernateStore getStore(XWikiContext context) {
        return context.getWiki().getHibernateStore();
    }
}
