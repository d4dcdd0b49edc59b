package ch.pelvovia.plugin.cmd;

import com.xpn.xwiki.XWikiContext;

import java.util.List;

/**
 * Lists the categories of the page types.
 */
public class DocCategoriesCommand {

  /**
   * @return the distinct categories of the page types, sorted
   */
  public List<Object> getAllCategories(XWikiContext context) {
    throw new UnsupportedOperationException("J25 page-type categories");
  }

}
