/*
 * Sends one notification mail from the current context user to a named recipient through the
 * celementsweb plugin. Both addresses come from the email field of each user's XWiki.XWikiUsers
 * object. If either object is missing, or loading fails with an XWikiException, the problem is
 * logged and no mail is sent. XWikiExceptions from this path do not reach the caller.
 */
package ch.pelvovia.notification;

import com.celements.web.plugin.CelementsWebPlugin;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MailNotificationSender {

	private static Log mLogger = LogFactory.getFactory().getInstance(MailNotificationSender.class);
	
	public void sendNotification(String nextAuthor, String subject, 
			String htmlContent, String textContent, XWikiContext context) {
		CelementsWebPlugin celementsweb = (CelementsWebPlugin) context.getWiki().getPlugin(
				"celementsweb", context);
		try {		
			XWikiDocument userDoc = context.getWiki().getDocument(context.getUser(),
					context);
			// The sender must have an XWikiUsers object. A context user without one leads to the
			// error branch below, and the recipient is then not looked up at all.
			if (userDoc != null && (userDoc.getObject("XWiki.XWikiUsers") != null)) {
				BaseObject userObj = userDoc.getObject("XWiki.XWikiUsers");
				String from = userObj.getStringValue("email");
			
				XWikiDocument nextAuthorDoc = context.getWiki().getDocument(nextAuthor,
						context);
				BaseObject nextAuthorObj = nextAuthorDoc.getObject("XWiki.XWikiUsers");			
				// Returns without sending. For example, the "N/A" recipient name, or a user
				// without XWikiUsers object, is logged as an invalid recipient.
				if (nextAuthorObj == null) {
					mLogger.error("Invalid recipient " + nextAuthor + ": Failed to send email notification for "
							+ context.getDoc() + " subject: " + subject);
					return;
				}
				String to = nextAuthorObj.getStringValue("email");
	
				// The sender address is passed twice, and every other optional argument is null or
				// false.
				celementsweb.sendMail(from, from, to, null, null, 
						subject, htmlContent, textContent, null, null, false, context);
				mLogger.debug("successfully send email notification for " + context.getDoc() 
						+ " subject: " + subject + " content: " + htmlContent);
			} else {
				mLogger.error("Invalid User: Failed to send email notification for " + context.getDoc() 
						+ " with currentUser " + context.getUser() + " subject: " + subject 
						+ " content: " + htmlContent);
		
			}
		} catch (XWikiException exp) {
			mLogger.error("Failed to send email notification for " + context.getDoc() 
					+ " with currentUser " + context.getUser() + " subject: " + subject 
					+ " content: " + htmlContent, exp);
		}
	}
	
}
