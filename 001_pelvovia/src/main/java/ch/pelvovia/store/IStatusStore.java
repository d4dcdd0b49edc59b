package ch.pelvovia.store;

import ch.pelvovia.doc.IStatus;
import ch.pelvovia.doc.StatusNode;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

import java.util.Date;
import java.util.List;

/**
 * Persistence for the status nodes of documents. Every method runs through the XWiki Hibernate
 * store, and bTransaction is passed on to that store's read or write execution.
 */
public interface IStatusStore {
	public void saveStatusNode(IStatus status, boolean bTransaction, XWikiContext context)
		throws XWikiException;

	/**
	 * Returns all nodes for one document id, newest version first.
	 */
	public List<StatusNode> loadAllStatusNodes(long id, boolean bTransaction, XWikiContext context)
		throws XWikiException;

	/**
	 * Retrieves a list of status documents that have been published since the given date.
	 */
	public List<StatusNode> getNewlyPublishedDocuments(Date publishedSince, boolean bTransaction, XWikiContext context)
		throws XWikiException;

	/**
	 * Retrieves a list of the documents that have been unpublished since the given date.
	 */
	public List<StatusNode> getNewlyUnPublishedDocuments(Date unpublishedSince, boolean bTransaction, XWikiContext context)
		throws XWikiException;
}
