/*
 * Exercises publication of author documents through the plugin API on a test wiki. Each test saves
 * author documents carrying page type, menu item, metadata and exporter objects, changes their
 * status, and then checks the copies that appear in sibling spaces whose names end in -i, -ri or
 * -p. setUp starts the wiki, sets the current user and creates the status documents the tests
 * switch between. The external tests also start an embedded FTP server on a free port and record
 * its address in exporter data; tearDown stops that server. The scheduled checks are run directly,
 * and publish windows are moved by HQL updates on the StatusNode table.
 */
package ch.pelvovia.publishing;

import static ch.pelvovia.TestWiki.addObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.pelvovia.TestWiki;
import ch.pelvovia.plugin.PelvoviaPluginApi;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublicationTest {

  /**
   * Milliseconds in one day. Being a long, it keeps products such as 300 * DAY (about 25.9
   * billion) from overflowing int arithmetic, which tops out near 2.1 billion.
   */
  private static final long DAY = 24L * 3600 * 1000;

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards; the FTP tests use it as the
   * server user's home.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private XWikiContext context;

  private PelvoviaPluginApi api;

  /**
   * Assigned only by startFtp, so it stays null in tests that start no server; that is why
   * tearDown checks it.
   */
  private FtpServer ftp;

  @Before
  public void setUp() throws Exception {
    context = TestWiki.start();
    context.setUser("XWiki.Anna");
    api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia", context);
    // Each pair is the status document name and its system_status value, so the documents created
    // are Stati.Draft, Stati.Released and Stati.StructNodeDeleted.
    String[][] stati = { { "Draft", "draft" }, { "Released", "released" },
        { "StructNodeDeleted", "struct_deleted" } };
    for (String[] status : stati) {
      addObject("Stati." + status[0], "Pelvovia.StatusTypeClass", context, "statusname",
          status[0], "system_status", status[1]);
    }
  }

  @After
  public void tearDown() {
    if (ftp != null) {
      ftp.stop();
    }
  }

  /**
   * The tests call isNew() on the result to prove that a publication was not created.
   */
  private XWikiDocument doc(String fullName) throws Exception {
    return context.getWiki().getDocument(fullName, context);
  }

  /**
   * Saves, in one save, an author document with page type, menu item, metadata (publish window
   * from yesterday on) and exporter data.
   */
  private void author(String fullName, String parent, String pageType, String content)
      throws Exception {
    XWikiDocument doc = doc(fullName);
    doc.setParent(parent);
    doc.setContent(content);
    // Each row holds a class name followed by field/value pairs. The MetaDataClass object for
    // language "" carries the status and public flag, while the "de" one carries a publish window
    // running from yesterday to 300 days ahead.
    Object[][] objects = { { "Celements2.PageType", "page_type", pageType },
        { "Celements2.MenuItem", "menu_position", 1 },
        { "Pelvovia.MetaDataClass", "language", "", "status", "Stati.Draft", "ispublic", 1 },
        { "Pelvovia.MetaDataClass", "language", "de", "publishfrom",
            new Date(System.currentTimeMillis() - DAY), "publishto",
            new Date(System.currentTimeMillis() + 300 * DAY) },
        { "Pelvovia.ExporterDataClass", "language", "de", "exportName", "page.pdf" } };
    for (Object[] fields : objects) {
      BaseObject obj = doc.newObject((String) fields[0], context);
      // Steps over name/value pairs, so every row needs an even number of entries after the class
      // name. For the "de" metadata row, i takes the values 1, 3 and 5.
      for (int i = 1; i < fields.length; i += 2) {
        obj.set((String) fields[i], fields[i + 1], context);
      }
    }
    context.getWiki().saveDocument(doc, context);
  }

  /**
   * Follows a Book through internal publication. A Draft status change copies Book.Main into
   * Book-i with its include expanded into a table, and into Book-ri with the chapter text placed
   * after a heading. The test then checks which later saves and checks republish.
   */
  @Test
  public void testInternalPublication() throws Exception {
    // Marks the Book page type as a StructDocument. The Book-ri assertions, which expect the
    // chapter inside the main page, rely on this.
    addObject("PageTypes.Book", "Celements2.PageTypeProperties", context, "category",
        "StructDocument");
    addObject("Content.Book", "Celements2.MenuItem", context, "menu_position", 1);
    XWikiDocument note = doc("InfoObjects.Note");
    note.setContent("note text");
    context.getWiki().saveDocument(note, context);
    // The include pins revision "1" of the note, which was saved once with "note text".
    author("Book.Main", "", "Book", "Intro $xwiki.ruag.include(\"InfoObjects.Note\", \"1\")");
    author("Book.Chapter", "Book.Main", "Chapter", "Chapter text");
    api.getPelvoviaDocument("Book.Main").changeStatus("Stati.Draft", "", "XWiki.Anna");
    XWikiDocument pub = doc("Book-i.Main");
    assertTrue(pub.getContent(), pub.getContent().startsWith("Intro <table"));
    assertTrue(pub.getContent().contains("note text"));
    assertFalse(pub.getContent().contains("Chapter text"));
    assertTrue(doc("Book-ri.Main").getContent().contains("</h1>Chapter text"));
    assertEquals("Book-ri.Main", doc("Book-ri.Chapter").getParent());
    assertEquals("Book", pub.getObject("Celements2.PageType").getStringValue("page_type"));
    BaseObject state = pub.getObject("Pelvovia.PublishedDocStateClass");
    // The published state records the author document's revision and a manual version of 0.1.
    assertEquals(doc("Book.Main").getVersion(), state.getStringValue("revision"));
    assertEquals("0.1", state.getStringValue("manversion"));
    assertEquals(1, api.getPelvoviaDocument("Book-i.Main").getStatusHistory().size());
    String version = pub.getVersion();
    // Saving the unchanged author document must leave the published version untouched.
    context.getWiki().saveDocument(doc("Book.Main"), context);
    assertEquals(version, doc("Book-i.Main").getVersion());
    // a save in another language is a phantom save, which publishes nothing
    context.setLanguage("en");
    doc("Book.Main").setContent("Changed");
    context.getWiki().saveDocument(doc("Book.Main"), context);
    context.setLanguage("de");
    assertEquals(version, doc("Book-i.Main").getVersion());
    // The explicit internal check picks up the content changed in the other-language save.
    api.startInternPublicationCheck();
    assertEquals("Changed", doc("Book-i.Main").getContent());
    assertTrue(doc("Book-ri.Main").getContent().endsWith("</h1>Chapter text"));
    // Deleting the chapter removes its text from the Book-ri copy.
    api.getPelvoviaDocument("Book.Chapter").delete();
    assertEquals("Changed", doc("Book-ri.Main").getContent());
    // the deleted node's struct_deleted release has no publish dates and is never published
    api.getPelvoviaDocument("Book.Main").changeStatus("Stati.Released", "", "XWiki.Anna");
    assertTrue(api.checkOneDoc("Book-i.Chapter"));
    assertTrue(doc("Book-p.Chapter").isNew());
    // a document without a page type is published all the same
    author("Book.Annex", "Book.Main", "Chapter", "Annex text");
    removePageType("Book.Annex", "Annex two");
    assertEquals("Annex two", doc("Book-i.Annex").getContent());
    assertTrue(doc("Book-ri.Annex").getContent().contains("Annex two"));
  }

  /**
   * Removes every page-type object and changes the content in a single save, so the publication
   * that follows sees a document with no page type.
   */
  private void removePageType(String fullName, String content) throws Exception {
    XWikiDocument authorDoc = doc(fullName);
    authorDoc.removeObjects("Celements2.PageType");
    authorDoc.setContent(content);
    context.getWiki().saveDocument(authorDoc, context);
  }

  /**
   * Binding port 0 lets the operating system choose a free port. The socket closes before
   * returning, so the port is free but not reserved; the server-down test relies on nothing
   * listening there.
   */
  private int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  /**
   * Records exporter targets on the Manual page type: an internal host pointing at the in folder
   * on localhost at the given port, a public host, and the user and password that startFtp
   * creates. Content.Space gets a menu item so it can act as the parent of Space documents.
   */
  private void exporterData(int port) throws Exception {
    addObject("Content.Space", "Celements2.MenuItem", context, "menu_position", 1);
    addObject("PageTypes.Manual", "Pelvovia.ExporterDataClass", context, "internalHost",
        "localhost:" + port + "/in", "publicHost", "www/pub", "user", "pub", "password", "secret");
  }

  /**
   * Starts an FTP server whose user "pub" has the home folder, with its folders in and pub, and
   * may write, save in the folder refused (such as "/in").
   */
  private int startFtp(File home, final String refused) throws Exception {
    new File(home, "in").mkdir();
    new File(home, "pub").mkdir();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    int port = freePort();
    listener.setPort(port);
    factory.addListener("default", listener.createListener());
    BaseUser user = new BaseUser();
    user.setName("pub");
    user.setPassword("secret");
    user.setHomeDirectory(home.getPath());
    user.setAuthorities(Arrays.<Authority>asList(new WritePermission()));
    factory.getUserManager().save(user);
    Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
    // Refuses uploads while the working directory equals refused, replying 550 and skipping the
    // upload. An empty refused matches nothing, because an absolute path is at least "/".
    ftplets.put("refuse", new DefaultFtplet() {
      @Override
      public FtpletResult onUploadStart(FtpSession session, FtpRequest request)
          throws FtpException, IOException {
        if (session.getFileSystemView().getWorkingDirectory().getAbsolutePath().equals(refused)) {
          session.write(new DefaultFtpReply(550, "No write permission."));
          return FtpletResult.SKIP;
        }
        return FtpletResult.DEFAULT;
      }
    });
    factory.setFtplets(ftplets);
    ftp = factory.createServer();
    ftp.start();
    return port;
  }

  /**
   * A Released status copies the page into Space-p, maps its parent to Content-p.Space, grants
   * view to the public group and uploads the PDF to both folders. A later draft shows only in
   * Space-i, and once the window has passed the check removes Space-p.Page.
   */
  @Test
  public void testExternalPublicationAndPdfUpload() throws Exception {
    File home = tmp.newFolder();
    exporterData(startFtp(home, ""));
    author("Space.Page", "Content.Space", "Manual", "<p>Released text<br>");
    api.getPelvoviaDocument("Space.Page").changeStatus("Stati.Released", "", "XWiki.Anna");
    XWikiDocument pub = doc("Space-p.Page");
    assertEquals("<p>Released text<br>", pub.getContent());
    assertEquals("Content-p.Space", pub.getParent());
    assertEquals("page.pdf", pub.getObject("Pelvovia.ExporterDataClass").getStringValue(
        "exportName"));
    assertTrue(pub.getObject("XWiki.XWikiRights", "levels", "view").getStringValue("groups")
        .endsWith("Pelvovia_70_UsersPublicGroup"));
    assertPdfsShow(home, "Released text");
    api.getPelvoviaDocument("Space.Page").changeStatus("Stati.Draft", "", "XWiki.Anna");
    doc("Space.Page").setContent("Next draft");
    context.getWiki().saveDocument(doc("Space.Page"), context);
    api.startPublicationCheck();
    assertEquals("<p>Released text<br>", doc("Space-p.Page").getContent());
    assertEquals("Next draft", doc("Space-i.Page").getContent());
    assertPdfsShow(home, "Released text");
    // the publish window has passed
    context.getWiki().getHibernateStore().executeWrite(context, true, session -> session
        .createQuery("update StatusNode set publish_to=?").setTimestamp(0, new Date(System
            .currentTimeMillis() - 2 * DAY)).executeUpdate());
    api.startPublicationCheck();
    assertTrue(doc("Space-p.Page").isNew());
  }

  /**
   * With uploads into /in refused, the internal PDF is missing while the public one is still
   * written.
   */
  @Test
  public void testRefusedPdfUploadLeavesThePublicOne() throws Exception {
    File home = tmp.newFolder();
    exporterData(startFtp(home, "/in"));
    author("Space.Page", "Content.Space", "Manual", "Released text");
    api.getPelvoviaDocument("Space.Page").changeStatus("Stati.Released", "", "XWiki.Anna");
    assertFalse(new File(home, "in/page.pdf").exists());
    assertTrue(new File(home, "pub/page.pdf").exists());
  }

  /**
   * Reads page.pdf from both the in and pub folders and requires that the text of page 1 contains
   * the given text in each.
   */
  private void assertPdfsShow(File home, String text) throws Exception {
    for (String dir : new String[] { "in", "pub" }) {
      byte[] pdf = Files.readAllBytes(new File(home, dir + "/page.pdf").toPath());
      String pdfText = new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1);
      assertTrue(pdfText, pdfText.contains(text));
    }
  }

  /**
   * No server listens on this port, so uploads cannot succeed, yet publication into Space-p still
   * has to happen.
   */
  @Test
  public void testReleaseInForceAndGoneDocuments() throws Exception {
    exporterData(freePort());
    author("Space.Valve", "Content.Space", "Manual", "Valve one");
    author("Space.Pump", "Content.Space", "Manual", "Pump");
    api.getPelvoviaDocument("Space.Pump").changeStatus("Stati.Released", "", "XWiki.Anna");
    api.getPelvoviaDocument("Space.Valve").changeStatus("Stati.Released", "", "XWiki.Anna");
    api.getPelvoviaDocument("Space.Valve").changeStatus("Stati.Draft", "", "XWiki.Anna");
    XWikiDocument valve = doc("Space.Valve");
    valve.setContent("Valve two");
    // Moves the window of the next release five days ahead, so that release is not yet in force
    // when Valve is released again.
    valve.getObject("Pelvovia.MetaDataClass", "language", "de").setDateValue("publishfrom",
        new Date(System.currentTimeMillis() + 5 * DAY));
    context.getWiki().saveDocument(valve, context);
    api.getPelvoviaDocument("Space.Valve").changeStatus("Stati.Released", "", "XWiki.Anna");
    // 1.0 stays in force until the window of 2.0 starts
    assertEquals("Valve one", doc("Space-p.Valve").getContent());
    // Removing Pump's internal copy checks that the publication check copes with a document that
    // is gone.
    context.getWiki().deleteDocument(doc("Space-i.Pump"), false, context);
    // a new request, whose context knows no document ids yet
    context.remove("ch.pelvovia.docidcache");
    final Date now = new Date();
    context.getWiki().getHibernateStore().executeWrite(context, true, session -> session
        .createQuery("update StatusNode set publish_from=? where publish_from>?")
        .setTimestamp(0, now).setTimestamp(1, now).executeUpdate());
    api.startPublicationCheck();
    assertEquals("Valve two", doc("Space-p.Valve").getContent());
    // without a page type too
    author("Space.Plain", "Content.Space", "Manual", "Plain text");
    removePageType("Space.Plain", "Plain two");
    api.getPelvoviaDocument("Space.Plain").changeStatus("Stati.Released", "", "XWiki.Anna");
    assertFalse(doc("Space-p.Plain").isNew());
    assertEquals("Plain two", doc("Space-p.Plain").getContent());
  }

  @Test
  public void testExternalPublicationWithFtpServerDown() throws Exception {
    // Collects the messages logged by PDFExportWorker, so the test can check for the connection
    // warning.
    final List<String> warnings = new ArrayList<String>();
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        warnings.add(record.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    };
    Logger logger = Logger.getLogger(PDFExportWorker.class.getName());
    logger.addHandler(handler);
    int port = freePort();
    exporterData(port);
    author("Space.Page", "Content.Space", "Manual", "Released text");
    api.getPelvoviaDocument("Space.Page").changeStatus("Stati.Released", "", "XWiki.Anna");
    // The logger is shared across the JVM, so the handler is removed right after the release,
    // before the assertions run.
    logger.removeHandler(handler);
    assertEquals("Released text", doc("Space-p.Page").getContent());
    assertTrue(warnings.contains("Failed to connected to localhost:" + port));
  }

}
