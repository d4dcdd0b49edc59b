/*
 * Builds the JSON that a media library view reads, plus tree-node JSON for structure documents.
 * getData first writes a ColumnCfg array from the column list of a config object. That object is
 * found in "Ajax.<ajax_mode>" by the request's configname, falling back to the "celements2web:"
 * copy. getData then writes a DataSrc array with rows for documents taken from a configured HQL
 * query or a caller's list. The column list decides whether a document yields format-set rows,
 * attachment rows or one data row. addNode and its helpers load documents through the pelvovia
 * plugin and emit label, column data, leaf flag, URLs, rights and expansion state. State shared
 * between calls is the lazily created single instance, one date formatter, cached web utils and a
 * navigation object cached in each XWikiContext.
 */
package com.dorvora.infoobject;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.infoobject.IInfoObject;
import ch.pelvovia.infoobject.InfoObject;
import ch.pelvovia.plugin.PelvoviaPlugin;

import com.celements.common.collections.ListUtils;
import com.celements.common.store.CelementsDefaultStore;
import com.celements.common.store.ICelementsStoreInterface;
import com.celements.web.navigation.NavigationApi;
import com.celements.web.plugin.PageType;
import com.celements.web.sajson.Builder;
import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.web.XWikiRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

/**
 * Instances come only from getInstance, since the constructor is private.
 */
public final class InfoObjectsMediaLibData {

  private static Log mLogger = LogFactory.getFactory().getInstance(
      InfoObjectsMediaLibData.class);

  /**
   * Context key under which getHelperNavigation stores one NavigationApi, so every menu name
   * lookup within a request reuses it.
   */
  private static final String HELPER_NAVIGATION_KEY = "InfoObjectsMediaLibData.HelperNavigation";

  private InfoObjectsMediaLibData() {
  }

  /**
   * Created on the first getInstance call and returned by every later one.
   */
  private static InfoObjectsMediaLibData infoObjMediaLibData;
  /**
   * Day and month only, e.g. 5 March gives "05.03". The one instance is shared by all callers, so
   * getLastChangedFormatted synchronizes on it while formatting.
   */
  private SimpleDateFormat shortDateOnlyFormater = new SimpleDateFormat(
      "dd.MM");

  /**
   * Filled lazily by getWebUtils unless injectWebUtils set it first.
   */
  private IWebUtils celWebUtils;

  public static InfoObjectsMediaLibData getInstance() {
    if (infoObjMediaLibData == null) {
      infoObjMediaLibData = new InfoObjectsMediaLibData();
    }
    return infoObjMediaLibData;
  }

  /**
   * Produces {"ColumnCfg":[...],"DataSrc":[...]}. ColumnCfg must be written first because
   * getColumnConfig also returns the column list that decides the shape of every DataSrc row.
   * params are only used when documents is null and the HQL query runs.
   */
  public Builder getData(List<String> params, List<String> documents,
      XWikiContext context) throws XWikiException {
    Builder jsonBuilder = new Builder();
    jsonBuilder.openDictionary();

    jsonBuilder.openProperty("ColumnCfg");
    jsonBuilder.openArray();

    List<String> columnConfig = getColumnConfig(jsonBuilder, context);

    jsonBuilder.closeArray();

    jsonBuilder.openProperty("DataSrc");

    jsonBuilder.openArray();

    // A null list means the names come from the configured HQL query; an empty result leaves
    // DataSrc empty.
    if (documents == null) {
      documents = getInfoObjects(params, context);
    }

    for (String infoObjectName : documents) {
      XWikiDocument infoObjectDoc = getCelStore(context).getDocument(
          infoObjectName, context);
      // The required right comes from the config field "accesslvl"; a blank or missing value falls
      // back to "view". It is read again for each document.
      String action = getConfigField("accesslvl", context);
      if ((action == null) || (action.trim().length() == 0)) {
        action = "view";
      }
      // Documents failing the check are left out of DataSrc and only logged at debug level.
      if (getCelStore(context).checkAccess(action, infoObjectDoc, context)) {
        // formatSet takes precedence over attname, and either one replaces the normal document
        // row.
        if (columnConfig.contains("formatSet")) {
          // format sets are not a document and thus need to be handled
          // differently. The row will then be extended by all the format sets a
          // rteconfig doc of celements has
          appendFormatSetRows(infoObjectDoc, columnConfig, jsonBuilder,
              context);
        } else if (columnConfig.contains("attname")) {
          // If we want attachments we want no document data
          appendAttachmentRows(infoObjectDoc, columnConfig, jsonBuilder,
              context);
        } else {
          appendDocDataRow(infoObjectDoc, columnConfig, jsonBuilder, context);
        }
      } else {
        mLogger.debug("getData: skipping [" + infoObjectDoc + "], no rights"
            + " to [" + action + "].");
      }
    }
    jsonBuilder.closeArray();

    jsonBuilder.closeDictionary();

    return jsonBuilder;
  }

