/*
 * Builds a localized RSS feed title from the current request, choosing one message key from the
 * first of four request parameters that is present, in the order docType, searchedTerm, fullname,
 * searchFormDocName. The text comes from the admin message tool, reached through a web-utils
 * helper that is created lazily and can be replaced by tests. With none of the four parameters
 * present, the result is null.
 */
package ch.pelvovia.plugin;

import ch.pelvovia.doc.IDocument;

import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.web.XWikiMessageTool;
import com.xpn.xwiki.web.XWikiRequest;

import java.util.Arrays;

public class GetFeedTitleCommand {

  static final String FEED_TITLE = "xe.search.rss";

  static final String FEED_TITLE_FOLDER = "xe.search.rss.folder";

  static final String FEED_TITLE_DOCUMENT = "xe.search.rss.document";

  static final String FEED_TITLE_EXTENDED_SEARCH = "xe.search.rss.extendedSearch";

  private XWikiContext context;

  private IWebUtils webUtil;

  public GetFeedTitleCommand(XWikiContext context) {
    this.context = context;
  }

  public String execute() throws XWikiException {
    XWikiRequest request = context.getRequest();
    // docType wins even when the other parameters are also sent. Its value is not passed on, so
    // the extended-search message is looked up with an empty argument list.
    if (request.getParameter("docType") != null) {
      return getFeedTitle(context, FEED_TITLE_EXTENDED_SEARCH);
    }
    String searchedTerm = request.getParameter("searchedTerm");
    if (searchedTerm != null) {
      return getFeedTitle(context, FEED_TITLE, searchedTerm);
    }
    String fullName = request.getParameter("fullname");
    if (fullName != null) {
      // The fullname parameter is resolved through the pelvovia plugin, and the document's title
      // is the message argument, not the raw name.
      return getFeedTitle(context, FEED_TITLE_DOCUMENT, 
        getPelvoviaDocument(fullName, context).getDocumentTitle(context));
    }
    String searchFormDocName = request.getParameter("searchFormDocName");
    if (searchFormDocName != null) {
      return getFeedTitle(context, FEED_TITLE_FOLDER, searchFormDocName);
    }
    return null;
  }

  private IDocument getPelvoviaDocument(String fullName, XWikiContext context) 
      throws XWikiException {
    return getPelvoviaPlugin(context).getPelvoviaDocument(fullName, context);
  }

  private PelvoviaPlugin getPelvoviaPlugin(XWikiContext context) {
    return (PelvoviaPlugin) context.getWiki().getPlugin("pelvovia", context);
  }

  /**
   * The varargs become the message argument list. For example, searchedTerm "tax" leads to
   * get("xe.search.rss", ["tax"]), and passing no parameters gives an empty list.
   */
  private String getFeedTitle(XWikiContext context, String feedTitleResourceKey, 
      String ...parameters) {
    return getAdminMessageTool(context).get(feedTitleResourceKey, Arrays.asList(parameters));
  }

  private XWikiMessageTool getAdminMessageTool(XWikiContext context) {
    return getWebUtils().getAdminMessageTool(context);
  }

  /**
   * The helper is fetched on the first call and cached. A helper set earlier through
   * inject_TestWebUtil is kept and used instead.
   */
  IWebUtils getWebUtils() {
    if (webUtil == null) {
      webUtil = WebUtils.getInstance();
    }
    return webUtil;
  }

  void inject_TestWebUtil(IWebUtils util) {
    this.webUtil = util;
  }

}
