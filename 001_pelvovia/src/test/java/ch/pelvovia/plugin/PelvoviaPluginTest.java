package ch.pelvovia.plugin;

import static org.junit.Assert.assertEquals;

import ch.pelvovia.TestWiki;

import com.xpn.xwiki.XWikiContext;

import org.junit.Test;

public class PelvoviaPluginTest {

  @Test
  public void testEditorHelpersThroughScriptApi() throws Exception {
    XWikiContext context = TestWiki.start();
    context.setLanguage("de");
    PelvoviaPluginApi api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia",
        context);
    assertEquals("English=en-us,French=fr,+German=de,Italian=it,Russian=ru",
        api.getSpellcheckerLanguages());
    assertEquals("font-size: 12px; line-height:1.5",
        api.extractListItemStyle("color:red; font-size: 12px; line-height:1.5"));
  }

}
