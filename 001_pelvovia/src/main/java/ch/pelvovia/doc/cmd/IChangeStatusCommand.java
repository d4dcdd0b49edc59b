/*
 * IChangeStatusCommand is the contract for giving a pelvovia document a new status: setDocument
 * comes first, then changeStatus returns the resulting status.
 */
package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

public interface IChangeStatusCommand {

  public void setDocument(IDocument doc);

  public IStatus changeStatus(String newStatus, String comment, String nextAuthor,
      XWikiContext context) throws XWikiException;
}
