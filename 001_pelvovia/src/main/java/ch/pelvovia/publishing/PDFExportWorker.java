/*
 * Exports a wiki document as a PDF and uploads it by FTP to an internal directory and, for public
 * documents, to a public directory as well. Host, directory, user and password come from an
 * exporter data object on the document's page-type template, preferring the one for the document's
 * language; the file name comes from the document's own object for that language. Each public
 * operation logs in, works in the target directories and disconnects in a finally block. One
 * lazily created FTP client is shared by all calls on an instance, so those calls share its
 * connection state. Errors are logged, not thrown.
 */
package ch.pelvovia.publishing;

import ch.pelvovia.convertor.html.PdfExporter;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;
import ch.pelvovia.ftp.ManFTPClient;

import com.celements.web.plugin.PageType;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPConnectionClosedException;

public class PDFExportWorker implements IPublicationWorker {
    
    /**
     * Class of the exporter data objects, looked up both on the document and on its page-type
     * template.
     */
    public static final String EXPORTER_DATA_CLASS = "Pelvovia.ExporterDataClass";

    private static Log mLogger = LogFactory.getFactory().getInstance(
            PDFExportWorker.class);

    /**
     * @return the ftp client, created on first use.
     */
    public ManFTPClient getFtpClient() {
        if (ftpClient == null) {
            ftpClient = new ManFTPClient();
        }
        return ftpClient;
    }

    /**
     * Connected and disconnected by each public operation; set directly only through the test hook
     * below.
     */
    private ManFTPClient ftpClient;

    /**
     * Replaces the shared client so tests can supply their own; getFtpClient then returns it
     * instead of creating one.
     */
    void inject_ftpClientForTest(ManFTPClient testClient) {
        this.ftpClient = testClient;
    }
    
    /**
     * True only if the file is listed in the internal directory and, for a public document, also
     * in the public one. The && chain stops at the first failure, so a failed directory change
     * skips the listing. A non-public document with the file present internally gives true without
     * touching the public path.
     */
    public boolean isDocAlreadyPublished(IStatus publishStatus, IDocument doc,
            XWikiContext context) {
        try {
            if (login(doc, context)) {
                try {
                    boolean isPublished = 
                            getFtpClient().changeWorkingDirectory(
                                    getInternPath(doc, context)) &&
                            getFtpClient().listFileNames().contains(
                                    getFileName(doc, context)) && (
                            !doc.isPublic(context) || 
                            (getFtpClient().changeWorkingDirectory(
                                    getPublicPath(doc, context)) &&
                            getFtpClient().listFileNames().contains(
                                    getFileName(doc, context))));
                    mLogger.debug("isDocAlreadyPublished for [" + doc.getFullName() + "," + doc.getDocLanguage() + "]: " + isPublished);
                    return isPublished;
                } catch (IOException e) {
                    mLogger.error("Failed to check if document is already published ["
                        + doc.getFullName() + "] to " + getServerName(doc, context), e);
                } catch (XWikiException e) {
                    mLogger.error("Failed to write [" + doc.getFullName() + "] to "
                            + getServerName(doc, context), e);
                 } finally {
                    // Runs on every path after a successful login, including the early return, so
                    // the connection is closed.
                    try {
                        getFtpClient().disconnect();
                    } catch (IOException e) {
                        mLogger.warn("Failed to close ftp connection.", e);
                    }
                 }
            }
        } catch (XWikiException e) {
            mLogger.error("Failed to check if document is already published.", e);
        }
        mLogger.debug("isDocAlreadyPublished for [" + doc.getFullName()
            + "," + doc.getDocLanguage() + "]: false ; maybe login failed?");
        // Reached when login fails, the server name is empty, or an exception was logged above.
        return false;
    }
    
    /**
     * Unlike getFieldOnPageType there is no fallback to an object of another language; a missing
     * object gives "".
     */
    String getFileName(IDocument doc, XWikiContext context)
            throws XWikiException {
        String filename = "";
        BaseObject exportDataObj = doc.getMainXWikiDocument(context).getObject(
                EXPORTER_DATA_CLASS, "language", doc.getDocLanguage(), false);
        if (exportDataObj != null) {
            filename = exportDataObj.getStringValue("exportName");
        }
        return filename;
    }   
    
    String getInternPath(IDocument doc, XWikiContext context)
            throws XWikiException {
        return getPathOnly(getFieldOnPageType(doc,
                "internalHost", context));
    }

