/*
 * DeleteDocumentCommand.delete changes the document's status to Stati.Deleted and removes both
 * kinds of menu item object from the main document. If any were removed, it saves the document,
 * flushes the menu item cache for the old kind, and forces a publication update of the parent.
 * setManDoc must be called first. Any XWikiException is logged and not rethrown, so the caller
 * gets no sign of failure.
 */
package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.plugin.PelvoviaPlugin;
import ch.pelvovia.publishing.InternCheckPublications;

import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteDocumentCommand {
  private static Log mLogger = LogFactory.getFactory().getInstance(
      DeleteDocumentCommand.class);
  
  private IDocument manDoc;
  private IWebUtils celWebUtils;
  private Get1CDocumentCommand injected_doc1cGetCommand;
  
  /**
   * Throws IllegalStateException when no document was set, which also stops delete before it
   * changes anything.
   */
  public IDocument getManDoc() {
    if(manDoc == null) {
      throw new IllegalStateException("No document set before accessing it. " +
      		"Please use setManDoc method. ");
    }
    return this.manDoc;
  }

  public void setManDoc(IDocument manDoc) {
    this.manDoc = manDoc;
  }

  public void delete(XWikiContext context) {
    try {
      getManDoc().changeStatus("Stati.Deleted", "", context.getUser(), 
          context);
      XWikiDocument mainDoc = getManDoc().getMainXWikiDocument(context);
      // Both removals are separate statements, so both object types are removed even when the
      // first call already found some.
      boolean needsUpdateNew = mainDoc.removeObjects("Classes.MenuItemClass");
      boolean needsUpdateOld = mainDoc.removeObjects("Celements2.MenuItem");
      if(needsUpdateNew || needsUpdateOld) {
        context.getWiki().saveDocument(mainDoc, "removing MenuItems " +
            "after deleting oneContent document.", true, context);
        mLogger.debug("removed MenuItems for [" + getManDoc().getFullName(
            ) + "] and saved successfully.");
        // Only the removal of Celements2.MenuItem objects flushes the menu item cache. Removing
        // Classes.MenuItemClass objects alone does not.
        if(needsUpdateOld) {
          getWebUtils().flushMenuItemCache(context);
        }
        // An empty parent name means there is no parent to refresh.
        if(!"".equals(getManDoc().getParent(context))) {
          forceUpdateFor(getManDoc().getParent(context), getManDoc().getDocLanguage(), context); 
        }
      }
      mLogger.info("successfully deleted [" + getManDoc().getFullName(
          ) + "].");
    } catch (XWikiException exp) {
      mLogger.error("delete: Failed to delete oneContent document [" + 
          getManDoc().getFullName() + "].", exp);
    }
  }

  private IWebUtils getWebUtils() {
    if(celWebUtils == null) {
      celWebUtils = WebUtils.getInstance();
    }
    return celWebUtils;
  }
  
  public void setWebUtils_inject(IWebUtils testWebUtils) {
    this.celWebUtils = testWebUtils;
  }

  /**
   * Loads the parent in the deleted document's language through the 1C command and passes it to
   * InternCheckPublications.forceUpdate.
   */
  private void forceUpdateFor(String docFullName, String docLanguage, XWikiContext context
      ) throws XWikiException {
    IDocument theDoc = get1CDocumentCmd().get1CDocument(docFullName, 
        getManDoc().getDocLanguage(), context);
    InternCheckPublications interCheckPub = (InternCheckPublications)getPelvoviaPlugin(
        context).getInternCheckPublicationsInstance();
    interCheckPub.forceUpdate(theDoc, context);
  }

  private PelvoviaPlugin getPelvoviaPlugin(XWikiContext context) {
    return (PelvoviaPlugin)context.getWiki().getPlugin("pelvovia", context);
  }
  
  /**
   * Returns the injected command if one was set, otherwise a new instance on each call.
   */
  Get1CDocumentCommand get1CDocumentCmd() {
    if(this.injected_doc1cGetCommand != null) {
      return this.injected_doc1cGetCommand;
    }
    return new Get1CDocumentCommand();
  }
  
  void inject_1CDocumentGetCmd(Get1CDocumentCommand doc1cGetCommand) {
    this.injected_doc1cGetCommand = doc1cGetCommand;
  }
}
