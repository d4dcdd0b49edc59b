// Stand-in for XWiki 2.x: the results of a Lucene search.
package com.xpn.xwiki.plugin.lucene;

import java.util.ArrayList;
import java.util.List;

/**
 * The full names of the documents a search found, best first.
 */
public class SearchResults
{
    private final List<String> fullNames;

    public SearchResults(List<String> fullNames)
    {
        this.fullNames = new ArrayList<String>(fullNames);
    }

    public int getHitcount()
    {
        return fullNames.size();
    }

    public List<String> getFullNames()
    {
        return fullNames;
    }
}
