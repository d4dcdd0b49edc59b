/*
 * Lets a rights command apply a source rights object to the preference documents of a struct
 * document's space.
 */
package ch.pelvovia.rights.set;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.objects.BaseObject;

public interface ISetStructDocRights {

	void runSetStructDocRights(BaseObject manRightObj, String structDocSpaceName,
			XWikiContext context) throws XWikiException;

}
