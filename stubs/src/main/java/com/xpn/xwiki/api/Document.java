// Stand-in for XWiki 2.x: the script wrapper of a document.
package com.xpn.xwiki.api;

import org.suigeneris.jrcs.rcs.Version;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

/**
 * A document as scripts see it.
 */
public class Document extends Api
{
    private final XWikiDocument doc;

    public Document(XWikiDocument doc, XWikiContext context)
    {
        super(context);
        this.doc = doc;
    }

    public XWikiDocument getDocument()
    {
        return doc;
    }

    public String getFullName()
    {
        return doc.getFullName();
    }

    public String getContent()
    {
        return doc.getContent();
    }

    public Version[] getRevisions() throws XWikiException
    {
        return doc.getRevisions(context);
    }

    /**
     * @return the document as it was at that revision
     */
    public Document getDocumentRevision(String rev) throws XWikiException
    {
        return new Document(context.getWiki().getDocument(doc, rev, context), context);
    }
}
