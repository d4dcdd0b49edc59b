/*
 * Reacts to status protocol change events by rechecking the publication of the affected document
 * at the current time, and ignores events of every other type. The publication checker is looked
 * up lazily from the pelvovia plugin through the event's context and kept in a field. The first
 * handled event therefore fixes which checker all later events use. Tests can preset the checker
 * with inject_CheckPubInstance before any event arrives.
 */
package ch.pelvovia.listeners;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.events.EEventType;
import ch.pelvovia.events.IManEvent;
import ch.pelvovia.events.IManListener;
import ch.pelvovia.events.StatusProtocolChangedEvent;
import ch.pelvovia.plugin.PelvoviaPlugin;
import ch.pelvovia.publishing.ICheckPublications;

import com.xpn.xwiki.XWikiContext;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExternalPublicationEventListener implements IManListener {

	private static Log mLogger = LogFactory.getFactory().getInstance(
			ExternalPublicationEventListener.class);
	
	/**
	 * Null until the first handled event or an injection. It holds the plugin's external checker
	 * from getCheckPublicationsInstance, not the intern one.
	 */
	private ICheckPublications checkPubInstance;

	@Override
	public void notifyManEvent(IManEvent<?, ?> newEvent) {
		// The cast below is reached only for statusProtocolChanged events, which must therefore be
		// StatusProtocolChangedEvent instances.
		if (newEvent.getEventType() == EEventType.statusProtocolChanged) {
			StatusProtocolChangedEvent statChangedEvent = (StatusProtocolChangedEvent) newEvent;
			mLogger.debug("received oneContent statusProtocolChanged event for "
					+ statChangedEvent.getObject().getFullName()
					+ " with old systemStatus "
					+ newEvent.getBefore()
					+ " and new systemStatus "
					+ newEvent.getAfter());

			IDocument manDoc = statChangedEvent.getObject();
			getCheckPubInstance(newEvent.getContext()).checkOneDoc(new Date(),
					manDoc, newEvent.getContext());

			mLogger.debug("processed oneContent statusProtocolChanged event: "
					+ manDoc.getFullName() + " in ["
					+ manDoc.getXWikiDocument().getLanguage()
					+ "] with new systemStatus " + newEvent.getAfter());
		}
	}

	/**
	 * The checker comes from the pelvovia plugin on first use and is cached for the lifetime of
	 * this listener. A checker set through inject_CheckPubInstance is never replaced.
	 */
	private ICheckPublications getCheckPubInstance(XWikiContext context) {
		if (checkPubInstance == null) {
			checkPubInstance = getPelvoviaPlugin(context).getCheckPublicationsInstance();
		}
		return checkPubInstance;
	}

	private PelvoviaPlugin getPelvoviaPlugin(XWikiContext context) {
		return (PelvoviaPlugin) context.getWiki().getPlugin("pelvovia", context);
	}

	void inject_CheckPubInstance(ICheckPublications checkPubInstance) {
		this.checkPubInstance = checkPubInstance;
	}

}
