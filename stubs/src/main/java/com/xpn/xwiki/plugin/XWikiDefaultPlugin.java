// Stand-in for XWiki 2.x: the base class of plugins.
package com.xpn.xwiki.plugin;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Api;

/**
 * Base of a plugin: a name and a class name, and hooks that do nothing.
 */
public class XWikiDefaultPlugin implements XWikiPluginInterface
{
    private String name;

    private final String className;

    public XWikiDefaultPlugin(String name, String className, XWikiContext context)
    {
        this.name = name;
        this.className = className;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getClassName()
    {
        return className;
    }

    public void init(XWikiContext context)
    {
    }

    public void virtualInit(XWikiContext context)
    {
    }

    public void flushCache()
    {
    }

    public void flushCache(XWikiContext context)
    {
        flushCache();
    }

    public Api getPluginApi(XWikiPluginInterface plugin, XWikiContext context)
    {
        return null;
    }
}