    /**
     * Keeps everything from the first slash on, slash included: "host/pdf/intern" gives
     * "/pdf/intern". A value without a slash is returned unchanged, so a bare host name is then
     * used as the directory.
     */
    private String getPathOnly(String hostValue) {
        if (hostValue.indexOf('/') >= 0) {
            hostValue = hostValue.substring(hostValue.indexOf('/'));
        }
        return hostValue;
    }

    /**
     * Reads the page-type template on every call; getServerName, getFTPUser and others each repeat
     * this lookup.
     */
    String getFieldOnPageType(IDocument doc, String fieldname,
            XWikiContext context) throws XWikiException {
        XWikiDocument pageTypeDoc = PageType.getInstance().getTemplateDocument(
                doc.getMainXWikiDocument(context), context);
        BaseObject exportDataObj = pageTypeDoc.getObject(EXPORTER_DATA_CLASS,
                "language", doc.getDocLanguage(), false);
        // No object for the document's language, so any exporter object on the template is used
        // instead; if none exists the field value is "".
        if (exportDataObj == null) {
            exportDataObj = pageTypeDoc.getObject(EXPORTER_DATA_CLASS, false,
                    context);
        }
        mLogger.trace("getFieldOnPageType: exportDataObj for language ["
                + doc.getDocLanguage() + "] on PageTypeDoc ["
                + pageTypeDoc.getFullName() + "] " + exportDataObj);
        String fieldValue = "";
        if (exportDataObj != null) {
            fieldValue = exportDataObj.getStringValue(fieldname);
        }
        return fieldValue;
    }
    
    String getPublicPath(IDocument doc, XWikiContext context)
            throws XWikiException {
        return getPathOnly(getFieldOnPageType(doc,
                "publicHost", context));
    }

    /**
     * Returns true only after a successful connect and login; an empty server name skips the
     * connection attempt altogether. XWikiException from reading the settings is not caught here
     * and reaches the caller.
     */
    boolean login(IDocument doc, XWikiContext context) throws XWikiException {
        try {
            if (!"".equals(getServerName(doc, context)) && 
                getFtpClient().connectAndLogin(getServerName(doc, context),
                        getFTPUser(doc, context), getPassword(doc, context))) {
            mLogger.debug("Connected to " + getServerName(doc, context));
            // Passive mode is set only after login succeeded, before any directory change or
            // transfer.
            getFtpClient().setPassiveMode(true);
            return true;
            } else {
                if (!"".equals(getServerName(doc, context))) {
                    mLogger.warn("Failed to connected to "
                            + getServerName(doc, context));
                } else {
                    mLogger.trace("refuse trying a login on empty ServerName.");
                }
            }
        } catch (UnknownHostException e) {
            mLogger.error("Failed to connected to " + getServerName(doc, context), e);
        } catch (FTPConnectionClosedException e) {
            mLogger.warn("Failed to connected to " + getServerName(doc, context), e);
        } catch (IOException e) {
            mLogger.error("Failed to connected to " + getServerName(doc, context), e);
        }
        // Any connection failure, including a closed connection or an unknown host, ends here with
        // false.
        return false;
    }
    
    String getFTPUser(IDocument doc, XWikiContext context) throws XWikiException {
        return getFieldOnPageType(doc, "user" , context);
    }
    
    String getPassword(IDocument doc, XWikiContext context) throws XWikiException {
        return getFieldOnPageType(doc, "password" , context);
    }
    
    /**
     * The two uploads are independent: failing to enter the internal directory does not prevent
     * the public upload. For public documents the public directory is entered after the internal
     * write, so it must resolve correctly from there; getPathOnly yields an absolute path whenever
     * the host value contains a slash.
     */
    public void publishDocument(IStatus publishStatus, IDocument doc,
            XWikiContext context) {
        mLogger.trace("publishDocument: entering PDFExportWorker for publishing ["
                + doc.getFullName() + "," + doc.getDocLanguage() + "].");
        try {
            if (login(doc, context)) {
                try {
                    mLogger.debug("publishDocument: successfully logged in. Now trying to publish ["
                        + doc.getFullName() + "," + doc.getDocLanguage() + "].");
                    if (getFtpClient().changeWorkingDirectory(
                                getInternPath(doc, context))) {
                        writePDFfileInWorkingDir(publishStatus, doc, context);
                    }
                    if (doc.isPublic(context) && 
                        getFtpClient().changeWorkingDirectory(
                                getPublicPath(doc, context))) {
                        writePDFfileInWorkingDir(publishStatus, doc, context);
                    }
                } catch (IOException e) {
                    mLogger.error("Failed to publish " + doc.getFullName(), e);
                } finally {
                    try {
                        getFtpClient().disconnect();
                    } catch (IOException e) {
                        mLogger.warn("Failed to close ftp connection.", e);
                    }
                }
            }
        } catch (XWikiException e) {
            mLogger.error("Failed to publish document " + doc.getFullName(), e);
        }
    }
        
