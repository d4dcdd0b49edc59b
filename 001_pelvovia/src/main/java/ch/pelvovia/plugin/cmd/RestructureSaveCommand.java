package ch.pelvovia.plugin.cmd;

import com.celements.web.utils.WebUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Saves a new order of the children below a document. The structure is the tree JSON's node
 * shape: [{"backendId":"Space.Child1","children":[{"backendId":"Space.Grandchild"}]}, ...].
 */
public class RestructureSaveCommand {

  private static Log mLogger = LogFactory.getFactory().getInstance(RestructureSaveCommand.class);

  /**
   * Gives each listed document the enclosing node (or fullName at the top) as parent and its place
   * there (1, 2, ...) as menu_position; only changed documents are saved. A structure naming a
   * document that does not exist saves nothing.
   *
   * @return OK, or the reason of the failure
   */
  public String restructureSave(String fullName, String structureJSON, XWikiContext context) {
    Map<String, String[]> positions = new LinkedHashMap<String, String[]>();
    try {
      collectPositions(fullName, JsonParser.parseString(structureJSON).getAsJsonArray(),
          positions);
    } catch (RuntimeException exp) {
      mLogger.error("restructureSave: cannot read the structure [" + structureJSON + "].", exp);
      return "Cannot read the structure: " + exp.getMessage();
    }
    for (String backendId : positions.keySet()) {
      if (!context.getWiki().exists(backendId, context)) {
        return "Unknown document: " + backendId;
      }
    }
    for (Map.Entry<String, String[]> position : positions.entrySet()) {
      try {
        XWikiDocument doc = context.getWiki().getDocument(position.getKey(), context);
        BaseObject menuItem = doc.getObject("Celements2.MenuItem", true, context);
        int menuPosition = Integer.parseInt(position.getValue()[1]);
        if (!position.getValue()[0].equals(doc.getParent())
            || (menuItem.getIntValue("menu_position", 0) != menuPosition)) {
          doc.setParent(position.getValue()[0]);
          menuItem.setIntValue("menu_position", menuPosition);
          context.getWiki().saveDocument(doc, "restructured", true, context);
        }
      } catch (XWikiException exp) {
        mLogger.error("restructureSave: cannot save [" + position.getKey() + "].", exp);
        return "Cannot save " + position.getKey() + ": " + exp.getMessage();
      }
    }
    WebUtils.getInstance().flushMenuItemCache(context);
    return "OK";
  }

  private void collectPositions(String parent, JsonArray nodes, Map<String, String[]> positions) {
    int position = 0;
    for (JsonElement node : nodes) {
      String backendId = node.getAsJsonObject().get("backendId").getAsString();
      positions.put(backendId, new String[] { parent, Integer.toString(++position) });
      if (node.getAsJsonObject().has("children")) {
        collectPositions(backendId, node.getAsJsonObject().getAsJsonArray("children"), positions);
      }
    }
  }

}
