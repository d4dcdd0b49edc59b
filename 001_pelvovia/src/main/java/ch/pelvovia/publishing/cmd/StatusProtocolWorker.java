package ch.pelvovia.publishing.cmd;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;
import ch.pelvovia.doc.StatusNodeId;
import ch.pelvovia.events.ListenerRegistery;
import ch.pelvovia.events.StatusProtocolChangedEvent;
import ch.pelvovia.plugin.PelvoviaPlugin;
import ch.pelvovia.store.IStatusStore;
import ch.pelvovia.store.StatusHibernateStore;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Publication command that copies the status entries of the authoring
 * document which are newer than the last published version to the status
 * protocol of the publication document, and fires a
 * {@link ch.pelvovia.events.StatusProtocolChangedEvent} if the status of
 * the publication changed.
 * 
 * The run method is synchronized because it keeps its working state in
 * instance fields.
 */
public class StatusProtocolWorker implements IPublicationCommand {

	private static Log mLogger = LogFactory.getFactory().getInstance(
			StatusProtocolWorker.class);

	private static IStatusStore statusStore;

	private List<? extends IStatus> statusHistoryPub;
	private IDocument publishDoc;
	private XWikiContext context;
	private IDocument authDoc;
	private List<? extends IStatus> statusHistoryAuth;

	/**
	 * {@inheritDoc}
	 */
	public synchronized void run(IDocument authDoc, IDocument publishDoc,
			XWikiContext context) throws XWikiException {
		mLogger.trace("start run: with authDoc " + authDoc.getFullName()
				+ " publishDoc " + publishDoc.getFullName());
		// Cached histories are reset so a previous run's lists are not reused.
		init(authDoc, publishDoc, context);
		IStatus statusBefore = publishDoc.getStatus(context);
		// This is {0, 0} when the publication has no history, so every authoring status gets
		// copied.
		Integer[] lastVersionPublished = getLastVersionPublished();
		IStatus statusAfter = null;
		/* the last published version gets compared to every status
		 * of the authoring document's status history
		 */
		for (IStatus status : getStatusHistoryAuth()) {
			if (isGreaterThanVersion(status, lastVersionPublished)) {
				/* a status newer than the last published version gets:
				 * - converted to a publication status
				 * - saved in the store (protocol)
				 */
				mLogger.debug("run: copying status: " + status);
				IStatus pubStatus = status.clone();
				// adjust status parts
				pubStatus.setId(new StatusNodeId(publishDoc.getDocId(),
						pubStatus.getId().getVersion()));
				pubStatus.setMainRevision(publishDoc.getMainXWikiDocument(
						context).getVersion());
				pubStatus.setRevision(publishDoc.getXWikiDocument()
						.getVersion());
				mLogger.debug("run: copying status: " + pubStatus);
				getStatusStore().saveStatusNode(pubStatus, true, context);
				// Only the first copied status is kept, so the order of the authoring history
				// decides which status the event reports.
				if (statusAfter == null) {
					statusAfter = pubStatus;
				}
			}
		}
		// The event fires only when something was copied and it differs from the status before.
		if ((statusAfter != null) && (!statusAfter.equals(statusBefore))) {
			getListenerRegistery(context).notifyEvent(
					new StatusProtocolChangedEvent(statusBefore, statusAfter,
							publishDoc, context));
		}
		mLogger.trace("finish run: with authDoc " + authDoc.getFullName()
				+ " publishDoc " + publishDoc.getFullName());
	}

	ListenerRegistery getListenerRegistery(XWikiContext context) {
		PelvoviaPlugin manPlugin = (PelvoviaPlugin) context.getWiki()
				.getPlugin("pelvovia", context);
		return manPlugin.getEventListenerRegistery();
	}

	private Integer[] getLastVersionPublished() {
		Integer[] lastVersionPublished = { 0, 0 };
		if (!(getStatusHistoryPub().isEmpty())) {
			// A non-empty history is taken to mean getStatus returns a value here.
			lastVersionPublished = publishDoc.getStatus(context).getId()
					.getVersion();
		}
		return lastVersionPublished;
	}

	/**
	 * The store is static and created on first use; setStatusStore_inject replaces it for all
	 * instances.
	 */
	static IStatusStore getStatusStore() {
		if (statusStore == null) {
			statusStore = StatusHibernateStore.getInstance();
		}
		return statusStore;
	}

	public static void setStatusStore_inject(IStatusStore testStatusStore) {
		statusStore = testStatusStore;
	}

	void init(IDocument authDoc, IDocument publishDoc, XWikiContext context) {
		this.statusHistoryAuth = null;
		this.statusHistoryPub = null;
		this.publishDoc = publishDoc;
		this.authDoc = authDoc;
		this.context = context;
	}

	public List<? extends IStatus> getStatusHistoryAuth() {
		if (statusHistoryAuth == null) {
			statusHistoryAuth = authDoc.getStatusHistory(context);
			mLogger.trace("getStatusHistoryAuth: " + statusHistoryAuth + " , "
					+ statusHistoryAuth.size());
		}
		return statusHistoryAuth;
	}

	public List<? extends IStatus> getStatusHistoryPub() {
		if (statusHistoryPub == null) {
			statusHistoryPub = publishDoc.getStatusHistory(context);
		}
		return statusHistoryPub;
	}

	/**
	 * This compares only [major, minor] in order: 2.0 is newer than 1.5, 1.3 is newer than 1.2,
	 * and equal versions are not newer.
	 */
	boolean isGreaterThanVersion(IStatus status, Integer[] lastVersionPublished) {
		return ((lastVersionPublished[0].intValue() < status.getId()
				.getVersion()[0].intValue()) || ((lastVersionPublished[0]
				.intValue() == status.getId().getVersion()[0].intValue()) && (lastVersionPublished[1]
				.intValue() < status.getId().getVersion()[1].intValue())));
	}

}
