// Stand-in for XWiki 2.x: what the wiki calls on a plugin.
package com.xpn.xwiki.plugin;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Api;

/**
 * A plugin of the wiki.
 */
public interface XWikiPluginInterface
{
    String getName();

    void init(XWikiContext context);

    void virtualInit(XWikiContext context);

    void flushCache();

    void flushCache(XWikiContext context);

    Api getPluginApi(XWikiPluginInterface plugin, XWikiContext context);
}
