package ch.pelvovia.plugin.cmd;

import com.xpn.xwiki.XWikiContext;

/**
 * Saves every document again with the calling admin as its content author.
 */
public class ResetProgrammingRights {

  /**
   * @return true when all documents were saved
   */
  public boolean resetRigths(XWikiContext context) {
    throw new UnsupportedOperationException("J23 rights administration");
  }

}
