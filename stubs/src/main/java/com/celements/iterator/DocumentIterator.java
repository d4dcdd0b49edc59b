// Stand-in for Celements: iterates over documents given by full name.
package com.celements.iterator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

/**
 * Loads the documents of a list of full names one after the other.
 */
public class DocumentIterator implements Iterable<XWikiDocument>
{
    private final XWikiContext context;

    private List<String> docList = new ArrayList<String>();

    public DocumentIterator(XWikiContext context)
    {
        this.context = context;
    }

    public void setDocList(List<String> docList)
    {
        this.docList = docList;
    }

    @Override
    public Iterator<XWikiDocument> iterator()
    {
        final Iterator<String> names = docList.iterator();
        return new Iterator<XWikiDocument>() {
            public boolean hasNext()
            {
                return names.hasNext();
            }

            public XWikiDocument next()
            {
                try {
                    return context.getWiki().getDocument(names.next(), context);
                } catch (XWikiException exp) {
                    throw new IllegalStateException(exp);
                }
            }
        };
    }
}
