package ch.pelvovia.plugin.lucene;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.XWiki;
import com.xpn.xwiki.plugin.lucene.SearchResults;

/**
 * The script face of Lucene search results.
 */
public class PelvoviaSearchResults {

  public PelvoviaSearchResults(SearchResults searchResults, XWiki xwiki, XWikiContext context) {
    throw new UnsupportedOperationException("J21 full-text search and feed title");
  }

}
