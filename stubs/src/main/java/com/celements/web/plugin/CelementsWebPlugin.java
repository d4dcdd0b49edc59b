// Stand-in for Celements: the celementsweb plugin (translations, admin languages, mail).
package com.celements.web.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Attachment;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.plugin.XWikiDefaultPlugin;

/**
 * The celementsweb plugin.
 */
public class CelementsWebPlugin extends XWikiDefaultPlugin
{
    private List<String> supportedAdminLanguages = new ArrayList<String>();

    public CelementsWebPlugin(String name, String className, XWikiContext context)
    {
        super(name, className, context);
    }

    @Override
    public String getName()
    {
        return "celementsweb";
    }

    /**
     * Creates and saves the translation of the document in that language.
     *
     * @return true when a translation was made, false when it existed already
     */
    public boolean addTranslation(String fullName, String language, XWikiContext context)
        throws XWikiException
    {
        XWikiDocument mainDoc = context.getWiki().getDocument(fullName, context);
        if (mainDoc.getTranslatedDocument(language, context) != mainDoc) {
            return false;
        }
        XWikiDocument transDoc = new XWikiDocument();
        transDoc.setFullName(fullName);
        transDoc.setLanguage(language);
        transDoc.setDefaultLanguage(mainDoc.getDefaultLanguage());
        transDoc.setTranslation(1);
        transDoc.setTitle(mainDoc.getTitle());
        transDoc.setContent(mainDoc.getContent());
        transDoc.setParent(mainDoc.getParent());
        context.getWiki().saveDocument(transDoc, "added translation " + language, false, context);
        return true;
    }

    public List<String> getSupportedAdminLanguages()
    {
        return supportedAdminLanguages;
    }

    public void setSupportedAdminLanguages(List<String> supportedAdminLangs)
    {
        supportedAdminLanguages = supportedAdminLangs;
    }

    /**
     * Sends a multipart mail (text and HTML alternatives) through the SMTP server of
     * mail.smtp.server and mail.smtp.port; attachments and others are not sent.
     *
     * @return 0 when the mail was sent
     * @throws XWikiException when the mail cannot be sent
     */
    public int sendMail(String from, String replyTo, String to, String cc, String bcc,
        String subject, String htmlContent, String textContent, List<Attachment> attachments,
        Map<String, String> others, boolean isLatin1, XWikiContext context) throws XWikiException
    {
        Properties props = new Properties();
        props.put("mail.smtp.host", context.getWiki().Param("mail.smtp.server", "localhost"));
        props.put("mail.smtp.port", context.getWiki().Param("mail.smtp.port", "25"));
        String charset = isLatin1 ? "ISO-8859-1" : "UTF-8";
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(from));
            if (replyTo != null) {
                message.setReplyTo(InternetAddress.parse(replyTo));
            }
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (cc != null) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            if (bcc != null) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            }
            message.setSubject(subject, charset);
            MimeMultipart alternatives = new MimeMultipart("alternative");
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(textContent, charset);
            alternatives.addBodyPart(textPart);
            MimeBodyPart htmlPart = new MimeBodyPart();
            htmlPart.setText(htmlContent, charset, "html");
            alternatives.addBodyPart(htmlPart);
            message.setContent(alternatives);
            Transport.send(message);
            return 0;
        } catch (MessagingException exp) {
            throw new XWikiException(0, 0, "Cannot send mail to " + to + ": " + exp.getMessage(),
                exp);
        }
    }
}