  /**
   * Adds one row per attachment whose mime type is "application/msword", compared
   * case-insensitively. A document without such attachments adds no rows at all.
   */
  private void appendAttachmentRows(XWikiDocument infoObjectDoc,
      List<String> columnConfig, Builder jsonBuilder, XWikiContext context)
      throws XWikiException {
    List<XWikiAttachment> attList = infoObjectDoc.getAttachmentList();
    for (XWikiAttachment attachment : attList) {
      if ("application/msword".equalsIgnoreCase(attachment
          .getMimeType(context))) {
        jsonBuilder.openDictionary();
        jsonBuilder
            .addStringProperty("prettyname", attachment.getFilename());

        // The id joins document name and file name with a colon, e.g. "Docs.Report:plan.doc".
        jsonBuilder.addStringProperty("id", infoObjectDoc.getFullName()
            + ":" + attachment.getFilename());
        jsonBuilder.addStringProperty("attname", attachment.getFilename());
        jsonBuilder.addStringProperty("lastAuthor", WebUtils.getInstance()
            .getUserNameForDocName(attachment.getAuthor(), context));
        // Milliseconds since the epoch as text, the same form columnData uses for lastChanged.
        jsonBuilder.addStringProperty("lastChanged", Long
            .toString(attachment.getDate().getTime()));
        jsonBuilder.addStringProperty("mimeType", attachment
            .getMimeType(context));
        jsonBuilder.closeDictionary();
      }
    }
  }

  // we cannot use the result name here because we need the configobjnumber for
  // making an id
  void appendFormatSetRows(XWikiDocument doc, List<String> columnConfig,
      Builder jsonBuilder, XWikiContext context) {
    // The first RTE config object of the document; when it is null the map is empty and no rows
    // are added, unless missingFormats=1 lists master formats instead.
    BaseObject configObj = doc
        .getObject("Classes.RTEConfigTypePropertiesClass");
    Map<String, String> blockFormatMap = getBlockFormatsMap(configObj);

    // With missingFormats=1 the rows show the master template's formats that this document lacks,
    // instead of the ones it has.
    if ("1".equals(context.getRequest().getParameter("missingFormats"))) {
      blockFormatMap = getDeletedBlockFormatMap(blockFormatMap, context);
    }

    // Rows follow the insertion order of the LinkedHashMap, i.e. the order of the blockformats
    // string.
    for (String rule : blockFormatMap.keySet()) {
      jsonBuilder.openDictionary();
      // The format name doubles as a message key, so the label is its admin translation.
      jsonBuilder.addStringProperty("prettyname", WebUtils.getInstance()
          .getAdminMessageTool(context).get(blockFormatMap.get(rule)));

      // The id combines doc name, config object number (0 without one) and rule. For example
      // "Docs.Fmt_0_blockformats_h2".
      jsonBuilder.addStringProperty("id", doc.getFullName() + "_"
          + ((configObj != null) ? configObj.getNumber() : 0) + "_" + "blockformats" + "_"
          + rule);
      // formatSet carries the rule key and ruleheader the untranslated name.
      jsonBuilder.addStringProperty("formatSet", rule);
      jsonBuilder.addStringProperty("ruleheader", blockFormatMap.get(rule));
      String cssSnippet = "";
      // A rule without a Pelvovia.CssSnippetClass object gets an empty formatSetCss.
      BaseObject cssObj = doc.getObject("Pelvovia.CssSnippetClass", "rule",
          rule, false);
      if (cssObj != null) {
        cssSnippet = cssObj.getStringValue("css");
      }
      jsonBuilder.addStringProperty("formatSetCss", cssSnippet);
      jsonBuilder.closeDictionary();
    }
  }

  /**
   * Loads the master config from DocumentTemplates.FormatSet and returns its formats whose rules
   * are absent from blockFormatMap. If loading fails, the error is logged and the master is
   * treated as empty, so the result is empty too.
   */
  private Map<String, String> getDeletedBlockFormatMap(
      Map<String, String> blockFormatMap, XWikiContext context) {
    Map<String, String> masterBlockFormatMap;
    try {
      XWikiDocument masterRTEConfigDoc = getCelStore(context).getDocument(
          "DocumentTemplates.FormatSet", context);
      BaseObject masterConfigObj = masterRTEConfigDoc
          .getObject("Classes.RTEConfigTypePropertiesClass");
      masterBlockFormatMap = getBlockFormatsMap(masterConfigObj);
    } catch (XWikiException e) {
      mLogger.error(e);
      masterBlockFormatMap = Collections.emptyMap();
    }
    // e.g. master {h1=Title, h2=Sub} minus the document's {h2=Sub} gives {h1=Title}.
    return getDiffMap(masterBlockFormatMap, blockFormatMap);
  }

  /**
   * Keeps masterMap entries whose keys are missing from subtractMap, taking values from masterMap,
   * in the order ListUtils.subtract returns the keys.
   */
  private Map<String, String> getDiffMap(Map<String, String> masterMap,
      Map<String, String> subtractMap) {
    LinkedHashMap<String, String> diffMap = new LinkedHashMap<String, String>();
    for (String key : ListUtils.subtract(new ArrayList<String>(
        masterMap.keySet()), new ArrayList<String>(subtractMap.keySet()))) {
      diffMap.put(key, masterMap.get(key));
    }
    return diffMap;
  }

