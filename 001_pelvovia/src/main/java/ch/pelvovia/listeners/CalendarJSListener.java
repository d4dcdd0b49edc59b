/*
 * Adds the calendar widget scripts to a page's external JavaScript list, but only when the request
 * is an edit action or asks for the extended search. In every other case the list is left
 * unchanged.
 */
package ch.pelvovia.listeners;

import com.celements.web.plugin.cmd.ExternalJavaScriptFilesCommand;
import com.celements.web.plugin.cmd.IExtJSFilesListener;
import com.xpn.xwiki.XWikiContext;

public class CalendarJSListener implements IExtJSFilesListener {
	
	public void beforeAllExtFinish(ExternalJavaScriptFilesCommand jsFileCmd,
			XWikiContext context) {
		// The files are added in the order of these calls, starting with the base yahoo-dom-event
		// script and ending with date.js.
		if (needsCalendarJS(context)) {
			jsFileCmd.addExtJSfileOnce(context.getWiki().getSkinFile(
					"celJS/yui/yahoo-dom-event/yahoo-dom-event.js", true,
					context));
			jsFileCmd.addExtJSfileOnce(context.getWiki().getSkinFile(
					"celJS/yui/dragdrop/dragdrop-min.js", true, context));
			jsFileCmd.addExtJSfileOnce(context.getWiki().getSkinFile(
					"celJS/yui/element/element-min.js", true, context));
			jsFileCmd.addExtJSfileOnce(context.getWiki().getSkinFile(
					"celJS/yui/button/button-min.js", true, context));
			jsFileCmd.addExtJSfileOnce(context.getWiki().getSkinFile(
					"celJS/yui/container/container-min.js", true, context));
			jsFileCmd.addExtJSfileOnce(context.getWiki().getSkinFile(
					"celJS/yui/calendar/calendar-min.js", true, context));
			jsFileCmd.addExtJSfileOnce(context.getWiki().getSkinFile(
					"manJS/date.js", true, context));
		}
	}

	/**
	 * True for the action "edit", or when the extendedSearch request parameter is exactly "1". A
	 * missing parameter, or another value such as "true", gives false.
	 */
	boolean needsCalendarJS(XWikiContext context) {
		return "edit".equals(context.getAction())
			|| "1".equals(context.getRequest().getParameter("extendedSearch"));
	}

}
