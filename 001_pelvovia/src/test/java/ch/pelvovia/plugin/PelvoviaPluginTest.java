/*
 * Checks what plugin start-up registers and two editor helpers of the script API, each test on a
 * fresh wiki.
 */
package ch.pelvovia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import ch.pelvovia.TestWiki;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.web.Utils;

import org.junit.Test;
import org.xwiki.observation.EventListener;

public class PelvoviaPluginTest {

  @Test
  public void testStartUp() throws Exception {
    XWikiContext context = TestWiki.start();
    PelvoviaPlugin plugin = (PelvoviaPlugin) context.getWiki().getPlugin("pelvovia", context);
    XWikiDocument metaClass = context.getWiki().getDocument("Pelvovia.MetaDataClass", context);
    // Start-up creates the metadata class with custom mapping internal and a connectorid field.
    assertEquals("internal", metaClass.getxWikiClass().getCustomMapping());
    assertNotNull(metaClass.getxWikiClass().get("connectorid"));
    assertNotNull(context.getWiki().getDocument("Pelvovia.StatusActionClass", context)
        .getxWikiClass().get("levels"));
    // The plugin hands out the same instance that is registered as the internalPublication event
    // listener.
    assertSame(Utils.getComponent(EventListener.class, "internalPublication"),
        plugin.getInternCheckPublicationsInstance());
    // A second init leaves the class document's version unchanged, so an existing class is not
    // saved again.
    plugin.virtualInit(context);
    assertEquals(metaClass.getVersion(), context.getWiki().getDocument("Pelvovia.MetaDataClass",
        context).getVersion());
  }

  @Test
  public void testEditorHelpersThroughScriptApi() throws Exception {
    XWikiContext context = TestWiki.start();
    context.setLanguage("de");
    PelvoviaPluginApi api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia",
        context);
    // German carries the leading plus, matching the context language de set above.
    assertEquals("English=en-us,French=fr,+German=de,Italian=it,Russian=ru",
        api.getSpellcheckerLanguages());
    // Color is dropped, while font-size and line-height are kept in their order.
    assertEquals("font-size: 12px; line-height:1.5",
        api.extractListItemStyle("color:red; font-size: 12px; line-height:1.5"));
  }

}