    /**
     * Writes the PDF of the document as it was at the publish status's latest revision.
     */
    private void writePDFfileInWorkingDir(IStatus publishStatus, IDocument doc,
            XWikiContext context) throws XWikiException {
        try {
            // Binary mode keeps the PDF bytes from being altered by ASCII line-ending conversion.
            getFtpClient().binary();
            // writePDF closes the stream in its finally block, even after an export error. The
            // closed transfer is needed before completePendingCommand reads the server's final
            // reply. A refused store gives no stream and no transfer to complete.
            OutputStream pdfStream = getFtpClient().storeFileStream(getFileName(doc, context));
            if (pdfStream == null) {
                mLogger.error("Failed to write [" + getFileName(doc, context)
                        + "] to " + getServerName(doc, context)
                        + " ftpStatus: " + getFtpClient().getReplyString());
                return;
            }
            // Exports the revision recorded as latest in the publish status, not necessarily the
            // document's current content.
            boolean exported = writePDF(context.getWiki().getDocument(doc.getXWikiDocument(),
                    publishStatus.getLatestRevision(context), context), pdfStream, context);
            // completePendingCommand is evaluated first, so the server's final reply is read even
            // when the export failed. Only when both succeed is the write reported as done.
            if (getFtpClient().completePendingCommand() && exported) {
                mLogger.debug("writePDFfileInWorkingDir: Successfully written ["
                        + getFileName(doc, context)
                        + "] to ["
                        + getFtpClient().printWorkingDirectory()
                        + "] on ["
                        + getServerName(doc, context)
                        + "].");
            } else {
                // A failed export leaves an empty or partial file, which is removed again.
                if (!exported) {
                    getFtpClient().deleteFile(getFileName(doc, context));
                }
                mLogger.error("Failed to write [" + getFileName(doc, context)
                        + "] to " + getServerName(doc, context)
                        + " ftpStatus: " + getFtpClient().getReplyString());
            }
        } catch (IOException e) {
            mLogger.error("Failed to write [" + getFileName(doc, context)
                    + "] to " + getServerName(doc, context), e);
        }
    }
        
    /**
     * Takes the part of the internalHost value before the first slash: "host/pdf/intern" gives
     * "host". The public directory is reached on this same server; publicHost contributes only its
     * path.
     */
    String getServerName(IDocument doc,
            XWikiContext context) throws XWikiException {
        String fieldValue = getFieldOnPageType(doc, "internalHost", context);
        mLogger.trace("getServerName: got internalHost value [" + fieldValue
                + "].");
        if (fieldValue.indexOf('/') >= 0) {
            fieldValue = fieldValue.substring(0, fieldValue.indexOf('/'));
        }
        mLogger.trace("getServerName: returning [" + fieldValue + "].");
        return fieldValue;
    }
    
    /**
     * PDF files stay on the server after unpublishing; this method intentionally does nothing.
     */
    public void unpublishDocument(IStatus publishStatus, IDocument doc,
            XWikiContext context) {
        // nothing should happen on unpublishing pdf files
    }

    /**
     * Export and write failures are only logged, never rethrown; they give false. The stream is
     * always closed here, and the caller does not close it again.
     */
    boolean writePDF(XWikiDocument doc, OutputStream fos, XWikiContext wikiContext) {
        // A new exporter per call; nothing is kept between exports.
        PdfExporter pdfexport = new PdfExporter();
        try {
            pdfexport.export(doc, fos, 0, wikiContext);
            // Flushes before the finally block closes the stream, so buffered bytes reach the FTP
            // data connection.
            fos.flush();
            return true;
        } catch (XWikiException e) {
            mLogger.error("Failed to generate a pdf for storeing on server.",
                    e);
        } catch (IOException e) {
            mLogger.error("Failed to store pdf File to server ", e);
        } finally {
            try {
                fos.close();
            } catch (IOException e) {
                mLogger.warn("Failed to close pdfexport output stream.", e);
            }
        }
        return false;
    }
}
