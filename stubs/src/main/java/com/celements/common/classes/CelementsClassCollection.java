// Stand-in for Celements: the base of a collection of class definitions kept up to date.
package com.celements.common.classes;

import org.apache.commons.logging.Log;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

/**
 * Creates or updates the class documents of a collection.
 */
public abstract class CelementsClassCollection
{
    /**
     * Creates or updates the classes of the collection.
     */
    public void runUpdate(XWikiContext context) throws XWikiException
    {
        getLogger().debug("updating classes of " + getConfigName());
        initClasses(context);
    }

    /**
     * Saves the class document when it needs an update.
     */
    protected void setContentAndSaveClassDocument(XWikiDocument doc, boolean needsUpdate,
        XWikiContext context) throws XWikiException
    {
        if (needsUpdate) {
            doc.setContent(" ");
            context.getWiki().saveDocument(doc, "class update", true, context);
        }
    }

    public abstract String getConfigName();

    protected abstract Log getLogger();

    protected abstract void initClasses(XWikiContext context) throws XWikiException;
}
