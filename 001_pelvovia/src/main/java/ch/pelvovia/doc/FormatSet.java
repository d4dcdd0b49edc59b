/*
 * Looks up a wiki document by its full name and reads the "blockformats" string from its
 * Classes.RTEConfigTypePropertiesClass object. getBlockFormats asks isValid first and then loads
 * the document and object a second time to read the value. A missing object becomes a
 * PelvoviaException with no cause, and a store failure during the read is logged and wrapped.
 */
package ch.pelvovia.doc;

import ch.pelvovia.PelvoviaException;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FormatSet {

  private static Log mLogger = LogFactory.getFactory().getInstance(
      FormatSet.class);
  private String fullName;

  public FormatSet(String fullName) {
    this.fullName = fullName;
  }

  public String getFullName() {
    return this.fullName;
  }

  public String getBlockFormats(XWikiContext context) 
      throws PelvoviaException {
    try {
      if (isValid(context)) {
        return getRTEConfigObject(context
            ).getStringValue("blockformats");
      } else {      
        throw new PelvoviaException("No RTEConfigObject found on"
            + " formatSet document for fullname [" + fullName + "]."
            , null);
      }
    } catch (XWikiException exp) { 
      String errMsg = "Failed To get formatSet document for"
        + " fullname [" + fullName + "].";
      mLogger.error(errMsg, exp);
      throw new PelvoviaException(errMsg, exp);
    }
  }

  /**
   * Returns false both when the object is absent and when loading the document throws. The failure
   * is only logged, so getBlockFormats then reports it as a missing object.
   */
  public boolean isValid(XWikiContext context) {
    try {
      return (getRTEConfigObject(context) != null);
    } catch (XWikiException exp) {
      mLogger.error("Failed to get FormatSet document for fullname "
          + " [" + fullName + "]", exp);
    }
    return false;
  }

  private BaseObject getRTEConfigObject(XWikiContext context)
      throws XWikiException {
    return getFormatSetDoc(context
        ).getObject("Classes.RTEConfigTypePropertiesClass");
  }

  private XWikiDocument getFormatSetDoc(XWikiContext context)
      throws XWikiException {
    return context.getWiki().getDocument(this.fullName,
          context);
  }
}
