package com.dorvora.plugin;

import ch.pelvovia.infoobject.InfoObject;

import com.dorvora.infoobject.InfoObjectsMediaLibData;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Script-facing API for the "ruag" plugin; each method hands its work to the plugin, InfoObject or
 * InfoObjectsMediaLibData, together with this API's context.
 */
public class RuagPluginApi extends Api {

  private static Log mLogger = LogFactory.getFactory().getInstance(RuagPluginApi.class);
  private RuagPlugin plugin;

  /**
   * Leaves plugin null, so setPlugin must be called before flushCache, getInfoObjectsJSON,
   * getDocumentListJSON or getMediaLibParametersFromRequest.
   */
  public RuagPluginApi(XWikiContext context) {
    super(context);
  }

  /**
   * This is the constructor RuagPlugin.getPluginApi uses, so the plugin is set from the start.
   */
  public RuagPluginApi(RuagPlugin plugin, XWikiContext context) {
    super(context);
    setPlugin(plugin);
  }

  public RuagPlugin getPlugin() {
    return this.plugin;
  }

  public void setPlugin(RuagPlugin plugin) {
    this.plugin = plugin;
  }

  public void flushCache() {
    // The plugin's flushCache(context) only writes a debug log entry.
    plugin.flushCache(context);
  }

  public String getInfoObjectsJSON() throws XWikiException {
    return plugin.getInfoObjectsJSON(context);
  }

  public String getInfoObjectsJSON(List<String> params) throws XWikiException {
    return plugin.getInfoObjectsJSON(params, context);
  }

  public String getDocumentListJSON(Set<String> documents) throws XWikiException {
    return plugin.getDocumentListJSON(documents, context);
  }
  
  /**
   * Unlike the Set overload, documents must not be null, because addAll throws
   * NullPointerException on a null list.
   */
  public String getDocumentListJSON(List<String> documents) throws XWikiException {
    Set<String> docList = new HashSet<>();
    // The HashSet drops duplicate names and the list order, so for example [A, B, A] reaches the
    // plugin as two names in no fixed order.
    docList.addAll(documents);
    return plugin.getDocumentListJSON(docList, context);
  }

  /**
   * Parse All included infoObjects in the given document.
   * 
   * $ru.include('Path.To.EDADoc')
   * 
   * The used revision of the contained InfoObjects equal to the used revision of the included doc.
   * 
   * @param fullName
   *          The Document that has to be included.
   * @return preRendered DIV tag with needed html tags inside
   * @throws XWikiException
   *           Throws in case of XWiki issues.
   * 
   */
  public String include(String fullName) throws XWikiException {
    // Same as include(fullName, revision) with a null revision.
    return include(fullName, null);
  }

  /**
   * Parse All included infoObjects in the given document.
   * 
   * $ru.include('Path.To.EDADoc', '1-4')
   * 
   * The used revision of the contained InfoObjects equal to the used revision of the included doc.
   * 
   * @param fullName
   *          The Document that has to be included.
   * @param revision
   *          The requested revision of the document
   * @return preRendered DIV tag with needed html tags inside
   * @throws XWikiException
   *           Throws in case of XWiki issues.
   * 
   */
  public String include(String fullName, String revision) throws XWikiException {
    return InfoObject.getInstance(context).include(fullName, revision, context);
  }

  /**
   * Parse All included infoObjects in the given document.
   * 
   * $ru.includeDocContainingInfoObjects('Path.To.EDADoc')
   * 
   * The used revision of the contained InfoObjects equal to the used revision of the included doc.
   * 
   * @param fullName
   *          The Document that has to be included.
   * @return preRendered DIV tag with needed html tags inside
   * @throws XWikiException
   *           Throws in case of XWiki issues.
   * 
   */
  public String includeDocContainingInfoObjects(String fullName) throws XWikiException {
    // Same as the two-argument overload with a null revision.
    return InfoObject.getInstance(context).includeDocContainingInfoObjects(fullName, null, context);
  }

  /**
   * Parse All included infoObjects in the given document.
   * 
   * $ru.includeDocContainingInfoObjects('Path.To.EDADoc', '1-4')
   * 
   * The used revision of the contained InfoObjects equal to the used revision of the included doc.
   * 
   * @param fullName
   *          The Document that has to be included.
   * @param revision
   *          The requested revision of the document
   * @return preRendered DIV tag with needed html tags inside
   * @throws XWikiException
   *           Throws in case of XWiki issues.
   * 
   */
  public String includeDocContainingInfoObjects(String fullName, String revision)
      throws XWikiException {
    return InfoObject.getInstance(context).includeDocContainingInfoObjects(fullName, revision,
        context);
  }

