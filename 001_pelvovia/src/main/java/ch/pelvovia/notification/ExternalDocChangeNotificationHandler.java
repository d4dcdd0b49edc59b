/*
 * Emails a document's owner when an external document change event names that document. The
 * recipient is the owner read from the document's metadata object. The context language is
 * switched to the owner's admin language and both documents are exposed to Velocity. The subject
 * and the HTML and text bodies are then rendered in that language and handed to
 * MailNotificationSender. The language is restored in a finally block, so a failure while building
 * or sending the mail does not leave the shared context in the owner's language. Other event types
 * are ignored.
 */
package ch.pelvovia.notification;

import ch.pelvovia.api.DocumentApi;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.events.EEventType;
import ch.pelvovia.events.ExternalDocChangeEvent;
import ch.pelvovia.events.IManEvent;
import ch.pelvovia.events.IManListener;

import com.celements.web.navigation.NavigationApi;
import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

public class ExternalDocChangeNotificationHandler implements IManListener {

	/**
	 * Full names of the wiki documents that hold the mail templates. A missing template document
	 * yields an empty body rather than an error.
	 */
	static final String CHANGE_NOTIFICATION_MAIL_HTML = 
		"Tools.ExternalDocChangeNotificationMailHTML";

	static final String CHANGE_NOTIFICATION_MAIL_TEXT = 
		"Tools.ExternalDocChangeNotificationMailText";

	private static Log mLogger = LogFactory.getFactory().getInstance(
			ExternalDocChangeNotificationHandler.class);
	
	private MailNotificationSender mailSender;

	MailNotificationSender getMailSender() {
		if (mailSender == null) {
			mailSender = new MailNotificationSender();
		}
		return mailSender;
	}
	
	private IWebUtils celWebUtils;

	/**
	 * Language saved by fixContext and restored after sending. It lives in a field, so each
	 * fixContext call must pair with its restore within one notifyManEvent call.
	 */
	private String oldLanguage;

	@Override
	public void notifyManEvent(IManEvent<?, ?> newEvent) {
		if (newEvent.getEventType() == EEventType.externalDocChange) {
			ExternalDocChangeEvent extDocChangeEvent = (ExternalDocChangeEvent) newEvent;
			IDocument manDoc = extDocChangeEvent.getObject();
			mLogger.debug("received Pelvovia external doc change event for "
					+ manDoc.getFullName() + "," + manDoc.getDocLanguage()
					+ " caused by a change in "
					+ extDocChangeEvent.getBefore().getFullName()
					+ " and responsible " + getDocOwner(extDocChangeEvent)
					+ " context user " + extDocChangeEvent.getContext().getUser());
			XWikiContext context = extDocChangeEvent.getContext();
			try {
				// Must run before getSubject and getEmailText, since both read the language and
				// Velocity variables it sets.
				fixContext(extDocChangeEvent, context);
				getMailSender().sendNotification(getDocOwner(extDocChangeEvent),
						getSubject(context, manDoc), getEmailText(CHANGE_NOTIFICATION_MAIL_HTML, context), 
						getEmailText(CHANGE_NOTIFICATION_MAIL_TEXT, context), context);
			} finally {
				context.setLanguage(oldLanguage);
			}
			mLogger.debug("processed Pelvovia external doc change event: "
					+ manDoc.getFullName() + "," + manDoc.getDocLanguage()
					+ " caused by a change in "
					+ extDocChangeEvent.getBefore().getFullName());
		}
	}
	
	void fixContext(ExternalDocChangeEvent extDocChangeEvent,
			XWikiContext context) {
		// Saved before the switch so notifyManEvent can restore it. Example: if the owner's admin
		// language is "fr" and the request runs in "de", the subject and bodies are rendered in
		// "fr" and the context returns to "de" afterwards.
		oldLanguage = context.getLanguage();
		context.setLanguage(getAdminLanguage(getDocOwner(extDocChangeEvent),
				context));
		VelocityContext vcontext = (VelocityContext) context.get("vcontext");
		// Without a Velocity context, man_changed_doc and man_notify_doc are simply not set.
		// Man_changed_doc wraps the event's after value, and man_notify_doc wraps the notified
		// document.
		if (vcontext != null) {
			vcontext.put("man_changed_doc", new DocumentApi(
					extDocChangeEvent.getAfter(), context));
			vcontext.put("man_notify_doc", new DocumentApi(extDocChangeEvent
					.getObject(), context));
		}
	}

	private String getAdminLanguage(String docOwner, XWikiContext context) {
		return getWebUtils().getAdminLanguage(docOwner, context);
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
		// Existence is checked first, so an absent template gives "" without a lookup. The content
		// is translated for the context language and then interpreted against the current context
		// document. A load failure is logged and also gives "".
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
		String menuName = NavigationApi.createNavigation(context
				).getMultilingualMenuNameOnly(manDoc.getFullName(),
				context.getLanguage());
		List<String> paramList = new ArrayList<String>();
		paramList.add(menuName);
		return context.getMessageTool().get(
				"man_mail_notification_extDokChange_subject",
				paramList);
	}

	private String getDocOwner(ExternalDocChangeEvent extDocChangeEvent) {
		BaseObject metaDataObj = extDocChangeEvent.getObject().getMetaDataObject(extDocChangeEvent.getContext());
		// Without a metadata object, the literal "N/A" is used as the recipient, both in the log
		// line and in the call to the mail sender.
		if (metaDataObj != null) {
			return metaDataObj.getStringValue("owner");
		} else {
			return "N/A";
		}
	}

	void inject_MailNotificationSender(MailNotificationSender testSender) {
		this.mailSender = testSender;
	}

}
