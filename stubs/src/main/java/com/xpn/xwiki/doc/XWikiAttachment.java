// Stand-in for XWiki 2.x: a file attached to a document, with its content and version.
package com.xpn.xwiki.doc;

import java.io.Serializable;
import java.net.URLConnection;
import java.util.Date;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * An attachment: file name, content, author, date and version.
 */
public class XWikiAttachment implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private transient XWikiDocument doc;

    private String filename;

    private byte[] content = new byte[0];

    private String author;

    private Date date = new Date();

    private int version = 1;

    public XWikiAttachment()
    {
    }

    public XWikiAttachment(XWikiDocument doc, String filename)
    {
        this.doc = doc;
        this.filename = filename;
    }

    public XWikiDocument getDoc()
    {
        return doc;
    }

    public void setDoc(XWikiDocument doc)
    {
        this.doc = doc;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public byte[] getContent(XWikiContext context) throws XWikiException
    {
        // The context is ignored and the held array itself is returned, whereas real XWiki uses
        // the context to load attachment content from the store when it is not yet loaded.
        return content;
    }

    public void setContent(byte[] content)
    {
        this.content = content;
    }

    public int getFilesize()
    {
        return content.length;
    }

    /**
     * @return the mime type guessed from the file name
     */
    public String getMimeType(XWikiContext context)
    {
        // The context is ignored and the type is guessed from the name through URLConnection,
        // whereas real XWiki asks the servlet engine context for the mime type.
        String mimeType = URLConnection.guessContentTypeFromName(filename.toLowerCase());
        return (mimeType == null) ? "application/octet-stream" : mimeType;
    }

    public String getAuthor()
    {
        return author;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate(Date date)
    {
        this.date = date;
    }

    public String getVersion()
    {
        return "1." + version;
    }

    void incrementVersion()
    {
        version++;
    }

    @Override
    public Object clone()
    {
        try {
            XWikiAttachment copy = (XWikiAttachment) super.clone();
            copy.content = content.clone();
            return copy;
        } catch (CloneNotSupportedException exp) {
            throw new IllegalStateException(exp);
        }
    }
}
