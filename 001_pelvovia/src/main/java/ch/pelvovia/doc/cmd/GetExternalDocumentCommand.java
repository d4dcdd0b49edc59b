/*
 * GetExternalDocumentCommand.getExtDocs chooses its source by document type. Publications take the
 * main document's attachments described by Pelvovia.ExternalDocumentClass objects, shown under
 * their display names. Other documents take the attachments of every included InfoObjects document
 * plus those of the main document. The result is always sorted with AttachmentComparator, and it
 * stays empty when a load fails. setManDoc must be called first, and the info object service is
 * created lazily unless injected.
 */
package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.AttachmentComparator;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.infoobject.IInfoObject;
import ch.pelvovia.infoobject.InfoObject;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects the attachments shown as external documents for a pelvovia document, sorted by
 * AttachmentComparator.
 */
public class GetExternalDocumentCommand {
  
  private static Log mLogger = LogFactory.getFactory().getInstance(
      GetExternalDocumentCommand.class);

  private IDocument manDoc;
  private IInfoObject infoObject;
  
  public void setManDoc(IDocument manDoc) {
    this.manDoc = manDoc;
  }
  
  IDocument getManDoc() {
    // Throws IllegalStateException when setManDoc was not called first, and getExtDocs does not
    // catch it.
    if(manDoc == null) {
      throw new IllegalStateException("manDoc is null. Please set manDoc before" +
          "calling getExtDocs.");
    }
    return manDoc;
  }

  public List<XWikiAttachment> getExtDocs(XWikiContext context) {
    // Starts empty so that a failure in either branch still returns an empty list instead of null.
    List<XWikiAttachment> externalDocs = Collections.emptyList();
    try {
      if(getManDoc().isPublication()) {
        externalDocs = getExtDocsFromObjects(context);
      } else {
        externalDocs = getExtDocFromAttachments(context);  
      }
    } catch (XWikiException exp) {
      mLogger.warn("Failed to get external documents for " + getManDoc(
          ).getFullName() , exp);
    }
    Collections.sort(externalDocs, new AttachmentComparator());
    return externalDocs;
  }
  
  /**
   * Info object attachments are added first and the main document's last. Duplicates are kept, and
   * the order only matters until the sort in getExtDocs.
   */
  List<XWikiAttachment> getExtDocFromAttachments(XWikiContext context
      ) throws XWikiException {
    List<XWikiAttachment> externalDocs = new ArrayList<XWikiAttachment>();
    Set<String> infoObjects = getInfoObject(context).getIncludedElementsForDoc(
        getManDoc().getFullName(), "InfoObjects", context);
    mLogger.debug("Number of InfoObjects used in " + getManDoc().getFullName(
        ) + " = " + infoObjects.size());
    for(String fullName : infoObjects) {
      XWikiDocument infoObj = context.getWiki().getDocument(fullName, context);
      mLogger.debug(fullName + " has " + infoObj.getAttachmentList(
          ).size() + " attachments");
      if(infoObj.getAttachmentList().size() > 0) {
        externalDocs.addAll(infoObj.getAttachmentList());
      }
    }
    XWikiDocument mainXdoc = getManDoc().getMainXWikiDocument(context);
    if(mainXdoc.getAttachmentList().size() > 0) {
      externalDocs.addAll(mainXdoc.getAttachmentList());
    }
    return externalDocs;
  }

  /**
   * Each object names an attachment of the main document, and objects whose attachment is missing
   * are skipped. The returned attachment is cloned before setDoc and setFilename change it. It is
   * pointed at the sourceDocName document and shown under displayName.
   */
  private List<XWikiAttachment> getExtDocsFromObjects(XWikiContext context
      ) throws XWikiException {
    List<XWikiAttachment> externalDocs = new ArrayList<XWikiAttachment>();
    Vector<BaseObject> externalDocObjs = getManDoc().getMainXWikiDocument(context
        ).getObjects("Pelvovia.ExternalDocumentClass");
    // A document without any such objects yields an empty list.
    if(externalDocObjs != null) {
      for (BaseObject extDocObj : externalDocObjs) {
        if((extDocObj != null) && (getManDoc().getMainXWikiDocument(context).getAttachment(
            extDocObj.getStringValue("attachmentName")) != null)) {
          XWikiAttachment extDoc = (XWikiAttachment)getManDoc().getMainXWikiDocument(
              context).getAttachment(extDocObj.getStringValue(
              "attachmentName")).clone();
          extDoc.setDoc(context.getWiki().getDocument(extDocObj.getStringValue(
              "sourceDocName"), context));
          extDoc.setFilename(extDocObj.getStringValue("displayName"));
          externalDocs.add(extDoc);
        }
      }
    }
    return externalDocs;
  }
  
  /**
   * Creates the InfoObject instance on first use only when none was injected.
   */
  IInfoObject getInfoObject(XWikiContext context) {
    if(infoObject == null) {
      infoObject = InfoObject.getInstance(context);
    }
    return infoObject;
  }

  void setInfoObject_inject(IInfoObject infoObjectMock) {
    this.infoObject = infoObjectMock;
  }
}
