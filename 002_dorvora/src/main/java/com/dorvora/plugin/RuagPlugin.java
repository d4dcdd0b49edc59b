/*
 * Registers an XWiki plugin named "ruag" whose API object exposes it to scripts, and turns
 * info-object media-library data into JSON strings. Each JSON method fetches a Builder from the
 * InfoObjectsMediaLibData singleton and returns its JSON text. It passes either request parameters
 * or a document list, with the other argument null. The cache-flush methods only log at debug
 * level.
 */
package com.dorvora.plugin;

import com.celements.web.sajson.Builder;
import com.dorvora.infoobject.InfoObjectsMediaLibData;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.plugin.XWikiDefaultPlugin;
import com.xpn.xwiki.plugin.XWikiPluginInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuagPlugin extends XWikiDefaultPlugin {

  private static Log mLogger = LogFactory.getFactory().getInstance(RuagPlugin.class);

  public RuagPlugin(String name, String className, XWikiContext context) {
    super(name, className, context);
    init(context);
  }

  @Override
  public Api getPluginApi(XWikiPluginInterface plugin, XWikiContext context) {
    // The cast assumes the plugin passed in is a RuagPlugin; any other plugin type throws
    // ClassCastException here.
    return new RuagPluginApi((RuagPlugin) plugin, context);
  }

  @Override
  public String getName() {
    mLogger.debug("Entered method getName");
    return "ruag";
  }

  @Override
  public void flushCache() {
    mLogger.debug("Entered method flushCache");
  }

  public void flushCache(XWikiContext context) {
    mLogger.debug("Entered method flushCache for context: " + context);
  }

  @Override
  public void virtualInit(XWikiContext context) {
    super.virtualInit(context);
  }

  public String getInfoObjectsJSON(XWikiContext context) throws XWikiException {
    // Both filters are null, so the data source receives neither parameters nor a document list.
    Builder jsonBuilder = InfoObjectsMediaLibData.getInstance().getData(null, null, context);
    return jsonBuilder.getJSON();
  }

  public String getInfoObjectsJSON(List<String> params, XWikiContext context)
      throws XWikiException {
    Builder jsonBuilder = InfoObjectsMediaLibData.getInstance().getData(params, null, context);
    return jsonBuilder.getJSON();
  }

  public String getDocumentListJSON(Set<String> documents, XWikiContext context)
      throws XWikiException {
    // A null set becomes an empty list, so getData always receives a non-null document list from
    // this method.
    List<String> docList = new ArrayList<>();
    if (documents != null) {
      docList.addAll(documents);
    }
    Builder jsonBuilder = InfoObjectsMediaLibData.getInstance().getData(null, docList, context);
    return jsonBuilder.getJSON();
  }

  public List<String> getMediaLibParametersFromRequest(XWikiContext context) {
    return InfoObjectsMediaLibData.getInstance().getMediaLibParametersFromRequest(context);
  }

}
