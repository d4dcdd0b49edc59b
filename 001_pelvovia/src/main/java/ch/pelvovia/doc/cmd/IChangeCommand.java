package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.IDocument;

import com.xpn.xwiki.XWikiContext;

/**
 * A change applied to one pelvovia document within a context.
 */
public interface IChangeCommand {

  public void run(IDocument thePelvoviaDoc, XWikiContext context);
}
