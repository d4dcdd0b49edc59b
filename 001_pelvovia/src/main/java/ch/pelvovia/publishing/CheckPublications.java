/*
 * Supplies the abstract publication checker with the documents, time rules and filter used for
 * external publication, and registers as an event listener under the name "externalPublication".
 * Candidates are status entries newly published or unpublished within the last six months, read
 * from a lazily created status store. Publication is decided from the latest major status: now
 * must lie after its publish-from date and before the end of its publish-to day.
 */
package ch.pelvovia.publishing;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;
import ch.pelvovia.store.IStatusStore;
import ch.pelvovia.store.StatusHibernateStore;

import com.celements.common.store.CelementsDefaultStore;
import com.celements.common.store.ICelementsStoreInterface;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xwiki.component.annotation.Component;
import org.xwiki.observation.EventListener;
import org.xwiki.observation.event.DocumentDeleteEvent;
import org.xwiki.observation.event.DocumentSaveEvent;
import org.xwiki.observation.event.DocumentUpdateEvent;
import org.xwiki.observation.event.Event;

@Component("externalPublication")
public class CheckPublications extends AbstractCheckPublications implements EventListener {
	
	private static Log mLogger = LogFactory.getFactory().getInstance(CheckPublications.class);

	private IStatusStore statusStore;

	public ICelementsStoreInterface getCelStore(XWikiContext context) {
		return CelementsDefaultStore.getCelementsStore(context);
	}

	@Override
	protected Set<IStatus> getDocIdsToCheck(XWikiContext context) 
			throws XWikiException {
    	// Both queries are merged into one set, so an entry returned by both appears once, as far
    	// as IStatus equality allows.
    	Set<IStatus> statusNodeList = new HashSet<IStatus>();
    	statusNodeList.addAll(getStatusStore().getNewlyPublishedDocuments(
    			getLastCheckDate(), true, context));
    	statusNodeList.addAll(getStatusStore().getNewlyUnPublishedDocuments(
    			getLastCheckDate(), true, context));
    	return statusNodeList;
	}

	/**
	 * The cutoff is recomputed on each call: the same time of day six months back, with the day of
	 * month clamped to that month's length.
	 */
	private Date getLastCheckDate() {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, -6);
		return cal.getTime();
	}

	/**
	 * The store is fetched on first use and kept; a store already assigned to the field is used as
	 * is.
	 */
	IStatusStore getStatusStore() {
		if (statusStore == null) {
			statusStore = StatusHibernateStore.getInstance();
		}
		return statusStore;
	}

	@Override
	protected boolean shouldBePublished(Date now, IDocument doc,
			IStatus lastMajorStatus, XWikiContext context) {
		if ((lastMajorStatus != null)
				&& !"struct_deleted".equals(lastMajorStatus.getSystemStatus())) {
			// Both comparisons are strict, so a status whose publish-from equals now is not yet
			// published.
			if ((lastMajorStatus.getPublish_from().before(now))
					&& (getFixedPublishToDate(lastMajorStatus).after(now)) && (!lastMajorStatus.getSystemStatus()
					.equals("struct_deleted"))) {
				mLogger.debug("shouldBePublished: yes, " + now
						+ " pubFrom [" + lastMajorStatus.getPublish_from()
						+ "] pubTo [" + getFixedPublishToDate(lastMajorStatus)
						+ "], systemstatus ["
						+ lastMajorStatus.getSystemStatus() + "].");
				return true;
			} else {
				mLogger.debug("shouldBePublished: no, " + now
						+ " pubFrom [" + lastMajorStatus.getPublish_from()
						+ "] pubTo [" + getFixedPublishToDate(lastMajorStatus)
						+ "], systemstatus ["
						+ lastMajorStatus.getSystemStatus() + "].");
				return false;
			}
		} else {
			// Without a major status there is nothing to publish from. A struct_deleted status,
			// which may have no publish dates, is never published.
			return false;
		}
	}

	/**
	 * A publish-to at 08:00 becomes 23:59:59 of the same day, so the document stays published
	 * through its whole last day; milliseconds keep their original value.
	 */
	Date getFixedPublishToDate(IStatus lastMajorStatus) {
		Calendar pubCal = Calendar.getInstance();
		pubCal.setTime(lastMajorStatus.getPublish_to());
		pubCal.set(Calendar.HOUR_OF_DAY, 23);
		pubCal.set(Calendar.MINUTE, 59);
		pubCal.set(Calendar.SECOND, 59);
		return pubCal.getTime();
	}

	@Override
	protected Log getLogger() {
		return mLogger;
	}
	
	/**
	 * A fresh list is built on each call, holding one update, one save and one delete event.
	 */
	public List<Event> getEvents() {
		getLogger().info("getEvents: registering for update, save and delete events.");
        return Arrays.<Event>asList(new DocumentUpdateEvent(), new DocumentSaveEvent(), new DocumentDeleteEvent());
    }

	/**
	 * Same string as the component hint above.
	 */
	public String getName() {
		return "externalPublication";
	}

	public void onEvent(Event event, Object source, Object data) {
    }

	/**
	 * Accepts a document for handling exactly when it reports intern publication.
	 */
	@Override
	protected boolean isHandleDocument(IDocument doc,
			XWikiContext context) {
		return doc.isInternPublication();
	}

}
