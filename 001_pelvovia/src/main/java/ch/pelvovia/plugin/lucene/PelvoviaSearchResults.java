package ch.pelvovia.plugin.lucene;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.api.XWiki;
import com.xpn.xwiki.plugin.lucene.SearchResults;

import java.util.ArrayList;
import java.util.List;

/**
 * The script face of Lucene search results: the hit count and the found documents, a page at a
 * time.
 */
public class PelvoviaSearchResults {

  private SearchResults searchResults;

  private XWiki xwiki;

  public PelvoviaSearchResults(SearchResults searchResults, XWiki xwiki, XWikiContext context) {
    this.searchResults = searchResults;
    this.xwiki = xwiki;
  }

  /**
   * @return the number of documents found
   */
  public int getHitcount() {
    return searchResults.getHitcount();
  }

  /**
   * @param start index of the first result to give, counted from 0
   * @param items the most results to give
   * @return the found documents from start on, best first, at most items of them
   */
  public List<Document> getResults(int start, int items) throws XWikiException {
    List<String> fullNames = searchResults.getFullNames();
    List<Document> results = new ArrayList<Document>();
    for (int i = Math.max(0, start); (i < fullNames.size()) && (i < start + items); i++) {
      results.add(xwiki.getDocument(fullNames.get(i)));
    }
    return results;
  }

}
