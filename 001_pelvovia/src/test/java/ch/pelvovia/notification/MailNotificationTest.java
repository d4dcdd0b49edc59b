/*
 * Checks the mails sent on status changes and on edits of included content, using an in-process
 * SMTP server that GreenMail starts on a free port before each test. setUp points the wiki's mail
 * settings at that server and turns notifications on. It then creates two users with addresses,
 * the second preferring English, two status types, and a managed page Space.Page made from a
 * German template, with German and English menu names. Each test triggers a change through the
 * script API or a Velocity render and reads what the server received. tearDown stops the server,
 * so the next test binds a fresh port.
 */
package ch.pelvovia.notification;

import static ch.pelvovia.TestWiki.addObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.pelvovia.TestWiki;
import ch.pelvovia.plugin.PelvoviaPluginApi;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiLauncher;
import com.xpn.xwiki.doc.XWikiDocument;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MailNotificationTest {

  private GreenMail smtp;

  private XWikiContext context;

  private PelvoviaPluginApi api;

  @Before
  public void setUp() throws Exception {
    // Port 0 lets the server choose a free port; the real port is read back below, which is why
    // start comes before the settings are built.
    smtp = new GreenMail(new ServerSetup(0, "localhost", ServerSetup.PROTOCOL_SMTP));
    smtp.start();
    Properties settings = new Properties();
    settings.setProperty("pelvovia.sendMailNotifications", "1");
    settings.setProperty("mail.smtp.server", "localhost");
    settings.setProperty("mail.smtp.port", "" + smtp.getSmtp().getPort());
    context = TestWiki.start(settings);
    // The context user is the acting author; the first test shows that this user's address becomes
    // the sender.
    context.setUser("XWiki.Anna");
    api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia", context);
    addObject("XWiki.Anna", "XWiki.XWikiUsers", context, "email", "anna@example.org");
    addObject("XWiki.Beat", "XWiki.XWikiUsers", context, "email", "beat@example.org",
        "admin_language", "en");
    addObject("Stati.Draft", "Pelvovia.StatusTypeClass", context, "system_status", "draft");
    addObject("Stati.Released", "Pelvovia.StatusTypeClass", context, "system_status",
        "released");
    addObject("Templates.Manual", "Pelvovia.MetaDataClass", context, "language", "de");
    // Creates the managed page from the template; setUp fails at once if creation reports false.
    assertTrue(api.createManDoc("Templates.Manual", "Space.Page", null, true));
    // The English menu name is what the English mail subject shows.
    addObject("Space.Page", "Celements2.MenuName", context, "lang", "de", "menu_name", "Buch");
    addObject("Space.Page", "Celements2.MenuName", context, "lang", "en", "menu_name", "Book");
  }

  @After
  public void tearDown() {
    smtp.stop();
  }

  /**
   * An empty language saves the main document. Any other language builds a fresh document flagged
   * as translation 1, so it is stored beside the main one rather than over it. Both get de as
   * default language.
   */
  private void saveDoc(String fullName, String language, String content) throws Exception {
    XWikiDocument doc = context.getWiki().getDocument(fullName, context);
    if (!"".equals(language)) {
      doc = new XWikiDocument();
      doc.setFullName(fullName);
      doc.setLanguage(language);
      doc.setTranslation(1);
    }
    doc.setDefaultLanguage("de");
    doc.setContent(content);
    context.getWiki().saveDocument(doc, context);
  }

  /**
   * Returns the text of one body part of a multipart mail; in the mails checked here, index 0 is
   * the plain-text part and index 1 the HTML part.
   */
  private String part(MimeMessage mail, int index) throws Exception {
    return ((MimeMultipart) mail.getContent()).getBodyPart(index).getContent().toString();
  }

  @Test
  public void testStatusChangeMailsNextAuthor() throws Exception {
    // Mail templates are ordinary documents: a German and an English HTML variant, and one text
    // variant with no translation.
    saveDoc("Tools.StatusChangeNotificationMailHTML", "", "<p>$man_changed_doc.fullName neu</p>");
    saveDoc("Tools.StatusChangeNotificationMailHTML", "en", "<p>$man_changed_doc.fullName new</p>");
    saveDoc("Tools.StatusChangeNotificationMailText", "", "#set($n = 1 + 1)$n $doc.fullName");
    // The status change runs through Velocity, as a page script would, with the second user as
    // next author.
    XWikiLauncher.render("$xwiki.pelvovia.getPelvoviaDocument('Space.Page')"
        + ".changeStatus('Stati.Draft', '', 'XWiki.Beat')", context);
    MimeMessage[] mails = smtp.getReceivedMessages();
    assertEquals(1, mails.length);
    assertEquals("anna@example.org", mails[0].getFrom()[0].toString());
    assertEquals("beat@example.org", mails[0].getAllRecipients()[0].toString());
    // The recipient's admin_language en selects the English subject, the English menu name and the
    // English HTML translation.
    assertEquals("Status change of Book", mails[0].getSubject());
    // The text part evaluates its Velocity (1 + 1 gives 2), and $doc resolves to Main.WebHome, the
    // context document, not the changed page.
    assertEquals("2 Main.WebHome", part(mails[0], 0));
    assertEquals("<p>Space.Page new</p>", part(mails[0], 1));
    // Rendering in the recipient's language leaves the context language at de afterwards.
    assertEquals("de", context.getLanguage());
  }

  @Test
  public void testNoMailToActingUserOrUnknownRecipient() throws Exception {
    final List<String> errors = new ArrayList<String>();
    // Captures every message logged by the sender class; the handler stays attached to that logger
    // after the test ends.
    Logger.getLogger(MailNotificationSender.class.getName()).addHandler(new Handler() {
      public void publish(LogRecord record) {
        errors.add(record.getMessage());
      }

      public void flush() {
      }

      public void close() {
      }
    });
    // Naming the acting user as next author sends nothing.
    api.getPelvoviaDocument("Space.Page").changeStatus("Stati.Draft", "", "XWiki.Anna");
    // A next author with no user document sends nothing either, and logs an error.
    api.getPelvoviaDocument("Space.Page").changeStatus("Stati.Draft", "", "XWiki.Nobody");
    assertEquals(0, smtp.getReceivedMessages().length);
    // Checking the first logged message also shows that the acting-user case logged nothing before
    // it.
    assertTrue(errors.get(0).startsWith("Invalid recipient XWiki.Nobody"));
  }

  @Test
  public void testChangedInfoObjectMailsOwnerOfReleasedDocument() throws Exception {
    XWikiDocument page = context.getWiki().getDocument("Space.Page", context);
    // The owner is read from the German metadata object, and that user receives the mail.
    page.getObject("Pelvovia.MetaDataClass", "language", "de").setStringValue("owner",
        "XWiki.Beat");
    // The page includes InfoObjects.Note, so edits to that note concern the page.
    page.setContent("$xwiki.ruag.include(\"InfoObjects.Note\")");
    context.getWiki().saveDocument(page, context);
    // The page is released before the note is edited.
    api.getPelvoviaDocument("Space.Page").changeStatus("Stati.Released", "", "XWiki.Anna");
    // Each save of the included note sends one mail: one after the first save, two after the
    // second.
    saveDoc("InfoObjects.Note", "", "first");
    assertEquals(1, smtp.getReceivedMessages().length);
    saveDoc("InfoObjects.Note", "", "second");
    MimeMessage[] mails = smtp.getReceivedMessages();
    assertEquals(2, mails.length);
    assertEquals("anna@example.org", mails[0].getFrom()[0].toString());
    assertEquals("beat@example.org", mails[0].getAllRecipients()[0].toString());
    assertEquals("Included content of Book changed", mails[0].getSubject());
  }

}
