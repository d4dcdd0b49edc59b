// Stand-in for XWiki 2.x: the script API of the Lucene plugin.
package com.xpn.xwiki.plugin.lucene;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Api;

/**
 * Runs full-text searches over the wiki's documents.
 */
public class LucenePluginApi extends Api
{
    public LucenePluginApi(XWikiContext context)
    {
        super(context);
    }

    /**
     * @return the documents of those wikis and languages that the Lucene query finds
     */
    public SearchResults getSearchResults(String query, String sortField, String virtualWikiNames,
        String languages)
    {
        throw new UnsupportedOperationException("J21 full-text search");
    }
}
