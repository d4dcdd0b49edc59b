package ch.pelvovia.rights;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Api;

/**
 * The script face of the rights administration.
 */
public class RightsServiceApi extends Api {

  public RightsServiceApi(XWikiContext context) {
    super(context);
  }

}
