package ch.pelvovia.publishing.cmd;

import ch.pelvovia.doc.IDocument;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * Adjust access rights after publication.
 * 
 * Currently does nothing.
 */
public class AdjustAccessRightsCommand implements IPublicationCommand {

	/**
	 * Leaves both documents unchanged, so access rights stay as they were before publication.
	 */
	public void run(IDocument authDoc, IDocument publishDoc,
			XWikiContext context) throws XWikiException {
	}

}