  /**
   * Parses "blockformats" as comma-separated "name=rule" entries into a map from rule to name.
   * e.g. "Title=h1,p" gives {h1=Title, p=p}. A null object or a blank field gives an empty map.
   */
  private Map<String, String> getBlockFormatsMap(BaseObject configObj) {
    Map<String, String> blockFormatMap = new LinkedHashMap<String, String>();

    if (configObj != null) {
      String formatsString = configObj.getStringValue("blockformats");
      if ((formatsString != null) && (formatsString.trim().length() > 0)) {
        // Entries are not trimmed, so "a, b" yields the key " b" with a leading space.
        String[] formats = formatsString.split(",");
        for (String format : formats) {
          // String.split drops trailing empty parts, so "h1=" yields name and rule "h1". Any part
          // after the second, as in "a=b=c", is ignored.
          String[] parts = format.split("=");
          String name = parts[0];
          String rule = parts[0];
          if (parts.length >= 2) {
            rule = parts[1];
          }
          // A rule that repeats keeps its first position but takes the later name.
          blockFormatMap.put(rule, name);
        }
      }
    }
    return blockFormatMap;
  }

  /**
   * Writes one dictionary with fixed keys prettyname, url, editurl, id, status and the three
   * access flags, then the configured columns. addAllColumnData skips those reserved names, so
   * none is written twice.
   */
  void appendDocDataRow(XWikiDocument infoObjectDoc, List<String> columnConfig,
      Builder jsonBuilder, XWikiContext context) throws XWikiException {
    jsonBuilder.openDictionary();

    // When a menu name column is configured, the menu name becomes prettyname; otherwise the
    // rendered title is used.
    if (!columnConfig.contains("menuname")
        && !columnConfig.contains("menunamelink")) {
      // Here we get the prettyname from base class field "title"
      jsonBuilder.addStringProperty("prettyname", getInfoObjectWorker(context)
          .getRenderedTitle(infoObjectDoc, context));
    } else {
      // Here we declare that the menu name is the prettyname
      jsonBuilder
          .addStringProperty("prettyname", getMenuName(infoObjectDoc, context));
    }
    jsonBuilder.addStringProperty("url", infoObjectDoc.getURL("view", context));
    // The VelocityContext must be stored under "vcontext". Its default_language is passed as a
    // query parameter, so the edit link opens the default language version.
    VelocityContext vcontext = (VelocityContext) context.get("vcontext");
    String defaultLang = (String) vcontext.get("default_language");
    jsonBuilder.addStringProperty("editurl", infoObjectDoc.getURL("edit",
        "language=" + defaultLang, context));
    jsonBuilder.addStringProperty("id", infoObjectDoc.getFullName());
    // getDocStatus may already return a translated text, and the result is passed through the
    // admin message tool once more here.
    jsonBuilder.addStringProperty("status", WebUtils.getInstance()
        .getAdminMessageTool(context)
        .get(getDocStatus(infoObjectDoc, context)));

    // These flags are checked separately from the action that getData used to admit the document,
    // so a listed row may still show false for view.
    jsonBuilder.openProperty("isViewable");
    jsonBuilder.addBoolean(getCelStore(context).checkAccess("view",
        infoObjectDoc, context));

    jsonBuilder.openProperty("isEditable");
    jsonBuilder.addBoolean(getCelStore(context).checkAccess("edit",
        infoObjectDoc, context));

    jsonBuilder.openProperty("isDeletable");
    jsonBuilder.addBoolean(getCelStore(context).checkAccess("delete",
        infoObjectDoc, context));

    // Configured columns follow the fixed keys inside the same dictionary.
    addAllColumnData(infoObjectDoc, columnConfig, jsonBuilder, context);

    jsonBuilder.closeDictionary();
  }

  private IInfoObject getInfoObjectWorker(XWikiContext context) {
    return InfoObject.getInstance(context);
  }

  /**
   * For each configured key that is not reserved, adds a string property computed by columnData.
   * "languages" becomes an array. The other reserved keys are skipped because appendDocDataRow
   * already wrote them. A null list adds nothing.
   */
  void addAllColumnData(XWikiDocument infoObject, List<String> columnConfig,
      Builder jsonBuilder, XWikiContext context) throws XWikiException {
    if (columnConfig != null) {
      for (String columnkey : columnConfig) {
        // Wrapping the key in commas makes only whole names match, e.g. "url" matches ",url,"
        // while "ur" does not.
        if (!(",id,prettyname,status,url,editurl,languages,isViewable,isEditable,"
            + "isDeletable,").contains("," + columnkey + ",")) {
          jsonBuilder.addStringProperty(columnkey, columnData(columnkey,
              infoObject, context));
        } else if ("languages".equals(columnkey)) {
          List<String> translations = new ArrayList<String>();
          // The default language always comes first, followed by the translations the document
          // reports.
          translations.add(infoObject.getDefaultLanguage());
          translations.addAll(infoObject.getTranslationList(context));
          jsonBuilder.openProperty(columnkey);
          jsonBuilder.openArray();
          for (String translation : translations) {
            jsonBuilder.addString(translation);
          }
          jsonBuilder.closeArray();
        }
      }
    }
  }

