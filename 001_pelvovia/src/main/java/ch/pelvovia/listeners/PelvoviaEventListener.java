/*
 * Handles status change events in two steps. When the new system status is "released", the
 * document's includes are set to their active revisions. Then, for every status change, the
 * document's publication is checked at the current time. Other event types are ignored. The
 * checker is the plugin's intern checker, fetched lazily through the event context and cached in a
 * field. A failed freeze is logged and does not stop the publication check.
 */
package ch.pelvovia.listeners;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.events.EEventType;
import ch.pelvovia.events.IManEvent;
import ch.pelvovia.events.IManListener;
import ch.pelvovia.events.StatusChangedEvent;
import ch.pelvovia.infoobject.InfoObject;
import ch.pelvovia.plugin.PelvoviaPlugin;
import ch.pelvovia.publishing.ICheckPublications;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PelvoviaEventListener implements IManListener {

	private static Log mLogger = LogFactory.getFactory().getInstance(
			PelvoviaEventListener.class);
	
	private ICheckPublications checkPubInstance;
	
	@Override
	public void notifyManEvent(IManEvent<?, ?> newEvent) {
		if (newEvent.getEventType() == EEventType.statusChanged) {
			StatusChangedEvent statChangedEvent = (StatusChangedEvent) newEvent;
			mLogger.debug("received Pelvovia statusChanged event for "
					+ statChangedEvent.getObject().getFullName()
					+ " with old systemStatus "
					+ newEvent.getBefore()
					+ " and new systemStatus "
					+ newEvent.getAfter());
			// The comparison is exact and case sensitive, so "Released" or a null status skips the
			// freeze. Calling equals on the literal keeps a null status from throwing.
			if ("released".equals(statChangedEvent.getAfter().getSystemStatus())) {
				IDocument manDoc = statChangedEvent.getObject();
				try {
					InfoObject.getInstance(newEvent.getContext()).setIncludesToActiveRevisions(
							manDoc.getXWikiDocument(), newEvent.getContext());
					mLogger.debug("freezed info object and variable versions for ["
							+ manDoc.getFullName() + "] in ["
							+ manDoc.getXWikiDocument().getLanguage() + "].");
				} catch (XWikiException e) {
					mLogger.error("Failed to freeze InfoObjectRevisions", e);
				}
			}
			// Runs for every status change, released or not, after the freeze attempt has
			// finished, whether it succeeded or failed.
			IDocument manDoc = statChangedEvent.getObject();
			getCheckPubInstance(newEvent.getContext()).checkOneDoc(new Date(),
					manDoc, newEvent.getContext());
			mLogger.debug("processed Pelvovia statusChanged event: "
					+ manDoc.getFullName() + " in ["
					+ manDoc.getXWikiDocument().getLanguage()
					+ "] with new systemStatus " + newEvent.getAfter());
		}
	}

	/**
	 * Uses getInternCheckPublicationsInstance, unlike the external publication listener. An
	 * injected checker is kept and never replaced.
	 */
	private ICheckPublications getCheckPubInstance(XWikiContext context) {
		if (checkPubInstance == null) {
			checkPubInstance = getPelvoviaPlugin(context).getInternCheckPublicationsInstance();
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
