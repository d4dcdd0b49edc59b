/*
 * Declares lookups for Pelvovia documents, status lists and the XWiki document behind a numeric
 * document id; ManUtils implements it as a lazily created single instance.
 */
package ch.pelvovia.util;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.List;

public interface IManUtils {

	public IDocument getPelvoviaDocument(String fullname, XWikiContext context) throws XWikiException;

	public List<IStatus> getStatusList(XWikiContext context);

	public List<IStatus> getAvailableStatusList(XWikiContext context);

	public XWikiDocument getXWikIDocForDocId(long docId, XWikiContext context);

}
