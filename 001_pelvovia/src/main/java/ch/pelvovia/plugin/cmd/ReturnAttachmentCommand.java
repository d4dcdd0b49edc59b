package ch.pelvovia.plugin.cmd;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.web.XWikiResponse;

import java.io.IOException;

/**
 * Makes an attachment the response of the request.
 */
public class ReturnAttachmentCommand {

  /**
   * Writes the attachment's type, name, length and bytes to the response and marks the request
   * finished.
   */
  public void setResponseToAttachmentContent(XWikiAttachment attachment, XWikiContext context)
      throws XWikiException {
    XWikiResponse response = context.getResponse();
    byte[] content = attachment.getContent(context);
    response.setContentType(attachment.getMimeType(context));
    response.setHeader("Content-Disposition", "attachment; filename=\""
        + attachment.getFilename() + "\"");
    response.setContentLength(content.length);
    try {
      response.getOutputStream().write(content);
    } catch (IOException exp) {
      throw new XWikiException(0, 0, "Failed to write attachment ["
          + attachment.getFilename() + "] to the response.", exp);
    }
    context.setFinished(true);
  }

}
