package ch.pelvovia.rights;

import ch.pelvovia.rights.set.AbstractSetCommand;
import ch.pelvovia.rights.set.SetContentDocumentRights;
import ch.pelvovia.rights.set.SetContentFolderRights;
import ch.pelvovia.rights.set.SetExternalPublicationRights;
import ch.pelvovia.rights.set.SetInternPublicationFolderRights;
import ch.pelvovia.rights.set.SetStructDocumentRights;
import ch.pelvovia.util.RightsUtil;
import ch.pelvovia.util.XWikiDocMutationAggregator;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Applies the folder rights of a document down its tree.
 */
public class SetFolderRightCommand {

  public static Log mLogger = LogFactory.getFactory().getInstance(SetFolderRightCommand.class);

  private static final List<String> ADMIN_GROUPS = Arrays.asList("XWiki.XWikiAdminGroup",
      "XWiki.Pelvovia_10_SystemAdminGroup");

  private RightsUtil rightsUtil = new RightsUtil();

  /**
   * For every group, applies the group's rights object found on the document or up its parents
   * to the document, its folders and struct documents, and down the children without a
   * definition of their own. Wherever group rights are written, the two admin groups get
   * man_rights_admin. Each changed document is saved once.
   */
  public void setFolderRights(XWikiDocument doc, XWikiContext context) {
    XWikiDocMutationAggregator docAggregator = new XWikiDocMutationAggregator();
    List<AbstractSetCommand> setCmds = Arrays.<AbstractSetCommand>asList(
        new SetContentDocumentRights(docAggregator), new SetContentFolderRights(docAggregator),
        new SetInternPublicationFolderRights(docAggregator),
        new SetExternalPublicationRights(docAggregator), new SetStructDocumentRights(docAggregator));
    for (String group : rightsUtil.getGroupsList(context)) {
      BaseObject rightsObj = rightsUtil.getExplicidRightsObject(doc, group);
      if (rightsObj != null) {
        try {
          setRightsInDocTree(docAggregator.getDocument(doc.getFullName(), context), rightsObj,
              setCmds, docAggregator, context);
        } catch (XWikiException exp) {
          mLogger.error("Exception while setting rights of [" + group + "] for ["
              + doc.getFullName() + "].", exp);
        }
      }
    }
    docAggregator.saveDirtyDocuments(context);
  }

  void setRightsInDocTree(XWikiDocument doc, BaseObject rightsObj,
      List<AbstractSetCommand> setCmds, XWikiDocMutationAggregator docAggregator,
      XWikiContext context) throws XWikiException {
    for (AbstractSetCommand setCmd : setCmds) {
      setCmd.run(rightsObj, doc, context);
      for (String adminGroup : ADMIN_GROUPS) {
        setCmd.run(getAdminRightsObject(adminGroup), doc, context);
      }
    }
    for (String childDocName : doc.getChildren(context)) {
      XWikiDocument childDoc = context.getWiki().getDocument(childDocName, context);
      if (!rightsUtil.docHasAccessDefinitionObject(childDoc, rightsObj.getStringValue("groups"))) {
        setRightsInDocTree(docAggregator.getDocument(childDocName, context), rightsObj, setCmds,
            docAggregator, context);
      }
    }
  }

  /**
   * @return a rights object that gives the group man_rights_admin
   */
  private BaseObject getAdminRightsObject(String group) {
    BaseObject adminObj = new BaseObject();
    adminObj.setClassName("Pelvovia.StatusActionClass");
    adminObj.setStringValue("groups", group);
    adminObj.setListValue("levels", Arrays.asList("man_rights_admin"));
    return adminObj;
  }

}
