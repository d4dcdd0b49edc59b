// Stand-in for Celements: builds the list of a page's external JavaScript files.
package com.celements.web.plugin.cmd;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.xpn.xwiki.XWikiContext;

/**
 * The JavaScript files of a page; registered listeners add theirs when the list is built.
 */
public class ExternalJavaScriptFilesCommand
{
    private static final Set<IExtJSFilesListener> LISTENERS =
        new LinkedHashSet<IExtJSFilesListener>();

    private final XWikiContext context;

    private final List<String> files = new ArrayList<String>();

    public ExternalJavaScriptFilesCommand(XWikiContext context)
    {
        this.context = context;
    }

    /**
     * Registers a listener, once.
     */
    public static void addListener(IExtJSFilesListener listener)
    {
        LISTENERS.add(listener);
    }

    /**
     * Adds the file unless the list holds it.
     *
     * @return the script tag of the file, or "" when it was in the list
     */
    public String addExtJSfileOnce(String jsFile)
    {
        if (files.contains(jsFile)) {
            return "";
        }
        files.add(jsFile);
        return "<script type=\"text/javascript\" src=\"" + jsFile + "\"></script>";
    }

    /**
     * Asks every listener for its files.
     *
     * @return the files of the page, in the order they were added
     */
    public List<String> getAllExternalJavaScriptFiles()
    {
        for (IExtJSFilesListener listener : LISTENERS) {
            listener.beforeAllExtFinish(this, context);
        }
        return files;
    }
}
