/*
 * CreateNewDocumentCommand.create copies the template to the new full name and resets the copy's
 * meta data. It then optionally sets the parent and a menu item, initialises the document and
 * saves the main document once at the end. Template, new name and the menu flag must be set before
 * create. Parent is optional, but a menu item is only added when a parent is set. Flags collect
 * what the steps changed, so one save and one menu cache flush happen at the end. A document that
 * is part of a structure document also gets initNewDocument for every translation of the structure
 * main document.
 */
package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.plugin.PelvoviaPlugin;

import com.celements.web.plugin.CelementsWebPlugin;
import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.List;

public class CreateNewDocumentCommand {

  private String templateFN;

  private String newDocFN;

  /**
   * Unboxed in create, so it must be set before create runs or create throws a
   * NullPointerException.
   */
  private Boolean addMenuItem;

  private String parentDoc;

  private IWebUtils injectedWebUtils;

  /**
   * Set by addMenuItem or injectFlushCache. create flushes the celementsweb cache whenever it is
   * true, even if the copy failed.
   */
  private boolean flushMenu;

  private IDocument newManDoc;

  /**
   * Each step that changes the main document sets this, and create checks it before its single
   * save.
   */
  private boolean isDirtyMainDoc;

  private Get1CDocumentCommand injectedGet1CDocCommand;

  boolean isFlushMenu() {
    return flushMenu;
  }

  String getParentDoc() {
    return parentDoc;
  }

  public void setParentDoc(String parentDoc) {
    this.parentDoc = parentDoc;
  }

  String getTemplateFN() {
    return templateFN;
  }

  String getNewDocFN() {
    return newDocFN;
  }

  Boolean getAddMenuItem() {
    return addMenuItem;
  }

  public void setAddMenuItem(Boolean addMenuItem) {
    this.addMenuItem = addMenuItem;
  }

  public void setTemplateFN(String templateFN) {
    this.templateFN = templateFN;
  }

  public void setNewDocFN(String newDocFN) {
    this.newDocFN = newDocFN;
  }

  public boolean create(XWikiContext context) throws XWikiException {
    boolean successful = false;
    // If the copy fails, nothing else runs and create returns false. A pending menu flush still
    // happens.
    if (context.getWiki().copyDocument(templateFN, newDocFN, null, null, context.getWiki(
        ).getDefaultLanguage(context), true, false, true, context)) {
      newManDoc = getPlugin(context).getPelvoviaDocument(newDocFN, context.getWiki(
          ).getDefaultLanguage(context), context);
      resetMetaData(context);
      if (parentDoc != null) {
        newManDoc.getMainXWikiDocument(context).setParent(parentDoc);
        isDirtyMainDoc = true;
      }
      newManDoc.initNewDocument(context);
      // initNewDocument counts as a change to the main document, so once the copy succeeds the
      // save below runs.
      isDirtyMainDoc = true;
      if (addMenuItem) {
        addMenuItem(context);
      }
      if (isDirtyMainDoc) {
        context.getWiki().saveDocument(newManDoc.getMainXWikiDocument(context),
            "finished initalizing.", true, context);
      }
      // Each translation of the structure main document is loaded under the new document's name in
      // that language and initialised on its own.
      if (newManDoc.isPartOfStructDoc(context)) {
        IDocument mainDoc = newManDoc.getStructMain1CDocument(context);
        for (String lang : mainDoc.getMainXWikiDocument(context).getTranslationList(
            context)) {
          IDocument newManDocTrans = getGet1CDocCommand().get1CDocument(newDocFN, lang,
              context);
          newManDocTrans.initNewDocument(context);
        }
      }
      successful = true;
    }
    if (isFlushMenu()) {
      getCelementsWeb(context).flushCache(context);
    }
    return successful;
  }

  public void inject_Get1CDocCommand(Get1CDocumentCommand injected_command) {
    this.injectedGet1CDocCommand = injected_command;
  }

  /**
   * Returns the injected command if there is one, otherwise a new instance on each call.
   */
  Get1CDocumentCommand getGet1CDocCommand() {
    if (this.injectedGet1CDocCommand != null) {
      return this.injectedGet1CDocCommand;
    }
    return new Get1CDocumentCommand();
  }

  boolean isDirtyMainDoc() {
    return isDirtyMainDoc;
  }

  /**
   * Clears connectorid in two objects: the meta data object initialised for the empty language and
   * the one from initNewMetaDataObject. Both changes are then marked for the final save.
   */
  void resetMetaData(XWikiContext context) throws XWikiException {
    BaseObject metaDataDefObj = newManDoc.initNewMetaDataObjectForLang("", context);
    metaDataDefObj.setStringValue("connectorid", "");
    BaseObject metaDataObj = newManDoc.initNewMetaDataObject(context);
    metaDataObj.setStringValue("connectorid", "");
    isDirtyMainDoc = true;
  }

  /**
   * Without a parent nothing is added, even when addMenuItem is true. getObject with true creates
   * the Celements2.MenuItem object if it is missing.
   */
  void addMenuItem(XWikiContext context) throws XWikiException {
    if (parentDoc != null) {
      XWikiDocument mainDoc = newManDoc.getMainXWikiDocument(context);
      BaseObject menuItemObj = mainDoc.getObject("Celements2.MenuItem", true, context);
      menuItemObj.setIntValue("menu_position", getNextMenuPos(mainDoc, context));
      isDirtyMainDoc = true;
      flushMenu = true;
    }
  }

  /**
   * Puts the item after the last entry of the parent's sub menu list in the same space. For
   * example, a last entry at position 4 gives 5. An empty list or a null last entry gives 1, and a
   * missing position counts as 0, which also gives 1.
   */
  private int getNextMenuPos(XWikiDocument mainDoc, XWikiContext context) {
    int nextMenuPos = 1;
    List<BaseObject> menu = getWebUtils().getSubMenuItemsForParent_internal(parentDoc,
        mainDoc.getSpace(), "", context);
    if (menu.size() > 0) {
      BaseObject menuItem = menu.get(menu.size() - 1);
      if (menuItem != null) {
        nextMenuPos = menuItem.getIntValue("menu_position", 0) + 1;
      }
    }
    return nextMenuPos;
  }

  private IWebUtils getWebUtils() {
    if (this.injectedWebUtils != null) {
      return injectedWebUtils;
    }
    return WebUtils.getInstance();
  }

  private PelvoviaPlugin getPlugin(XWikiContext context) {
    return (PelvoviaPlugin) context.getWiki().getPlugin("pelvovia", context);
  }

  private CelementsWebPlugin getCelementsWeb(XWikiContext context) {
    return (CelementsWebPlugin) context.getWiki().getPlugin("celementsweb", context);
  }

  public void injectWebUtils(IWebUtils injectedWebUtils) {
    this.injectedWebUtils = injectedWebUtils;
  }

  public void injectManDoc(IDocument manDoc) {
    this.newManDoc = manDoc;
  }

  public void injectFlushCache(boolean flushCache) {
    this.flushMenu = flushCache;
  }

}
