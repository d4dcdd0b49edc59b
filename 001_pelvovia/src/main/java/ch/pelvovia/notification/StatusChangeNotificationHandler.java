/*
 * Emails the next author of a document when its status changes, unless that next author is the
 * user who made the change. For a statusChanged event, the recipient is the next_author of the
 * event's after value. The context language is switched to that user's admin language and the
 * document is exposed to Velocity. The subject and the HTML and text bodies are then rendered and
 * passed to MailNotificationSender. The language is restored in a finally block. Other event types
 * are ignored.
 */
package ch.pelvovia.notification;

import ch.pelvovia.api.DocumentApi;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.events.EEventType;
import ch.pelvovia.events.IManEvent;
import ch.pelvovia.events.IManListener;
import ch.pelvovia.events.StatusChangedEvent;

import com.celements.web.navigation.NavigationApi;
import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

public class StatusChangeNotificationHandler implements IManListener {

	/**
	 * Template document names. A missing template yields an empty body.
	 */
	static final String CHANGE_NOTIFICATION_MAIL_HTML = 
		"Tools.StatusChangeNotificationMailHTML";

	static final String CHANGE_NOTIFICATION_MAIL_TEXT = 
		"Tools.StatusChangeNotificationMailText";

	private static Log mLogger = LogFactory.getFactory().getInstance(
			StatusChangeNotificationHandler.class);
	
	private MailNotificationSender mailSender;

	MailNotificationSender getMailSender() {
		if (mailSender == null) {
			mailSender = new MailNotificationSender();
		}
		return mailSender;
	}
	
	private IWebUtils celWebUtils;

	/**
	 * Shared between fixContext and the finally block of notifyManEvent. Each fixContext call
	 * overwrites it.
	 */
	private String oldLanguage;

	@Override
	public void notifyManEvent(IManEvent<?, ?> newEvent) {
		if (newEvent.getEventType() == EEventType.statusChanged) {
			StatusChangedEvent changeStatEvent = (StatusChangedEvent) newEvent;
			IDocument manDoc = changeStatEvent.getObject();
			mLogger.debug("received Pelvovia statusChanged event for "
					+ manDoc.getFullName()
					+ " with old nextAuthor "
					+ changeStatEvent.getBefore().getNext_author()
					+ " and new nextAuthor "
					+ getNextAuthor(changeStatEvent)
					+ " context user " + changeStatEvent.getContext().getUser());
			XWikiContext context = changeStatEvent.getContext();
			// Example: if XWiki.UserA sets XWiki.UserB as next author, UserB is mailed. If UserA
			// names itself, no mail is sent, but the processed line is still logged. The
			// comparison is exact, so a differently written user name counts as another user.
			if (!getNextAuthor(changeStatEvent).equals(context.getUser())) {
				try {
					// Must precede getSubject and getEmailText, which read the switched language
					// and the man_changed_doc variable.
					fixContext(changeStatEvent, context);
					getMailSender().sendNotification(getNextAuthor(changeStatEvent),
							getSubject(context, manDoc), getEmailText(CHANGE_NOTIFICATION_MAIL_HTML, context), 
							getEmailText(CHANGE_NOTIFICATION_MAIL_TEXT, context), context);
				} finally {
					context.setLanguage(oldLanguage);
				}
			}
			mLogger.debug("processed Pelvovia statusChanged event: "
					+ manDoc.getFullName() + " in ["
					+ manDoc.getXWikiDocument().getLanguage()
					+ "] with new systemStatus "
					+ changeStatEvent.getAfter().getSystemStatus());
		}
	}

	private String getAdminLanguage(String nextAuthor, XWikiContext context) {
		return getWebUtils().getAdminLanguage(nextAuthor, context);
	}

	private IWebUtils getWebUtils() {
		if (celWebUtils == null) {
			celWebUtils = WebUtils.getInstance();
		}
		return celWebUtils;
	}

	void injectWebUtils(IWebUtils webUtils) {
		celWebUtils = webUtils;
	}

	String getEmailText(String emailDocFN, XWikiContext context) {
		if (context.getWiki().exists(emailDocFN, context)) {
			try {
				XWikiDocument emailTextDoc = context.getWiki().getDocument(emailDocFN, context);
				String emailContent = emailTextDoc.getTranslatedContent(context) ;
				String emailText = context.getWiki().getRenderingEngine(
						).interpretText(emailContent, context.getDoc(), context);
				mLogger.debug("getEmailText: " + emailDocFN + " for [" + context.getLanguage() 
						+ "] got Text [" + emailContent + " rendered Text [" + emailText + "]");
				return emailText;
			} catch (XWikiException exp) {
				mLogger.error("Failed to retrieve emailText for [" + emailDocFN + "].", exp);
				return "";
			}
		} else {
			return "";
		}
	}

	String getSubject(XWikiContext context, IDocument manDoc) {
		// The menu name is taken in the context language, which fixContext has already switched to
		// the recipient's admin language. It becomes the only parameter of the
		// man_mail_notification_subject message.
		String menuName = NavigationApi.createNavigation(context
				).getMultilingualMenuNameOnly(manDoc.getFullName(),
				context.getLanguage());
		List<String> paramList = new ArrayList<String>();
		paramList.add(menuName);
		return context.getMessageTool().get(
				"man_mail_notification_subject",
				paramList);
	}

	private String getNextAuthor(StatusChangedEvent changeStatEvent) {
		return changeStatEvent.getAfter().getNext_author();
	}

	void inject_MailNotificationSender(MailNotificationSender testSender) {
		this.mailSender = testSender;
	}

	/**
	 * Unlike the external change handler, this sets only man_changed_doc, and it wraps the event's
	 * document itself.
	 */
	void fixContext(StatusChangedEvent changeStatEvent, XWikiContext context) {
		oldLanguage = context.getLanguage();
		context.setLanguage(getAdminLanguage(getNextAuthor(changeStatEvent),
				context));
		VelocityContext vcontext = (VelocityContext) context.get("vcontext");
		if (vcontext != null) {
			vcontext.put("man_changed_doc", new DocumentApi(
					changeStatEvent.getObject(), context));
		}
	}

}
