// Stand-in for Celements: the celementsweb plugin (translations, admin languages, mail).
package com.celements.web.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
     * Sends a multipart mail through the SMTP server of mail.smtp.server and mail.smtp.port.
     *
     * @return 0 when the mail was sent
     */
    public int sendMail(String from, String replyTo, String to, String cc, String bcc,
        String subject, String htmlContent, String textContent, List<Attachment> attachments,
        Map<String, String> others, boolean isLatin1, XWikiContext context) throws XWikiException
    {
        throw new UnsupportedOperationException("J16 mail notifications");
    }
}
