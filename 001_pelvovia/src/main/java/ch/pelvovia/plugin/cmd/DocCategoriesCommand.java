/*
 * Runs one HQL query over the Celements store for the distinct category values of
 * PageTypeProperties objects on documents in the PageTypes space, sorted by value. A failed query
 * is logged and answered with an empty list instead of an exception.
 */
package ch.pelvovia.plugin.cmd;

import com.celements.common.store.CelementsDefaultStore;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lists the categories of the page types.
 */
public class DocCategoriesCommand {

  private static Log mLogger = LogFactory.getFactory().getInstance(
      DocCategoriesCommand.class);

  /**
   * @return the distinct categories of the page types, sorted; empty when the query fails
   */
  public List<Object> getAllCategories(XWikiContext context) {
    // The join obj.id=cat.id.id ties each string property to its object, and the three
    // placeholders are bound in order to the list below.
    String hql = "select distinct cat.value from BaseObject as obj, StringProperty as cat"
        + " where obj.name like ? and obj.className=? and obj.id=cat.id.id and cat.id.name=?"
        + " order by cat.value";
    try {
      return CelementsDefaultStore.getCelementsStore(context).search(hql, 0, 0, Arrays.asList(
          "PageTypes.%", "Celements2.PageTypeProperties", "category"), context);
    } catch (XWikiException exp) {
      mLogger.error("Failed to get the categories of the page types.", exp);
    }
    return new ArrayList<Object>();
  }

}