  /**
   * Maps a column key to text; any key not handled below, e.g. "checkbox", yields "".
   */
  String columnData(String columnkey, XWikiDocument infoObject,
      XWikiContext context) throws XWikiException {
    String columndata = "";
    if ("xwikidoc".equals(columnkey)) {
      // return the fullname
      columndata = infoObject.getFullName();
    } else if ("lastAuthor".equals(columnkey)) {
      // Author and date are taken from the translation the store returns for the document, not
      // necessarily from the default-language document.
      columndata = getWebUtils().getUserNameForDocName(
          getCelStore(context).getTranslatedDocument(infoObject, context)
              .getAuthor(), context);
    } else if ("lastChanged".equals(columnkey)) {
      columndata = Long
          .toString(getCelStore(context).getTranslatedDocument(infoObject,
              context).getDate().getTime());
    } else if ("objtype".equals(columnkey)) {
      // objtype asks PageType for the page type properties, whereas pagetypename reads a
      // Celements2.PageTypeProperties object stored directly on the document.
      BaseObject pagetypeObj = PageType.getInstance().getPageTypeProperties(
          infoObject, context);
      if ((pagetypeObj != null)
          && (pagetypeObj.getStringValue("type_name") != null)) {
        columndata = pagetypeObj.getStringValue("type_name");
      }
    } else if ("pagetypename".equals(columnkey)) {
      BaseObject pagetypeObj = infoObject
          .getObject("Celements2.PageTypeProperties");
      if ((pagetypeObj != null)
          && (pagetypeObj.getStringValue("type_name") != null)) {
        columndata = pagetypeObj.getStringValue("type_name");
      }
    } else if ("title".equals(columnkey)) {
      // Here we declare that the title is equal to menuname
      columndata = getMenuName(infoObject, context);
      if ("".equals(columndata)) {
        // If the menu name is empty here we get the title from base class
        // field "title".
        columndata = getInfoObjectWorker(context).getRenderedTitle(infoObject,
            context);
      }
    } else if ("menuname".equals(columnkey)
        || "menunamelink".equals(columnkey)) {
      // Here we declare that the menu name is the menuname
      columndata = getMenuName(infoObject, context);
    } else if ("connectorid".equals(columnkey)) {
      // Here we get connector id from the metadata class
      columndata = getConnectorId(infoObject, context);
    }
    return columndata;
  }

  /**
   * Uses the metadata object whose language is "" (a null language takes that branch) and returns
   * "" when it or its connectorid is missing.
   */
  String getConnectorId(XWikiDocument infoObject, XWikiContext context)
      throws XWikiException {
    BaseObject metaObj = getMetaDataObject(infoObject, null, context);
    if ((metaObj != null) && (metaObj.getStringValue("connectorid") != null)) {
      return metaObj.getStringValue("connectorid");
    }
    return "";
  }

  /**
   * Menu name in the context language, obtained from the NavigationApi cached in the context.
   */
  private String getMenuName(XWikiDocument infoObject, XWikiContext context) {
    return getHelperNavigation(context).getMultilingualMenuNameOnly(
        infoObject.getFullName(), context.getLanguage());
  }

  /**
   * The status metadata field names a status document. If that document exists and its
   * StatusTypeClass object has a non-empty statusname, that name is returned; otherwise the status
   * document name is translated as a message key. An empty status gives "".
   */
  String getDocStatus(XWikiDocument infoObject, XWikiContext context)
      throws XWikiException {
    String statusDocName = getStatusMetaFieldValue(infoObject, context);
    if (statusDocName != null && !"".equals(statusDocName)) {
      if (getCelStore(context).exists(statusDocName, context)) {
        XWikiDocument statusDoc = getCelStore(context).getDocument(statusDocName,
            context);
        BaseObject statusObj = statusDoc.getObject(
            "Pelvovia.StatusTypeClass", false, context);
        if (statusObj != null && statusObj.getStringValue("statusname") != null
            && !"".equals(statusObj.getStringValue("statusname"))) {
          return statusObj.getStringValue("statusname");
        }
      }
      return getWebUtils().getAdminMessageTool(context).get(statusDocName);
    } else {
      return "";
    }
  }

  /**
   * Reads "status" from the metadata object for the context language, with getMetaDataObject's
   * fallback, and returns "" when either is missing.
   */
  private String getStatusMetaFieldValue(XWikiDocument infoObject,
      XWikiContext context) throws XWikiException {
    String statusDocName = "";
    BaseObject metaObj = getMetaDataObject(infoObject, context.getLanguage(),
        context);
    if ((metaObj != null) && (metaObj.getStringValue("status") != null)) {
      statusDocName = metaObj.getStringValue("status");
    }
    return statusDocName;
  }

  /**
   * 
   * @param infoObject
   *          the InfoObject as doc
   * @param language
   * @param context
   * @return the meta object, if it exists else null
   * @throws XWikiException
   */
  BaseObject getMetaDataObject(XWikiDocument infoObject, String language,
      XWikiContext context) throws XWikiException {
    // A non-blank language picks the MetaDataClass object with that language and falls back to the
    // document's default language. e.g. asking for "fr" on a document without a French object but
    // with default "de" returns the "de" object. A null or blank language looks only for the
    // object whose language is "".
    BaseObject metaObj = null;
    if ((language != null) && (language.trim().length() > 0)) {
      metaObj = infoObject.getObject("Pelvovia.MetaDataClass", "language",
          language, false);
      if (metaObj == null) {
        String defLang = infoObject.getDefaultLanguage();
        metaObj = infoObject.getObject("Pelvovia.MetaDataClass", "language",
            defLang, false);
      }
    } else {
      metaObj = infoObject.getObject("Pelvovia.MetaDataClass", "language", "",
          false);
    }
    return metaObj;
  }

