/*
 * Defines and keeps up to date the XWiki class definitions the Pelvovia setup relies on, each
 * stored in its own document in the Pelvovia space. initClasses runs eleven getters in turn. Each
 * getter loads its class document, or starts a new one when loading throws, and adds only the
 * fields that are missing. It ORs every add's boolean result into needsUpdate and hands the
 * document and that flag to setContentAndSaveClassDocument. Several list fields carry HQL queries
 * that read objects of other Pelvovia classes, such as status names, classifications and meta data
 * status. One shared instance is reached through getInstance.
 */
package ch.pelvovia.plugin;

import com.celements.common.classes.CelementsClassCollection;
import com.xpn.xwiki.XWiki;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.classes.BaseClass;
import com.xpn.xwiki.objects.classes.BooleanClass;
import com.xpn.xwiki.objects.classes.DBListClass;
import com.xpn.xwiki.objects.classes.DateClass;
import com.xpn.xwiki.objects.classes.StringClass;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All custom class definitions needed by Pelvovia are stored in this class.<br /><br />
 * 
 * The class definitions are stored in configuration XWikiDocuments.<br /><br />
 * New classes for your Pelvovia setup can be inserted in the initClasses() method.
 * 
 */
public class PelvoviaClasses extends CelementsClassCollection {
  
  /**
   * Every list query below excludes documents whose meta data status equals this value, so those
   * documents are not offered as choices.
   */
  private static final String PELVOVIA_STATI_DELETED = "Stati.Deleted";

  private static Log mLogger = LogFactory.getFactory().getInstance(
      PelvoviaClasses.class);

  /**
   * Created on the first getInstance call and reused by all later calls.
   */
  private static PelvoviaClasses instance = null;

  /**
   * Each getter loads and saves its own document. An XWikiException thrown by one getter stops the
   * getters after it from running.
   */
  public void initClasses(XWikiContext context) throws XWikiException {
    getMetaDataClass(context);
    getOutputTemplateClass(context);
    getDocTypeConfigClass(context);
    getCssSnippetClass(context);
    getStatusTypeClass(context);
    getStatusActionClass(context);
    getClassificationClass(context);
    getExporterDataClass(context);
    getPublishedDocStateClass(context);
    getFileCheckoutClass(context);
    getExternalDocumentClass(context);
  }

  /**
   * Private, so instances come only from getInstance.
   */
  private PelvoviaClasses() {
    super();
  }

  public static PelvoviaClasses getInstance() {
    if (instance == null) {
      instance = new PelvoviaClasses();
    }
    return instance;
  }

