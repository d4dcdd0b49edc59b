package ch.pelvovia.rights;

import ch.pelvovia.util.RightsUtil;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Api;

/**
 * The script face of the rights administration.
 */
public class RightsServiceApi extends Api {

  public RightsServiceApi(XWikiContext context) {
    super(context);
  }

  /**
   * Applies the folder rights of the context document down its tree.
   */
  public void setFolderRights() {
    new SetFolderRightCommand().setFolderRights(context.getDoc(), context);
  }

  /**
   * @return the pelvovia level (man_rights_*) the group has on the context document's folders
   */
  public String getFolderRight(String group) {
    return new RightsUtil().getFolderRight(group, context);
  }

}