  /**
   * Splits columnconfig on commas and, for each entry in order, adds it to the returned list and
   * writes a header dictionary. The caller must have an array open on jsonBuilder. An empty config
   * gives an empty list and an empty ColumnCfg array.
   */
  List<String> getColumnConfig(Builder jsonBuilder, XWikiContext context)
      throws XWikiException {
    List<String> columnConf = new ArrayList<String>();
    String columnconfig = getConfigField("columnconfig", context);
    if ((columnconfig != null) && (columnconfig.length() > 0)) {
      String[] configStrs = columnconfig.split(",");
      for (int i = 0; i < configStrs.length; i++) {
        columnConf.add(configStrs[i]);
        jsonBuilder.openDictionary();
        jsonBuilder.addStringProperty("propname", configStrs[i]);
        // get the translation prettyname of the configStrs[i]
        jsonBuilder.addStringProperty("prettyname", getPrettyName(
            configStrs[i], context));
        jsonBuilder.addStringProperty("type", getHeaderType(configStrs[i]));
        jsonBuilder.closeDictionary();
      }
    }
    return columnConf;
  }

  /**
   * Tries a config-specific key first, e.g. configname "news" and column "title" give
   * "man_infoObj_news_title". If rendering returns the key unchanged, no message exists for it and
   * "man_infoObj_title" is used.
   */
  String getPrettyName(String columnName, XWikiContext context) {
    String prefix = "man_infoObj_";
    String configKey = prefix + context.getRequest().get("configname") + "_"
        + columnName;
    String prettyName = renderMessage(configKey, context);
    if (prettyName.equals(configKey)) {
      prettyName = renderMessage(prefix + columnName, context);
    }
    return prettyName;
  }

  /**
   * The key travels through the velocity context so the template stays fixed. The finally block
   * removes it even when rendering throws, keeping it out of later renders.
   */
  private String renderMessage(String msgKey, XWikiContext context) {
    VelocityContext vcontext = (VelocityContext) context.get("vcontext");
    vcontext.put("infoObjMsgKey", msgKey);
    try {
      return renderText("$msg.get($infoObjMsgKey)", context);
    } finally {
      vcontext.remove("infoObjMsgKey");
    }
  }

  /**
   * Same lookup as getConfigField, but the value returned is the large string value. The switch to
   * the celements2web copy is still decided by the field's plain string value being "".
   */
  String getLargeStringConfigField(String columnConfig, XWikiContext context)
      throws XWikiException {
    XWikiRequest request = context.getRequest();
    String docName = "Ajax." + request.get("ajax_mode");
    BaseObject configObj = getConfigObj(docName, request.get("configname"),
        context);
    if ((configObj == null)
        || ("".equals(configObj.getStringValue(columnConfig)))) {
      configObj = getConfigObj("celements2web:" + docName, request
          .get("configname"), context);
    }
    String result = "";
    if ((configObj != null)
        && (configObj.getLargeStringValue(columnConfig).length() > 0)) {
      result = configObj.getLargeStringValue(columnConfig);
    }
    return result;
  }

  /**
   * The config document is "Ajax." plus the ajax_mode parameter, e.g. "Ajax.MediaLib". If the
   * named object there is missing or this field is "", the same name prefixed "celements2web:" is
   * tried. Returns "" when neither yields a non-empty value.
   */
  String getConfigField(String columnConfig, XWikiContext context)
      throws XWikiException {
    XWikiRequest request = context.getRequest();
    String docName = "Ajax." + request.get("ajax_mode");
    BaseObject configObj = getConfigObj(docName, request.get("configname"),
        context);
    if ((configObj == null)
        || ("".equals(configObj.getStringValue(columnConfig)))) {
      configObj = getConfigObj("celements2web:" + docName, request
          .get("configname"), context);
    }
    String result = "";
    if ((configObj != null)
        && (configObj.getStringValue(columnConfig).length() > 0)) {
      result = configObj.getStringValue(columnConfig);
    }
    return result;
  }

  /**
   * Tells the client how to render a column: link keys give "link", "lastChanged" gives "date",
   * "languages" gives "langs", and any other key gives "string".
   */
  String getHeaderType(String columnkey) {
    String headertype = "";
    if ("deletelink".equals(columnkey)) {
      headertype = "link";
    } else if ("menunamelink".equals(columnkey)) {
      headertype = "link";
    } else if ("checkbox".equals(columnkey)) {
      headertype = "checkbox";
    } else if ("link".equals(columnkey)) {
      headertype = "link";
    } else if ("lastChanged".equals(columnkey)) {
      headertype = "date";
    } else if ("formatSet".equals(columnkey)) {
      headertype = "formatSet";
    } else if ("languages".equals(columnkey)) {
      headertype = "langs";
    } else {
      headertype = "string";
    }
    return headertype;
  }

  /**
   * Returns the MediaLibConfigClass object whose configname equals confName, or null when the
   * document has none.
   */
  BaseObject getConfigObj(String docFullName, String confName,
      XWikiContext context) throws XWikiException {
    XWikiDocument configDoc = getCelStore(context).getDocument(docFullName,
        context);
    return configDoc.getObject("Classes.MediaLibConfigClass", "configname",
        confName, false);
  }

