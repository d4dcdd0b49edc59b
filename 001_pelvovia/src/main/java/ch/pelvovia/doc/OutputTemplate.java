/*
 * Each getter loads the template document by full name through the wiki on every call and reads
 * one field of its config object. When the document carries no such object, a new in-memory object
 * with the class name and the document's full name is returned, so field reads still work without
 * a null check. The header, footer and cover content methods pass the stored full name to the info
 * object's include call. That info object is created from the context on first use or set through
 * setInfoObject_inject.
 */
package ch.pelvovia.doc;

import ch.pelvovia.infoobject.IInfoObject;
import ch.pelvovia.infoobject.InfoObject;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads header, footer, cover page, format set and TOC settings from the
 * Pelvovia.OutputTemplateClass object on a template document.
 */
public class OutputTemplate {

  private static Log mLogger = LogFactory.getFactory().getInstance(
      OutputTemplate.class);

  public static final String OUTPUT_TEMPLATE_CLASS = "Pelvovia.OutputTemplateClass";
  private String fullName;
  /**
   * Filled on first use by getInfoObject and reused for every later content call.
   */
  private IInfoObject infoObject;
  
  public OutputTemplate(String fullName) {
    this.fullName = fullName;
  }

  public String getFullName() {
    return this.fullName;
  }

  public XWikiDocument getOutputTemplateDoc(XWikiContext context)
      throws XWikiException {
    return context.getWiki().getDocument(this.fullName, context);
  }

  /**
   * Same lookup as getOutputTemplateConfigField("formatset"): null, after a log entry, when the
   * template document cannot be loaded.
   */
  public String getFormatSetFN(XWikiContext context) {
    try {
      return getOutputTemplateConfigObj(context).getStringValue("formatset");
    } catch (XWikiException e) {
      mLogger.error("Failed to get outputTemplateConfig object on templateDoc"
          + " [" + getFullName() + "].");
    }
    return null;
  }

  BaseObject getOutputTemplateConfigObj(XWikiContext context)
      throws XWikiException {
    BaseObject configObj = getOutputTemplateDoc(context).getObject(
        OUTPUT_TEMPLATE_CLASS);
    if (configObj == null) {
      // The fallback object is not added to the document. It only gives readers an object carrying
      // the class name and the document's name.
      configObj = new BaseObject();
      configObj.setClassName(OUTPUT_TEMPLATE_CLASS);
      configObj.setName(getOutputTemplateDoc(context).getFullName());
    }
    return configObj;
  }

  public String getHeaderContent(XWikiContext context) throws XWikiException {
    String headerFN = getHeaderFN(context);
    // A null name from the config lookup, as after a load failure, skips the include and returns
    // null.
    if (headerFN != null) {
      return getInfoObject(context).includeDocContainingInfoObjects(headerFN,
          null, context);
    }
    return null;
  }

  public String getHeaderFN(XWikiContext context) {
    return getOutputTemplateConfigField("header", context);
  }

  /**
   * private method to get field from output template config object
   * Encapsulates the logic of reading exception from getOutputTemplateConfigObj
   */
  private String getOutputTemplateConfigField(String fieldName, XWikiContext context) {
    try {
      return getOutputTemplateConfigObj(context).getStringValue(fieldName);
    } catch (XWikiException e) {
      mLogger.error("Failed to get outputTemplateConfig object on templateDoc"
          + " [" + getFullName() + "].");
    }
    return null;
  }

  IInfoObject getInfoObject(XWikiContext context) {
    if (infoObject == null) {
      infoObject = InfoObject.getInstance(context);
    }
    return infoObject; 
  }

  /**
   * Replaces the current info object; every later header, footer and cover call uses the given
   * one.
   */
  void setInfoObject_inject(IInfoObject infoObjectMock) {
    infoObject = infoObjectMock;
  }

  public String getFooterFN(XWikiContext context) {
    return getOutputTemplateConfigField("footer", context);
  }

  public String getFooterContent(XWikiContext context) throws XWikiException {
    String footerFN = getFooterFN(context);
    if (footerFN != null) {
      return getInfoObject(context).includeDocContainingInfoObjects(footerFN,
          null, context);
    }
    return null;
  }

  public String getCoverPageFN(XWikiContext context) {
    return getOutputTemplateConfigField("cover", context);
  }

  public String getCoverPageContent(XWikiContext context)
      throws XWikiException {
    String coverPageFN = getCoverPageFN(context);
    if (coverPageFN != null) {
      return getInfoObject(context).includeDocContainingInfoObjects(
          coverPageFN, null, context);
    }
    return null;
  }

  public boolean hasTOC(XWikiContext context) {
    try {
      // Only an int value of exactly 1 enables the TOC. Any other value, and a load failure, gives
      // false.
      return (getOutputTemplateConfigObj(context).getIntValue("toc")) == 1;
    } catch (XWikiException e) {
      mLogger.error("Failed to get outputTemplateConfig object on templateDoc"
          + " [" + getFullName() + "].");
    }
    return false;
  }
}
