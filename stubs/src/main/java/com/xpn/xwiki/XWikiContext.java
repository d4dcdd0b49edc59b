// Stand-in for XWiki 2.x: the request context, a Hashtable with the wiki's request state.
package com.xpn.xwiki;

import java.util.Hashtable;

import com.xpn.xwiki.user.api.XWikiUser;
import com.xpn.xwiki.web.XWikiMessageTool;
import com.xpn.xwiki.web.XWikiRequest;
import com.xpn.xwiki.web.XWikiResponse;
import com.xpn.xwiki.doc.XWikiDocument;

/**
 * Context of one request: wiki, database, user, language, action, document, request and response.
 */
public class XWikiContext extends Hashtable<Object, Object>
{
    private static final long serialVersionUID = 1L;

    /**
     * In this stub the values live in fields apart from the Hashtable entries, so get("wiki") and
     * similar keys give null, unlike XWiki, whose setters store them as map entries.
     */
    private transient XWiki wiki;

    private String database = "xwiki";

    private String user = "XWiki.XWikiGuest";

    private String language;

    private String action = "view";

    private transient XWikiDocument doc;

    private transient XWikiRequest request = new XWikiRequest();

    private transient XWikiResponse response = new XWikiResponse();

    private transient XWikiMessageTool messageTool;

    private boolean finished;

    public XWiki getWiki()
    {
        return wiki;
    }

    public void setWiki(XWiki wiki)
    {
        this.wiki = wiki;
    }

    public String getDatabase()
    {
        return database;
    }

    public void setDatabase(String database)
    {
        this.database = database;
    }

    public String getUser()
    {
        return user;
    }

    public void setUser(String user)
    {
        this.user = user;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public XWikiDocument getDoc()
    {
        return doc;
    }

    public void setDoc(XWikiDocument doc)
    {
        this.doc = doc;
    }

    public XWikiRequest getRequest()
    {
        return request;
    }

    public void setRequest(XWikiRequest request)
    {
        this.request = request;
    }

    public XWikiResponse getResponse()
    {
        return response;
    }

    public void setResponse(XWikiResponse response)
    {
        this.response = response;
    }

    /**
     * @return the message tool of the context language, read from the wiki's bundles
     */
    public XWikiMessageTool getMessageTool()
    {
        if (messageTool == null && wiki != null) {
            messageTool = wiki.getMessageTool(language, this);
        }
        return messageTool;
    }

    public void setMessageTool(XWikiMessageTool messageTool)
    {
        this.messageTool = messageTool;
    }

    /**
     * @return the current user as an XWikiUser
     */
    public XWikiUser getXWikiUser()
    {
        return new XWikiUser(user);
    }

    public boolean isFinished()
    {
        return finished;
    }

    public void setFinished(boolean finished)
    {
        this.finished = finished;
    }

    /**
     * Equality and hashing are by identity here, not by entries as Hashtable compares them.
     */
    @Override
    public synchronized boolean equals(Object o)
    {
        return this == o;
    }

    @Override
    public synchronized int hashCode()
    {
        return System.identityHashCode(this);
    }
}