  /**
   * Renders the velocity text against the context's current document, wrapped in {pre}…{/pre}.
   */
  private String renderText(String velocityText, XWikiContext context) {
    return getCelStore(context).getRenderingEngine().renderText(
        "{pre}" + velocityText + "{/pre}", context.getDoc(), context);
  }

  /**
   * Runs the configured HQL with params. A row may be a String or an Object[], and for an array
   * the first element's string form is the document name. A search error is logged with the query
   * and parameter count, and like a null result it yields an empty list.
   */
  public List<String> getInfoObjects(List<String> params, XWikiContext context)
      throws XWikiException {
    String hql = getLargeStringConfigField("hql", context);
    try {
      List<Object> result = getCelStore(context).search(hql, 0, 0, params,
          context);
      if (result != null) {
        mLogger.debug("hql: " + hql + " -> '" + result + "' ; "
            + result.getClass());
        List<String> resultList = new ArrayList<String>(result.size());
        for (Object resObj : result) {
          mLogger.debug("transforming " + resObj + " ; " + resObj.getClass());
          if (resObj instanceof String) {
            resultList.add(((String) resObj));
          } else {
            mLogger.debug("got array of objects. First element "
                + ((Object[]) resObj)[0] + " ; "
                + ((Object[]) resObj)[0].getClass());
            resultList.add(((Object[]) resObj)[0].toString());
          }
        }
        return resultList;
      }
    } catch (XWikiException e) {
      mLogger.error(e);
      mLogger.error("hql: " + hql + " | params: " + params
          + ((params != null) ? " " + params.size() : ""));
    }
    return Collections.emptyList();
  }

  public ICelementsStoreInterface getCelStore(XWikiContext context) {
    return CelementsDefaultStore.getCelementsStore(context);
  }

  /**
   * Collects request parameters named "param" or "param<n>" in numeric order, with "param"
   * counting as index 0 and only the first value of each kept. e.g. param2=b and param=a give [a,
   * b]. Gaps close up, and "param" and "param0" share one slot. A non-numeric suffix such as
   * "paramX" makes the whole result empty.
   */
  public List<String> getMediaLibParametersFromRequest(XWikiContext context) {
    TreeMap<Integer, String> paramMap = new TreeMap<Integer, String>();
    for (Object param : context.getRequest().getParameterMap().keySet()) {
      String paramStr = param.toString();
      if (paramStr.startsWith("param")) {
        String indexStr = paramStr.substring("param".length());
        Integer index;
        try {
          if ("".equals(indexStr)) {
            index = 0;
          } else {
            index = Integer.parseInt(indexStr);
          }
          String value = context.getRequest().getParameterMap().get(param)[0];
          paramMap.put(index, value);
          mLogger.debug(
              "getMediaLibParametersFromRequest adding  Index '" + index
                  + "' of Parameter '" + paramStr + "' with value '" + value
                  + "'.");
        } catch (NumberFormatException nfexp) {
          mLogger.error("Index '" + indexStr + "' of Parameter '" + paramStr
              + "' is not a number.", nfexp);
          return Collections.emptyList();
        }
      }
    }
    ArrayList<String> paramList = new ArrayList<String>(paramMap.values());
    if (mLogger.isDebugEnabled()) {
      mLogger.debug("getMediaLibParametersFromRequest returning "
          + Arrays.deepToString(paramList.toArray()));
    }
    return paramList;
  }

  /**
   * Returns a JSON array holding one node per menu item that web utils reports below the parent.
   */
  public String getSubMenuItemsForParentAsJSON(String parent,
      String menuSpace, String menuPart, XWikiContext context) {
    Builder jsonBuilder = new Builder();
    jsonBuilder.openArray();

    for (BaseObject menuItem : getWebUtils().getSubMenuItemsForParent_internal(
        parent, menuSpace, menuPart, context)) {
      addNode(jsonBuilder, menuItem.getName(), context);
    }

    jsonBuilder.closeArray();
    return jsonBuilder.getJSON();
  }

  /**
   * Returns one node per child of the parent document. If the parent cannot be loaded, the error
   * is logged and the array stays empty.
   */
  public String getChildrenForParentAsJSON(String parentFN,
      XWikiContext context) {
    Builder jsonBuilder = new Builder();
    jsonBuilder.openArray();

    try {
      IDocument parentDoc = getPelvoviaPlugin(context).getPelvoviaDocument(
          parentFN, context);
      for (BaseObject menuItem : parentDoc.getChildren(false, context)) {
        addNode(jsonBuilder, menuItem.getName(), context);
      }
    } catch (XWikiException exp) {
      mLogger.error("Failed to get pelvovia document for parent fullName: "
          + parentFN, exp);
    }
    jsonBuilder.closeArray();
    return jsonBuilder.getJSON();
  }

  /**
   * Wraps a single node in an array, the same shape as the list methods.
   */
  public String getNodeAsJSON(String docFullName, XWikiContext context) {
    Builder jsonBuilder = new Builder();
    jsonBuilder.openArray();
    addNode(jsonBuilder, docFullName, context);
    jsonBuilder.closeArray();
    return jsonBuilder.getJSON();
  }