  /**
   * Sets the includes of the given document to their active revisions.
   * 
   * $ru.setIncludesToActiveRevisions('Path.To.EDADoc')
   * 
   * Does nothing if the document does not exist.
   * 
   * @param fullname
   *          The Document whose includes are updated.
   * @throws XWikiException
   *           Throws in case of XWiki issues.
   * 
   */
  public void setIncludesToActiveRevisions(String fullname) throws XWikiException {
    // The existence check comes first, so a missing document is skipped as the Javadoc says
    // instead of being loaded and handed on.
    if (context.getWiki().exists(fullname, context)) {
      XWikiDocument doc = context.getWiki().getDocument(fullname, context);
      InfoObject.getInstance(context).setIncludesToActiveRevisions(doc, context);
    }
  }

  /**
   * Get all included elements for a specified document.
   * 
   * $ru.getIncludedElementsForDoc('Path.To.EDADoc')
   * 
   * The function will return all (InfoObjects, Link to EDA Documents, Link to EDA Images, Link to
   * EDA Informations) contained in the given Document (fullname).
   * 
   * @param fullname
   *          document Full Name
   * @return Set of the elements included in the given document.
   */
  public Set<String> getIncludedElementsForDoc(String fullname) {
    // A null includeSpace is passed on, with no space names given.
    return getIncludedElementsForDoc(fullname, null);
  }

  /**
   * Get all included elements for a specified document in the specified spaces.
   * 
   * $ru.getIncludedElementsForDoc('Path.To.EDADoc', 'Sample')
   * 
   * The function will return all (InfoObjects, Link to EDA Documents, Link to EDA Images, Link to
   * EDA Informations) contained in the given spaces contained in the given Document (fullname).
   * 
   * @param fullname
   *          document Full Name
   * @param includeSpace
   *          space names seperated with comma
   * @return Set of the elements included in the given document.
   */
  public Set<String> getIncludedElementsForDoc(String fullname, String includeSpace) {
    return InfoObject.getInstance(context).getIncludedElementsForDoc(fullname, includeSpace,
        context);
  }

  /**
   * Checks if a given element (EDADocument, InfoObject or Image) is included in another page.
   * 
   * $ru.getDocsIncludingElement('Sample.HowToExpand.ViewEdit.Expand', 'Sample')
   * 
   * The given element can be: - InfoObject from the ISM - EDA Image - EDA Document
   * 
   * @param element
   *          Full Name of the EDA Element
   * @param space
   *          The space in witch we will search
   * @return List of Pages that includes the given element. (SpaceName.DocumentName)
   */
  public List<String> getDocsIncludingElement(String element, String space) {
    return InfoObject.getInstance(context).getDocsIncludingElement(element, space, context);
  }

  public List<String> getMediaLibParametersFromRequest() {
    return plugin.getMediaLibParametersFromRequest(context);
  }

  /**
   * Removes all IO tags of a given Element
   * 
   * This function will return the given html String cleaned of [[Sample.InfoObjects||id=
   * 19aa64a7-2ae8]] Tags
   * 
   * @param htmlString
   *          string that has to be cleaned
   *
   * @return A html String without any IOTable Include Tags
   */
  public String cleanupIncludeTags(String htmlString) {
    // The public name differs from the delegate: cleanupIncludeTags calls removeIOTableTags.
    return InfoObject.getInstance(context).removeIOTableTags(htmlString);
  }

  @Deprecated
  public String getSubMenuItemsForParentAsJSON(String parent,
      String menuGroup, String menuType) {
    return InfoObjectsMediaLibData.getInstance().getSubMenuItemsForParentAsJSON(
        parent, menuGroup, menuType, context);
  }

  public String getChildrenForParentAsJSON(String menuPartFullName) {
    return InfoObjectsMediaLibData.getInstance().getChildrenForParentAsJSON(menuPartFullName,
        context);
  }

  public String getNodeAsJSON(String menuItemFullName) {
    return InfoObjectsMediaLibData.getInstance().getNodeAsJSON(menuItemFullName, context);
  }

  
  public List<String> getDocumentList(List<String> params) {
    // An XWikiException is logged and replaced by an empty list, so callers cannot tell a failure
    // apart from no results.
    try {
      return InfoObjectsMediaLibData.getInstance().getInfoObjects(params, context);
    } catch (XWikiException exp) {
      mLogger.error("getDocumentList failed: ", exp);
      // The empty list is immutable, so callers must not add to the result.
      return Collections.emptyList();
    }
  }
}
