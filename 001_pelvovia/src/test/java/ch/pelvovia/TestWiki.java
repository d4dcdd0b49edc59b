package ch.pelvovia;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.XWikiLauncher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Starts the stand-in wiki of the test xwiki.cfg, each time over a new in-memory database.
 */
public final class TestWiki {

  private static int count;

  private TestWiki() {
  }

  public static XWikiContext start() throws XWikiException, IOException {
    Properties config = new Properties();
    try (InputStream in = TestWiki.class.getResourceAsStream("/xwiki.cfg")) {
      config.load(in);
    }
    config.setProperty("xwiki.db.url", "jdbc:h2:mem:test" + (++count) + ";DB_CLOSE_DELAY=-1");
    return XWikiLauncher.start(config);
  }

}