  private PelvoviaPlugin getPelvoviaPlugin(XWikiContext context) {
    return (PelvoviaPlugin) (context.getWiki().getPlugin("pelvovia",
        context));
  }

  /**
   * Writes one node dictionary. When loading fails, the error is logged and the dictionary is
   * still closed.
   */
  private void addNode(Builder jsonBuilder, String docFullName,
      XWikiContext context) {
    mLogger.trace("starting addNode for [" + docFullName + "].");
    jsonBuilder.openDictionary();

    try {
      IDocument manDoc = getPelvoviaPlugin(context).getPelvoviaDocument(
          docFullName, context);

      jsonBuilder.addStringProperty("backendId", docFullName);
      jsonBuilder.addStringProperty("label", getMenuName(manDoc
          .getMainXWikiDocument(context), context));
      // The key is spelled "columData". Its array always holds four entries in fixed positions: an
      // empty first cell, the language array, the status dictionary and the "author / date" text.
      jsonBuilder.openProperty("columData");
      jsonBuilder.openArray();
      addColumnDataStructDoc(jsonBuilder, manDoc, context);
      jsonBuilder.closeArray();
      jsonBuilder.openProperty("isLeaf");
      jsonBuilder.addBoolean(isLeaf(manDoc, context));
      jsonBuilder.addStringProperty("className", getCssClasses(manDoc, context));
      addEditURL(jsonBuilder, manDoc, context);
      addViewURL(jsonBuilder, manDoc, context);

      addAccessRights(jsonBuilder, manDoc, context);

      addIsExpanded(jsonBuilder, manDoc, context);
    } catch (XWikiException exept) {
      mLogger.error("Failed to addNode for [" + docFullName + "].", exept);
    }

    jsonBuilder.closeDictionary();
  }

  /**
   * The three rights are nested under accessRights, unlike the flat flags in appendDocDataRow.
   */
  private void addAccessRights(Builder jsonBuilder, IDocument manDoc,
      XWikiContext context) throws XWikiException {
    jsonBuilder.openProperty("accessRights");
    jsonBuilder.openDictionary();
    jsonBuilder.openProperty("isViewable");
    jsonBuilder.addBoolean(getCelStore(context).checkAccess("view",
        manDoc.getXWikiDocument(), context));

    jsonBuilder.openProperty("isEditable");
    jsonBuilder.addBoolean(getCelStore(context).checkAccess("edit",
        manDoc.getXWikiDocument(), context));

    jsonBuilder.openProperty("isDeletable");
    jsonBuilder.addBoolean(getCelStore(context).checkAccess("delete",
        manDoc.getXWikiDocument(), context));
    jsonBuilder.closeDictionary();

  }

  /**
   * Chapter folders get no editURL and addViewURL gives them no viewURL, so these keys may be
   * absent from a node.
   */
  private void addEditURL(Builder jsonBuilder, IDocument manDoc,
      XWikiContext context) throws XWikiException {
    if (!isChapterFolder(manDoc, context)) {
      jsonBuilder.openProperty("editURL");
      jsonBuilder.openDictionary();
      jsonBuilder.addStringProperty("href", manDoc.getXWikiDocument().getURL(
          "edit", context));
      jsonBuilder.addStringProperty("target", "");
      jsonBuilder.closeDictionary();
    }
  }

  private void addViewURL(Builder jsonBuilder, IDocument manDoc,
      XWikiContext context) throws XWikiException {
    if (!isChapterFolder(manDoc, context)) {
      jsonBuilder.openProperty("viewURL");
      jsonBuilder.openDictionary();
      jsonBuilder.addStringProperty("href", manDoc.getXWikiDocument().getURL(
          "view", context));
      jsonBuilder.addStringProperty("target", "");
      jsonBuilder.closeDictionary();
    }
  }

  /**
   * True when this node is among the parents that web utils lists for the context's current
   * document, so the tree opens along that path.
   */
  private void addIsExpanded(Builder jsonBuilder, IDocument manDoc,
      XWikiContext context) {
    jsonBuilder.openProperty("expanded");
    jsonBuilder.addBoolean(getWebUtils().getDocumentParentsList(
        context.getDoc().getFullName(), true, context).contains(
        manDoc.getFullName()));
  }

  /**
   * The order of these calls fixes the column positions the client reads.
   */
  private void addColumnDataStructDoc(Builder jsonBuilder, IDocument manDoc,
      XWikiContext context) throws XWikiException {
    mLogger.debug("addColumnDataStructDoc Manual for " + manDoc.getFullName());
    jsonBuilder.addString("");
    addDocLanguages(jsonBuilder, context, manDoc);
    addDisplayStatus(jsonBuilder, context, manDoc);
    addLastChangedWithAuthor(jsonBuilder, context, manDoc);
  }

  /**
   * e.g. author "JoDo" and 5 March give "JoDo / 05.03". For a chapter folder both parts are empty,
   * which gives " / ".
   */
  void addLastChangedWithAuthor(Builder jsonBuilder, XWikiContext context,
      IDocument manDoc) throws XWikiException {
    jsonBuilder.addString(getLastAuthorShort(context, manDoc) + " / "
        + getLastChangedFormatted(context, manDoc, shortDateOnlyFormater));
  }

