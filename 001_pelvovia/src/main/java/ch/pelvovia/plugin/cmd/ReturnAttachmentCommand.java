package ch.pelvovia.plugin.cmd;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;

/**
 * Makes an attachment the response of the request.
 */
public class ReturnAttachmentCommand {

  /**
   * Writes the attachment's type, name, length and bytes to the response.
   */
  public void setResponseToAttachmentContent(XWikiAttachment attachment, XWikiContext context)
      throws XWikiException {
    throw new UnsupportedOperationException("J24 attachment as response");
  }

}
