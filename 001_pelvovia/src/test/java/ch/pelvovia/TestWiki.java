package ch.pelvovia;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.XWikiLauncher;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts the stand-in wiki of the test xwiki.cfg, each time over a new in-memory database, and
 * makes test documents.
 */
public final class TestWiki {

  private static int count;

  private TestWiki() {
  }

  public static XWikiContext start() throws XWikiException, IOException {
    return start(new Properties());
  }

  /**
   * Starts the wiki with the given settings added to those of the test xwiki.cfg.
   */
  public static XWikiContext start(Properties settings) throws XWikiException, IOException {
    Properties config = new Properties();
    try (InputStream in = TestWiki.class.getResourceAsStream("/xwiki.cfg")) {
      config.load(in);
    }
    config.putAll(settings);
    config.setProperty("xwiki.db.url", "jdbc:h2:mem:test" + (++count) + ";DB_CLOSE_DELAY=-1");
    return XWikiLauncher.start(config);
  }

  /**
   * Makes the status documents Stati.Initial, Draft, Released, Deleted and StructNodeDeleted, the
   * struct page type PageTypes.Book, the template Templates.Manual and the folder Content.Space.
   */
  public static void addWorkflow(XWikiContext context) throws XWikiException {
    String[][] stati = { { "Initial", "initial" }, { "Draft", "draft" },
        { "Released", "released" }, { "Deleted", "deleted" },
        { "StructNodeDeleted", "struct_deleted" } };
    for (String[] status : stati) {
      addObject("Stati." + status[0], "Pelvovia.StatusTypeClass", context, "statusname",
          status[0], "system_status", status[1]);
    }
    addObject("PageTypes.Book", "Celements2.PageTypeProperties", context, "category",
        "StructDocument");
    addObject("Templates.Manual", "Pelvovia.MetaDataClass", context, "language", "",
        "connectorid", "T1");
    addObject("Templates.Manual", "Pelvovia.MetaDataClass", context, "language", "de",
        "connectorid", "T1d");
    addObject("Content.Space", "Celements2.MenuItem", context, "menu_position", 1);
  }

  /**
   * Adds an object of the class with the fields given as name, value pairs (Integer values as
   * numbers) to the document, which is loaded when it exists.
   */
  public static XWikiDocument addObject(String fullName, String className, XWikiContext context,
      Object... fields) throws XWikiException {
    XWikiDocument doc = context.getWiki().getDocument(fullName, context);
    BaseObject obj = doc.newObject(className, context);
    for (int i = 0; i < fields.length; i += 2) {
      obj.set((String) fields[i], fields[i + 1], context);
    }
    context.getWiki().saveDocument(doc, context);
    return doc;
  }

}
