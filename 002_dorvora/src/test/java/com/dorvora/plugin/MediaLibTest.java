/*
 * Configures a media library named "io" on Ajax.docs, with a column config and an HQL query whose
 * one positional parameter is the space. It adds two InfoObjects with connector ids and sets
 * request parameters. The test then checks parameter parsing, the order of the document list, and
 * the JSON built for InfoObjects and for given document lists, including the ids of formats
 * missing from a master format set.
 */
package com.dorvora.plugin;

import static ch.pelvovia.TestWiki.addObject;
import static org.junit.Assert.assertEquals;

import ch.pelvovia.TestWiki;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class MediaLibTest {

  @Test
  public void testMediaLibraryJson() throws Exception {
    XWikiContext context = TestWiki.start();
    RuagPluginApi ruag = (RuagPluginApi) context.getWiki().getPluginApi("ruag", context);
    XWikiDocument config = context.getWiki().getDocument("Ajax.docs", context);
    config.newObject("Classes.MediaLibConfigClass", context).setStringValue("configname", "io");
    config.getObject("Classes.MediaLibConfigClass").setStringValue("columnconfig",
        "connectorid,xwikidoc");
    config.getObject("Classes.MediaLibConfigClass").setLargeStringValue("hql",
        "select doc.fullName, doc.name from XWikiDocument as doc where doc.web=?"
        + " order by doc.fullName");
    context.getWiki().saveDocument(config, context);
    addObject("InfoObjects.Two", "Pelvovia.MetaDataClass", context, "language", "",
        "connectorid", "IO2");
    addObject("InfoObjects.One", "Pelvovia.MetaDataClass", context, "language", "",
        "connectorid", "IO1");
    // The expected parameter list puts param ("InfoObjects") ahead of param1 ("X").
    context.getRequest().setParameter("ajax_mode", "docs");
    context.getRequest().setParameter("configname", "io");
    context.getRequest().setParameter("param1", "X");
    context.getRequest().setParameter("param", "InfoObjects");
    assertEquals(Arrays.asList("InfoObjects", "X"), ruag.getMediaLibParametersFromRequest());
    assertEquals(Arrays.asList("InfoObjects.One", "InfoObjects.Two"),
        ruag.getDocumentList(Arrays.asList("InfoObjects")));
    JsonObject json = JsonParser.parseString(ruag.getInfoObjectsJSON(Arrays.asList(
        "InfoObjects"))).getAsJsonObject();
    assertEquals("connectorid", json.getAsJsonArray("ColumnCfg").get(0).getAsJsonObject()
        .get("propname").getAsString());
    JsonArray rows = json.getAsJsonArray("DataSrc");
    assertEquals(2, rows.size());
    assertEquals("IO1", rows.get(0).getAsJsonObject().get("connectorid").getAsString());
    assertEquals("InfoObjects.One", rows.get(0).getAsJsonObject().get("id").getAsString());
    // A set of one document yields one row, and an empty list yields an empty DataSrc array.
    assertEquals(1, JsonParser.parseString(ruag.getDocumentListJSON(new HashSet<String>(
        Arrays.asList("InfoObjects.Two")))).getAsJsonObject().getAsJsonArray("DataSrc").size());
    assertEquals(0, JsonParser.parseString(ruag.getDocumentListJSON(Collections.<String>emptyList()))
        .getAsJsonObject().getAsJsonArray("DataSrc").size());
    // the formats of the master that a document without a configuration of its own lacks
    addObject("DocumentTemplates.FormatSet", "Classes.RTEConfigTypePropertiesClass", context,
        "blockformats", "Heading=h2");
    config.getObject("Classes.MediaLibConfigClass").setStringValue("columnconfig", "formatSet");
    context.getWiki().saveDocument(config, context);
    // With missingFormats set, the expected row id joins the document name, 0, the field name and
    // the h2 value taken from "Heading=h2".
    context.getRequest().setParameter("missingFormats", "1");
    assertEquals("InfoObjects.Two_0_blockformats_h2", JsonParser.parseString(ruag
        .getDocumentListJSON(Arrays.asList("InfoObjects.Two"))).getAsJsonObject()
        .getAsJsonArray("DataSrc").get(0).getAsJsonObject().get("id").getAsString());
  }

}
