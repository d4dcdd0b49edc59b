// Stand-in for XWiki 2.x: the script wrapper of an attachment.
package com.xpn.xwiki.api;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiAttachment;

/**
 * An attachment as scripts see it.
 */
public class Attachment extends Api
{
    private final Document doc;

    private final XWikiAttachment attachment;

    public Attachment(Document doc, XWikiAttachment attachment, XWikiContext context)
    {
        super(context);
        this.doc = doc;
        this.attachment = attachment;
    }

    public Document getDocument()
    {
        return doc;
    }

    public XWikiAttachment getAttachment()
    {
        return attachment;
    }

    public String getFilename()
    {
        return attachment.getFilename();
    }
}