  protected BaseClass getMetaDataClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    // Starts false and is ORed with the result of every change. It is set outright when the
    // document is new or the mapping changes, and finally tells setContentAndSaveClassDocument
    // whether anything changed.
    boolean needsUpdate = false;

    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.MetaDataClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("MetaDataClass");
      needsUpdate = true;
    }
    // The class is named explicitly so that a freshly created document also carries the full class
    // name.
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.MetaDataClass");

    // Each add's result is ORed in, so once any add reports true, needsUpdate stays true.
    needsUpdate |= bclass.addTextField("language", "Sprache", 30);
    // Lists the statusname strings of all StatusTypeClass objects, sorted by their orderNr integer
    // property, by joining the string and integer properties on the object id. The status choices
    // therefore follow orderNr as defined in getStatusTypeClass.
    String statusHql = "select str.value from BaseObject as obj, StringProperty as str, IntegerProperty as on where obj.className='Pelvovia.StatusTypeClass' and str.id.name='statusname' and obj.id=str.id.id and obj.id=on.id.id and on.id.name='orderNr' order by on.value asc";
    needsUpdate |= bclass.addDBListField("status", "Status", 1, false, statusHql);

    needsUpdate |= bclass.addTextField("connectorid", "Application Connection Id", 30);
    // Sorts classification names by the object's own number (obj.number), not by the "number"
    // field declared in getClassificationClass.
    String classificationHql = "select str.value from BaseObject as obj, StringProperty as str where obj.className='Pelvovia.ClassificationClass' and obj.id=str.id.id and str.id.name='name' order by obj.number asc";
    needsUpdate |= bclass.addDBListField("classification", "Klassifikation", 1, false, 
        classificationHql);

    needsUpdate |= bclass.addUsersField("owner", "Author (Owner)", 1, false);

    // Built by hand rather than with addBooleanField so that it can default to 0. Because it is
    // added only when absent, the settings of an existing ispublic field are never altered.
    if (bclass.get("ispublic") == null) {
      BooleanClass element = new BooleanClass();
      element.setDisplayType("yesno");
      element.setName("ispublic");
      element.setPrettyName("Public");
      element.setDefaultValue(0);
      bclass.addField("ispublic", element);
      needsUpdate = true;
    }

    // The pattern expects dot-separated digit groups: a day starting with 0 to 3, a month starting
    // with 0 or 1, and a four-digit year. The message key is shown when validation fails.
    needsUpdate |= addDateField("publishfrom", "Freigabe von", 
        "/([0123]?\\d{1}\\.[01]?\\d{1}\\.\\d{4})/", "man_validation_publishfrom_empty", bclass);
    // Companion text field of length 8 for the YYYYMMDD form named in its label. Nothing here
    // fills it.
    needsUpdate |= bclass.addTextField("publishfrom_lucene", 
        "Freigabe von (für Lucene, YYYYMMDD)", 8);
    needsUpdate |= addDateField("publishto", "Freigabe bis", 
        "/([0123]?\\d{1}\\.[01]?\\d{1}\\.\\d{4})/", "man_validation_publishto_empty", bclass);
    needsUpdate |= bclass.addTextField("publishto_lucene", "Freigabe bis (für Lucene, YYYYMMDD)",
        8);

    // The trailing ? makes the whole group optional, so this pattern matches any value, including
    // an empty one, unlike the two publish dates.
    needsUpdate |= addDateField("next_overhaul", "N&auml;chste Pr&uuml;fung", 
        "/([0123]?\\d{1}\\.[01]?\\d{1}\\.\\d{4})?/", "man_validation_next_overhaul", bclass);
    needsUpdate |= bclass.addTextField("next_overhaul_lucene", 
        "Nächste Prüfung (für Lucene, YYYYMMDD)", 8);

    // The other classes' queries select from Pelvovia.MetaDataClass as an entity and read
    // meta.status, which depends on this internal mapping.
    if (!"internal".equals(bclass.getCustomMapping())) {
      needsUpdate = true;
      bclass.setCustomMapping("internal");
    }

    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }

  /**
   * Adds a date field only when the class lacks one with that name, and returns true only in that
   * case. The format dd.MM.yyyy matches the dotted pattern passed by callers, and emptyIsToday is
   * 0, so the current date is not filled in for an empty value.
   */
  private boolean addDateField(String field, String prettyName, String validationRegex, 
      String validationMessage, BaseClass bclass) {
    if (bclass.get(field) == null) {
      DateClass element = new DateClass();
      element.setName(field);
      element.setPrettyName(prettyName);
      element.setDateFormat("dd.MM.yyyy");
      element.setValidationRegExp(validationRegex);
      element.setValidationMessage(validationMessage);
      element.setEmptyIsToday(0);
      bclass.addField(field, element);
      return true;
    }
    return false;
  }

  protected BaseClass getOutputTemplateClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;

    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.OutputTemplateClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("OutputTemplateClass");
      needsUpdate = true;
    }
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.OutputTemplateClass");

    // Selects fullName and title pairs of FormatSet documents in their default language
    // (translation=0), excluding WebPreferences. Each document must carry both an
    // RTEConfigTypePropertiesClass object and a MetaDataClass object whose status is not the
    // deleted one. Results are sorted by title.
    String formatSetHql = "select distinct doc.fullName,doc.title from XWikiDocument as doc" +
        ", BaseObject as obj, BaseObject as mobj, Pelvovia.MetaDataClass as meta where " +
        "doc.web='FormatSet' and doc.translation=0 and doc.name <> 'WebPreferences' and " +
        "obj.name=doc.fullName and obj.className='Classes.RTEConfigTypePropertiesClass' and" +
        " mobj.name=doc.fullName and mobj.className='Pelvovia.MetaDataClass' and mobj.id.id=" +
        "meta.id and meta.status <> '" + PELVOVIA_STATI_DELETED + "'" +
        "order by doc.title";
    // Built by hand so it can carry the /.+/ validation, which requires a non-empty selection.
    if (bclass.get("formatset") == null) {
      DBListClass element = new DBListClass();
      element.setName("formatset");
      element.setPrettyName("Format Set");
      element.setSize(1);
      element.setMultiSelect(false);
      element.setSql(formatSetHql);
      element.setValidationRegExp("/.+/");
      element.setValidationMessage("man_validation_formatset_empty");
      bclass.addField("formatset", element);
      needsUpdate = true;
    }
    needsUpdate |= bclass.addBooleanField("toc", "Inhaltsverzeichnis", "yesno");
    // Same filter as the format set query, but for documents in the InfoObjects space, and without
    // the extra class requirement. The same query feeds header, footer and cover.
    String infoObjHql = "select distinct doc.fullName,doc.title from XWikiDocument as doc, " +
        "BaseObject as obj, Pelvovia.MetaDataClass as meta where doc.web='InfoObjects' and " +
        "doc.translation=0 and doc.name <> 'WebPreferences' and obj.name=doc.fullName and " +
        "obj.className='Pelvovia.MetaDataClass' and obj.id.id=meta.id and meta.status <> '" +
        PELVOVIA_STATI_DELETED + "'" +
        "order by doc.title";
    needsUpdate |= bclass.addDBListField("header", "Kopfzeile", 1, false, infoObjHql);
    needsUpdate |= bclass.addDBListField("footer", "Fusszeile", 1, false, infoObjHql);
    needsUpdate |= bclass.addDBListField("cover", "Deckblatt", 1, false, infoObjHql);

    // The mapping is set only when it differs, so a class that is already internal adds no update
    // from this step.
    if (!"internal".equals(bclass.getCustomMapping())) {
      needsUpdate = true;
      bclass.setCustomMapping("internal");
    }

    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }

  protected BaseClass getDocTypeConfigClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;

    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.DocTypeConfigClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("DocTypeConfigClass");
      needsUpdate = true;
    }
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.DocTypeConfigClass");

    // Built by hand so the prefix carries a non-empty validation and its own message key.
    if (bclass.get("idprefix") == null) {
      StringClass element = new StringClass();
      element.setName("idprefix");
      element.setPrettyName("Doc ID Prefix");
      element.setSize(30);
      element.setValidationRegExp("/.+/");
      element.setValidationMessage("man_validation_idprefix_empty");
      bclass.addField("idprefix", element);
      needsUpdate = true;
    }
    needsUpdate |= bclass.addBooleanField("hasOnlineShow", "Has Online Show", "yesno");

    // Has no space filter: any default-language document with an OutputTemplateClass object and
    // non-deleted meta data qualifies. The same list serves the four template fields below.
    String vorlageHql = "select distinct doc.fullName,doc.title from XWikiDocument as doc, " +
        "BaseObject as obj, BaseObject as mobj, Pelvovia.MetaDataClass as meta where " +
        "obj.name=doc.fullName and doc.translation=0 and doc.name <> 'WebPreferences' and " +
        "obj.className='Pelvovia.OutputTemplateClass' and mobj.name=doc.fullName and " +
        "mobj.className='Pelvovia.MetaDataClass' and mobj.id.id=meta.id and meta.status <> '" +
        PELVOVIA_STATI_DELETED + "'" +
        "order by doc.title";
    needsUpdate |= bclass.addDBListField("htmlinput", "HTML Input Vorlage", 1, false, vorlageHql);
    needsUpdate |= bclass.addDBListField("htmloutput", "HTML Output Vorlage", 1, false, 
        vorlageHql);
    needsUpdate |= bclass.addDBListField("pdfoutput", "PDF Output Vorlage", 1, false, vorlageHql);
    needsUpdate |= bclass.addDBListField("rtfoutput", "RTF Output Vorlage", 1, false, vorlageHql);

    if (!"internal".equals(bclass.getCustomMapping())) {
      needsUpdate = true;
      bclass.setCustomMapping("internal");
    }

    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }

  protected BaseClass getCssSnippetClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;
    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.CssSnippetClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("CssSnippetClass");
      needsUpdate = true;
    }
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.CssSnippetClass");

    needsUpdate |= bclass.addTextField("rule", "Rule", 30);
    // Text area of 80 columns by 15 rows.
    needsUpdate |= bclass.addTextAreaField("css", "CSS Snippet", 80, 15);

    if (!"internal".equals(bclass.getCustomMapping())) {
      needsUpdate = true;
      bclass.setCustomMapping("internal");
    }

    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }

  protected BaseClass getStatusTypeClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;
    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.StatusTypeClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("StatusTypeClass");
      needsUpdate = true;
    }
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.StatusTypeClass");

    needsUpdate |= bclass.addTextField("statusname", "Status Name", 30);
    needsUpdate |= bclass.addTextField("actionname", "Action Name", 30);
    // This integer is the sort key used by the status query in getMetaDataClass.
    needsUpdate |= bclass.addNumberField("orderNr", "Order Number", 5, "integer");
    // Single-choice select over seven values separated by "|".
    needsUpdate |= bclass.addStaticListField("system_status", "System Status", 1, false, 
        "initial|draft|released|active|inactive|struct_deleted|deleted", "select", "|");
    needsUpdate |= bclass.addGroupsField("maysetstatus", "May set Status", 4);

    // No custom mapping is set here. The status query in getMetaDataClass reads this class through
    // BaseObject and property tables rather than as a mapped entity.
    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }

  protected BaseClass getStatusActionClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;
    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.StatusActionClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("StatusActionClass");
      needsUpdate = true;
    }
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.StatusActionClass");
    
    needsUpdate |= bclass.addTextField("action", "Action Name", 30);
    needsUpdate |= bclass.addGroupsField("groups", "Groups", 4);
    needsUpdate |= bclass.addUsersField("users", "Users", 4, true);
    // Multi-select of size 3 over five message-key values, split on "|".
    needsUpdate |= bclass.addStaticListField("levels", "Levels", 3, true,
        "man_rights_none|man_rights_view|man_rights_comment|man_rights_edit|man_rights_statedit", 
        "select", "|");

    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }

  protected BaseClass getClassificationClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;
    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.ClassificationClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("ClassificationClass");
      needsUpdate = true;
    }
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.ClassificationClass");

    needsUpdate |= bclass.addTextField("name", "Name", 30);
    needsUpdate |= bclass.addNumberField("number", "Order Number", 5, "integer");

    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }

  protected BaseClass getExporterDataClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;
    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.ExporterDataClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("ExporterDataClass");
      needsUpdate = true;
    }
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.ExporterDataClass");

    needsUpdate |= bclass.addTextField("language", "Language", 30);
    // Single-choice select limited to PDF, DOC or HTML.
    needsUpdate |= bclass.addStaticListField("format", "Format", 1, false, "PDF|DOC|HTML", 
        "select", "|");
    needsUpdate |= bclass.addTextField("exportName", "Export Name", 30);
    needsUpdate |= bclass.addTextField("publicHost", "Public Host", 30);
    needsUpdate |= bclass.addTextField("internalHost", "Internal Host", 30);
    needsUpdate |= bclass.addTextField("user", "User", 30);
    needsUpdate |= bclass.addTextField("password", "Password", 30);

    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }

  protected BaseClass getPublishedDocStateClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;
    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.PublishedDocStateClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("PublishedDocStateClass");
      needsUpdate = true;
    }
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.PublishedDocStateClass");
    // Language text field limited to size 4, unlike the size 30 used for language in
    // getExporterDataClass.
    needsUpdate |= bclass.addTextField("language", "Sprache", 4);
    needsUpdate |= bclass.addTextField("revision", "XWiki Revision", 30);
    needsUpdate |= bclass.addTextField("manversion", "Pelvovia Version", 30);
    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }
  
  protected BaseClass getFileCheckoutClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;
    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.FileCheckoutClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("FileCheckoutClass");
      needsUpdate = true;
    }
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.FileCheckoutClass");
    
    needsUpdate |= bclass.addBooleanField("isCheckedOut", "is checked out", "yesno");
    needsUpdate |= bclass.addTextField("checkedOutBy", "checked out by", 30);
    // Calls BaseClass's two-argument addDateField, not the private helper above, so no dd.MM.yyyy
    // format or validation pattern is set here.
    needsUpdate |= bclass.addDateField("checkoutDate", "checkout date");
    
    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }
  
  protected BaseClass getExternalDocumentClass(XWikiContext context) throws XWikiException {
    XWiki xwiki = context.getWiki();
    boolean needsUpdate = false;
    XWikiDocument doc;
    try {
      doc = xwiki.getDocument("Pelvovia.ExternalDocumentClass", context);
    } catch (XWikiException e) {
      // Document does not exist
      mLogger.error(e);
      doc = new XWikiDocument();
      doc.setSpace("Pelvovia");
      doc.setName("ExternalDocumentClass");
      needsUpdate = true;
    }
    BaseClass bclass = doc.getxWikiClass();
    bclass.setName("Pelvovia.ExternalDocumentClass");

    needsUpdate |= bclass.addTextField("displayName", "Display Name", 30);
    needsUpdate |= bclass.addTextField("attachmentName", "Attachment Name", 30);
    needsUpdate |= bclass.addTextField("sourceDocName", "Original IO/DOC Name", 30);
    // Also uses BaseClass's own addDateField, so it gets neither the helper's date format nor its
    // validation.
    needsUpdate |= bclass.addDateField("lastChangedDate", "last changed date");
    
    setContentAndSaveClassDocument(doc, needsUpdate, context);
    return (bclass);
  }

  /**
   * Fixed configuration name of this class collection.
   */
  public String getConfigName() {
    return "pelvovia";
  }

  protected Log getLogger() {
    return mLogger;
  }

}
