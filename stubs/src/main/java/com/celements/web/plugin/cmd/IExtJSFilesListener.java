// Stand-in for Celements: a listener asked for JavaScript files when a page's list is built.
package com.celements.web.plugin.cmd;

import com.xpn.xwiki.XWikiContext;

/**
 * Adds JavaScript files to a page's list.
 */
public interface IExtJSFilesListener
{
    void beforeAllExtFinish(ExternalJavaScriptFilesCommand jsFileCmd, XWikiContext context);
}
