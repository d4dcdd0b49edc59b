// Stand-in for XWiki 2.x: the Lucene plugin, known to the wiki as "lucene".
package com.xpn.xwiki.plugin.lucene;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.plugin.XWikiDefaultPlugin;
import com.xpn.xwiki.plugin.XWikiPluginInterface;

/**
 * The plugin behind $xwiki.lucene; its script API does the searching.
 */
public class LucenePlugin extends XWikiDefaultPlugin
{
    public LucenePlugin(String name, String className, XWikiContext context)
    {
        super(name, className, context);
    }

    @Override
    public String getName()
    {
        return "lucene";
    }

    @Override
    public Api getPluginApi(XWikiPluginInterface plugin, XWikiContext context)
    {
        return new LucenePluginApi(context);
    }
}