  /**
   * text and toolTip hold the same status, computed twice.
   */
  private void addDisplayStatus(Builder jsonBuilder, XWikiContext context,
      IDocument manDoc) throws XWikiException {
    jsonBuilder.openDictionary();
    jsonBuilder.addStringProperty("text", getDisplayStatus(context, manDoc));
    jsonBuilder.addStringProperty("toolTip", getDisplayStatus(context, manDoc));
    jsonBuilder.closeDictionary();
  }

  private void addDocLanguages(Builder jsonBuilder, XWikiContext context,
      IDocument manDoc) throws XWikiException {
    jsonBuilder.openArray();
    for (String translation : getAllDocLanguages(context, manDoc)) {
      jsonBuilder.addString(translation);
    }
    jsonBuilder.closeArray();
  }

  /**
   * Builds e.g. "onecontent_cm_struct_document status_Status_Draft active <pagetype>", with dots
   * in the status name turned into underscores. If an XWikiException occurs, the classes gathered
   * so far are returned.
   */
  String getCssClasses(IDocument manDoc, XWikiContext context) {
    String cssClasses = "";
    try {
      cssClasses = "onecontent_cm_struct_document";
      cssClasses += " status_"
          + getStatusMetaFieldValue(manDoc.getMainXWikiDocument(context),
              context).replace(".", "_");
      if (isCurrentDocument(manDoc, context)) {
        cssClasses += " active";
      }

      cssClasses += " "
          + getWebUtils().getPageTypeApi(manDoc.getFullName(), context)
              .getPageType();
    } catch (XWikiException expt) {
      mLogger.error(expt);
    }
    return cssClasses;
  }

  private boolean isCurrentDocument(IDocument manDoc, XWikiContext context) {
    return (context != null) && (context.getDoc() != null)
        && context.getDoc().getFullName().equals(manDoc.getFullName());
  }

  /**
   * A document with no children is a leaf.
   */
  boolean isLeaf(IDocument manDoc, XWikiContext context) throws XWikiException {
    return manDoc.getChildren(false, context).size() <= 0;
  }

  private String getDisplayStatus(XWikiContext context, IDocument manDoc)
      throws XWikiException {
    return getWebUtils().getAdminMessageTool(context).get(
        getDocStatus(manDoc.getMainXWikiDocument(context), context));
  }

  /**
   * Both branches overwrite the "N/A" start value: a chapter folder gives "", and any other
   * document gives its author formatted by the wiki's user-name template.
   */
  private String getLastAuthorFormatted(XWikiContext context, IDocument manDoc,
      String format) throws XWikiException {
    String lastAuthor = "N/A";
    if (!isChapterFolder(manDoc, context)) {
      lastAuthor = context.getWiki().getUserName(
          manDoc.getMainXWikiDocument(context).getAuthor(), format, false,
          context);
    } else {
      lastAuthor = "";
    }
    return lastAuthor;
  }

  private String getLastAuthorShort(XWikiContext context, IDocument manDoc)
      throws XWikiException {
    // The template keeps the first two letters of first and last name, e.g. "JoDo".
    return getLastAuthorFormatted(context, manDoc,
        "${first_name.substring(0,2)}${last_name.substring(0,2)}");
  }

  private String getLastChangedFormatted(XWikiContext context,
      IDocument manDoc, SimpleDateFormat dateFormater) throws XWikiException {
    String lastChanged = "N/A";
    if (!isChapterFolder(manDoc, context)) {
      // The formatter is the shared instance field, and SimpleDateFormat holds mutable state while
      // formatting.
      synchronized (dateFormater) {
        lastChanged = dateFormater.format(manDoc.getMainXWikiDocument(context)
            .getDate());
      }
    } else {
      lastChanged = "";
    }
    return lastChanged;
  }

  private boolean isChapterFolder(IDocument manDoc, XWikiContext context)
      throws XWikiException {
    // Compared against the page type name returned by PageType.
    return getPageType(context, manDoc).equals("ChapterFolder");
  }

  private String getPageType(XWikiContext context, IDocument manDoc)
      throws XWikiException {
    return PageType.getInstance().getPageType(
        manDoc.getMainXWikiDocument(context), context);
  }

  /**
   * The default language comes first, then the translations of the main document.
   */
  private List<String> getAllDocLanguages(XWikiContext context, IDocument manDoc)
      throws XWikiException {
    List<String> translations = new ArrayList<String>();
    translations.add(manDoc.getMainXWikiDocument(context).getDefaultLanguage());
    translations.addAll(manDoc.getMainXWikiDocument(context).getTranslationList(
        context));
    return translations;
  }

  /**
   * Created on first use and stored in the context, so it is shared by every call within that
   * context.
   */
  private NavigationApi getHelperNavigation(XWikiContext context) {
    if (!context.containsKey(HELPER_NAVIGATION_KEY)) {
      context.put(HELPER_NAVIGATION_KEY, NavigationApi.createNavigation(
          context));
    }
    return (NavigationApi) context.get(HELPER_NAVIGATION_KEY);
  }

  private IWebUtils getWebUtils() {
    if (celWebUtils == null) {
      celWebUtils = WebUtils.getInstance();
    }
    return celWebUtils;
  }

  /**
   * Replaces the web utils that getWebUtils returns, e.g. with a test double.
   */
  void injectWebUtils(IWebUtils webUtils) {
    celWebUtils = webUtils;
  }

}
