// Stand-in for XWiki 2.x: the old notification manager, which hands document changes on as events.
package com.xpn.xwiki.notify;

import org.xwiki.observation.ObservationManager;
import org.xwiki.observation.event.ActionExecutionEvent;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.web.Utils;

/**
 * Tells the observation manager that an action ran on a document.
 */
public class XWikiNotificationManager
{
    /**
     * Notifies an ActionExecutionEvent of that action with the document as source.
     */
    public void verify(XWikiDocument newdoc, String action, XWikiContext context)
    {
        Utils.getComponent(ObservationManager.class).notify(new ActionExecutionEvent(action),
            newdoc, context);
    }
}
