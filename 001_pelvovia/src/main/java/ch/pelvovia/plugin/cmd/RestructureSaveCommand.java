package ch.pelvovia.plugin.cmd;

import com.xpn.xwiki.XWikiContext;

/**
 * Saves a new order of the children below a document.
 */
public class RestructureSaveCommand {

  /**
   * @return OK, or the reason of the failure
   */
  public String restructureSave(String fullName, String structureJSON, XWikiContext context) {
    throw new UnsupportedOperationException("J10 structure tree, its JSON and re-ordering");
  }

}
