package ch.pelvovia.plugin;

import ch.pelvovia.PelvoviaException;
import ch.pelvovia.convertor.word.to.html.ExtractedImage;
import ch.pelvovia.convertor.word.to.html.WordImporter;
import ch.pelvovia.diff.DiffBuilder;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.cmd.Get1CDocumentCommand;
import ch.pelvovia.events.IManListener;
import ch.pelvovia.events.ListenerRegistery;
import ch.pelvovia.listeners.CalendarJSListener;
import ch.pelvovia.listeners.ExternalPublicationEventListener;
import ch.pelvovia.listeners.PelvoviaEventListener;
import ch.pelvovia.notification.ExternalDocChangeNotificationHandler;
import ch.pelvovia.notification.StatusChangeNotificationHandler;
import ch.pelvovia.parser.FontElement;
import ch.pelvovia.plugin.cmd.RestructureSaveCommand;
import ch.pelvovia.plugin.cmd.ReturnAttachmentCommand;
import ch.pelvovia.plugin.lucene.PelvoviaSearchResults;
import ch.pelvovia.publishing.ICheckPublications;
import ch.pelvovia.publishing.InternPublicationWorker;
import ch.pelvovia.publishing.InternRecursivePublicationWorker;
import ch.pelvovia.publishing.PDFExportWorker;
import ch.pelvovia.publishing.PublicationWorker;

import com.celements.common.store.CelementsDefaultStore;
import com.celements.common.store.ICelementsStoreInterface;
import com.celements.web.plugin.CelementsWebPlugin;
import com.celements.web.plugin.cmd.ExternalJavaScriptFilesCommand;
import com.celements.web.plugin.cmd.IExtJSFilesListener;
import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.api.XWiki;
import com.xpn.xwiki.doc.XWikiAttachment;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;
import com.xpn.xwiki.plugin.XWikiDefaultPlugin;
import com.xpn.xwiki.plugin.XWikiPluginInterface;
import com.xpn.xwiki.plugin.lucene.LucenePluginApi;
import com.xpn.xwiki.user.api.XWikiUser;
import com.xpn.xwiki.user.impl.xwiki.MyBasicAuthenticator;
import com.xpn.xwiki.web.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.lucene.queryParser.QueryParser;
import org.xwiki.observation.EventListener;

/**
 * Main plugin interface
 */
public class PelvoviaPlugin
    extends XWikiDefaultPlugin
{
    /** date format for Lucene indexed dates. */
    private static final String LUCENE_DATE_FORMAT = "yyyyMMdd";

    /** date format for user input dates. */
    private static final String USER_INPUT_DATE_FORMAT = "dd.MM.yyyy";

    /** Logger object to log messages in this class. */
    private static Log mLogger = LogFactory.getFactory().getInstance(
        PelvoviaPlugin.class);

    /** event listener registery. */
    private ListenerRegistery eventListenerRegistery;

    /** check publications instance. */
    private ICheckPublications checkPublicationsInstance;

    /** instance for checking internal publications. */
    private ICheckPublications internCheckPublicationsInstance;

    /** Event Handler instances. */
    private PelvoviaEventListener manEventHandler;
    private PublicationWorker publicationWorker;
    /** an instance of the PDFExportWorker. */
    private PDFExportWorker pdfExporterWorker;
    /** instance of the InternPublicationWorker. */
    private InternPublicationWorker internPublicationWorker;
    /** instance of the internRecursivePublicationWorker. */
    private InternRecursivePublicationWorker internRecursivePublicationWorker;

    /** IWebUtils instance. */
    private IWebUtils webUtil;

    /** spellcheckerLanguages map. */
    private Map<String, String> spellcheckerLanguages;

    /** ExternalPublicationEventListener. */
    private ExternalPublicationEventListener extPubEventHandler;

    /** list of supported admin languages. */
    private List<String> manSupportedAdminLanguages;

    /** luceneDateFormat. */
    private SimpleDateFormat luceneDateFormat =
        new SimpleDateFormat(LUCENE_DATE_FORMAT);

    /** calendarJSlistener. */
    private CalendarJSListener calendarJSlistener;

    public PelvoviaPlugin(String aName, String aClassName,
        XWikiContext aContext)
    {
        super(aName, aClassName, aContext);
        // init runs here, and XWiki may call it again. getCalendarJSlistener then returns the same
        // listener instance each time. The spellchecker languages are set after init, so init must
        // not use them.
        init(aContext);
        initSpellcheckerLanguages();
    }

    /**
     * Initializes list of languages for spellchecker plugin.
     */
    private void initSpellcheckerLanguages()
    {
        spellcheckerLanguages = new LinkedHashMap<String, String>();
        spellcheckerLanguages.put("en-us", "English");
        spellcheckerLanguages.put("fr", "French");
        spellcheckerLanguages.put("de", "German");
        spellcheckerLanguages.put("it", "Italian");
        spellcheckerLanguages.put("ru", "Russian");
    }

    /**
     * @see XWikiDefaultPlugin#getPluginApi(com.xpn.xwiki.plugin.XWikiPluginInterface,
     *      com.xpn.xwiki.XWikiContext)
     */
    @Override
    public com.xpn.xwiki.api.Api getPluginApi(
        XWikiPluginInterface aPluginInterface, XWikiContext aContext)
    {
        // The interface passed in must be a PelvoviaPlugin, or the cast fails.
        return new PelvoviaPluginApi((PelvoviaPlugin) aPluginInterface,
            aContext);
    }

    /**
     * @return the check publications instance
     */
    public ICheckPublications getCheckPublicationsInstance()
    {
        // Looked up lazily under the EventListener role. The component must also implement
        // ICheckPublications. An instance injected beforehand skips the lookup.
        if (checkPublicationsInstance == null) {
            checkPublicationsInstance = (ICheckPublications) Utils
                .getComponent(EventListener.class, "externalPublication");
        }
        return checkPublicationsInstance;
    }

    /**
     * returns an instance of the internal CheckPublications Instance.
     */
    public ICheckPublications getInternCheckPublicationsInstance()
    {
        if (internCheckPublicationsInstance == null) {
            internCheckPublicationsInstance = (ICheckPublications) Utils
                .getComponent(EventListener.class, "internalPublication");
        }
        return internCheckPublicationsInstance;
    }

    /**
     * @param testInstance the instance to set
     */
    void inject_CheckPublicationsInstance(ICheckPublications testInstance)
    {
        checkPublicationsInstance = testInstance;
    }

    /**
     * @param testInstance the instance to set
     */
    void inject_InternCheckPublicationsInstance(ICheckPublications testInstance)
    {
        internCheckPublicationsInstance = testInstance;
    }

    /**
     * @return the eventListenerRegistery
     */
    public ListenerRegistery getEventListenerRegistery()
    {
        if (eventListenerRegistery == null) {
            eventListenerRegistery = new ListenerRegistery();
        }
        return eventListenerRegistery;
    }

    /**
     * @param aEventListenerRegistery the eventListenerRegistery to set
     */
    void inject_listenerRegistery(ListenerRegistery aEventListenerRegistery)
    {
        eventListenerRegistery = aEventListenerRegistery;
    }

    /**
     * @see com.xpn.xwiki.plugin.XWikiPlugin#getName()
     */
    @Override
    public String getName()
    {
        mLogger.debug("Entered method getName");
        return "pelvovia";
    }

    /**
     * @see com.xpn.xwiki.plugin.XWikiPlugin#flushCache()
     */
    @Override
    public void flushCache()
    {
        mLogger.debug("Entered method flushCache");
    }

    /**
     * @see com.xpn.xwiki.plugin.XWikiPlugin#flushCache()
     */
    @Override
    public void flushCache(XWikiContext aContext)
    {
        mLogger.debug("Entered method flushCache for context: " + aContext);
    }

    /**
     * @see com.xpn.xwiki.plugin.XWikiPlugin#init(com.xpn.xwiki.XWikiContext)
     */
    @Override
    public void init(XWikiContext aContext)
    {
        mLogger.debug("Entered init for database: " + aContext.getDatabase());
        ExternalJavaScriptFilesCommand.addListener(getCalendarJSlistener());
        super.init(aContext);
    }

    /**
     * @return the calendarJSlistener
     */
    IExtJSFilesListener getCalendarJSlistener()
    {
        if (calendarJSlistener == null) {
            calendarJSlistener = new CalendarJSListener();
        }
        return calendarJSlistener;
    }

    /**
     * @see com.xpn.xwiki.plugin.XWikiDefaultPlugin#virtualInit(com.xpn.xwiki.XWikiContext)
     */
    @Override
    public void virtualInit(XWikiContext aContext)
    {
        // Execute Here all the initialisation code needed in the XWiki instance
        mLogger.debug("Entered virtualInit for database: "
            + aContext.getDatabase());
        // update xwiki classes
        try {
            // A failed class update is only logged, and the handlers and workers below are still
            // registered.
            PelvoviaClasses.getInstance().runUpdate(aContext);
        } catch (XWikiException e) {
            mLogger.fatal(e);
        }

        // add the notification handler needed for mail notifications.
        addNotificationHandler(aContext);
        // add the publication workers needed for external publications.
        addPublicationWorkers(aContext);
        // add the publication worker needed for internal publications
        addInternPublicationWorkers(aContext);
        // add the recursive publication worker
        addInternRecursivePublicationWorkers(aContext);
        // add the pelvovia event listener
        addPelvoviaEventHandler(aContext);
        // set the supported Admin languages for Pelvovia
        setSupportedAdminLanguages(aContext);
        // Every add method is guarded by a field or flag. Calling virtualInit again, for example
        // once per virtual wiki, registers each handler and worker only once per plugin instance.
        super.virtualInit(aContext);
    }

    /**
     * Sets the supported admin languages for pelvovia.
     * 
     * @param aContext
     */
    void setSupportedAdminLanguages(XWikiContext aContext)
    {
        CelementsWebPlugin celPlugin = (CelementsWebPlugin) aContext.getWiki()
            .getPlugin("celementsweb", aContext);
        // Set once, and only if the celementsweb plugin is present. If that plugin is missing, a
        // later virtualInit tries again.
        if ((manSupportedAdminLanguages == null) && (celPlugin != null)) {
            manSupportedAdminLanguages = new ArrayList<String>(Arrays.asList(
                "de", "en"));
            celPlugin.setSupportedAdminLanguages(manSupportedAdminLanguages);
        }
    }

    void addPelvoviaEventHandler(XWikiContext aContext)
    {
        if (manEventHandler == null) {
            manEventHandler = new PelvoviaEventListener();
            getEventListenerRegistery().addListener(manEventHandler);
        }
        if (extPubEventHandler == null) {
            extPubEventHandler = new ExternalPublicationEventListener();
            getEventListenerRegistery().addListener(extPubEventHandler);
        }
    }

    void addPublicationWorkers(XWikiContext aContext)
    {
        // Both workers are guarded by publicationWorker alone, so they are registered together or
        // not at all.
        if (publicationWorker == null) {
            mLogger.info("registering PublicationWorker.");
            publicationWorker = new PublicationWorker();
            getCheckPublicationsInstance().addWorker(publicationWorker);
            mLogger.info("registering PDFExportWorker.");
            pdfExporterWorker = new PDFExportWorker();
            getCheckPublicationsInstance().addWorker(pdfExporterWorker);
        }
    }

    /**
     * adds the internal publication worker
     * 
     * @param aContext
     */
    void addInternPublicationWorkers(XWikiContext aContext)
    {
        if (internPublicationWorker == null) {
            mLogger.info("registering InternPublicationWorker.");
            internPublicationWorker = new InternPublicationWorker();
            getInternCheckPublicationsInstance().addWorker(
                internPublicationWorker);
        }
    }

    /**
     * adds a recursive publication worker.
     * 
     * @param aContext
     */
    void addInternRecursivePublicationWorkers(XWikiContext aContext)
    {
        if (internRecursivePublicationWorker == null) {
            mLogger.info("registering internRecursivePublicationWorker.");
            internRecursivePublicationWorker =
                new InternRecursivePublicationWorker();
            getInternCheckPublicationsInstance().addWorker(
                internRecursivePublicationWorker);
        }
    }

    void addNotificationHandler(XWikiContext context)
    {

        // only if mail notifications are activated by the
        // pelvovia.sendMailNotifications parameter, we inject the
        // notification handlers.
        if ("1".equals(context.getWiki()
            .Param("pelvovia.sendMailNotifications", "0").trim())
            && !notificationHandlerAdded) {

            mLogger.info("registering StatusChangeNotificationHandler.");
            IManListener notificationHandler =
                new StatusChangeNotificationHandler();
            getEventListenerRegistery().addListener(notificationHandler);

            mLogger.info("registering ExternalDocChangeNotificationHandler.");
            notificationHandler = new ExternalDocChangeNotificationHandler();
            getEventListenerRegistery().addListener(notificationHandler);

            notificationHandlerAdded = true;
        }
    }

    /**
     * Extracts font styles from imported document.
     * 
     * @param aContext - XWiki context
     * @return font styles
     */
    public List<FontElement> getImportedDocumentFontStyles(XWikiContext aContext)
        throws IOException, XWikiException
    {
        mLogger.debug("Getting font styles from imported document...");
        String attachedFileFullName = aContext.getRequest().get("attname");
        String fileFullName = aContext.getRequest().get("fullname");
        try {
            XWikiDocument documentWithAttachedFile =
                aContext.getWiki().getDocument(fileFullName, aContext);
            XWikiAttachment attachedFile =
                documentWithAttachedFile.getAttachment(attachedFileFullName);
            mLogger.debug("Document with attached file: "
                + documentWithAttachedFile);
            mLogger.debug("Attached file: " + attachedFile);
            // Any failure in here, including a missing document or attachment, comes out as an
            // XWikiException.
            byte[] content = attachedFile.getContent(aContext);
            mLogger.debug("Content from attached file " + content);

            WordImporter wordImporter = getWordImporter(aContext);

            mLogger.debug("Initialized WordImporter for getting font styles: "
                + wordImporter);
            List<FontElement> fontStyles = null;
            fontStyles = wordImporter.getImportedDocumentFontStyles(content);
            mLogger.debug("Extracted font styles from imported document: "
                + fontStyles);
            return fontStyles;
        } catch (Exception e) {
            mLogger.error("Failed to get font styles from " + fileFullName, e);
            throw new XWikiException(0, 0,
                "Error while extracting FontStyles....", e);
        }
    }

    /**
     * Calculates resource key to set style display name for given style.
     * 
     * @param aFontElement font element representing style
     * @return resource key for given style.
     */
    public String getFontStyleDisplayNameKey(FontElement aFontElement)
    {
        // Example: a heading with index 2 gives "ml_rte_header2".
        if (aFontElement.isHeading()) {
            // TODO: this should not be hardcoded here but injected from portal
            // spring context or similar.
            return "ml_rte_header" + aFontElement.getElementHeaderIndex();
        }
        return "ml_rte_paragraph";
    }

    public String importWordFileAsHtml(XWikiContext aContext)
        throws XWikiException
    {
        mLogger.debug("Start importing word document.....");
        String attachedFileFullName = aContext.getRequest().get("attname");
        String fileFullName = aContext.getRequest().get("fullname");

        XWikiDocument document = getCelStore(aContext).getDocument(
            fileFullName, aContext);
        XWikiAttachment attachedFile = document
            .getAttachment(attachedFileFullName);
        mLogger.debug(String.format("Attached File: %s to Document: %s",
            attachedFile, document));
        Map<String, String> matchedStyles =
            getMatchedStyles(document, aContext);
        mLogger.debug("Matched fonts with styles: " + matchedStyles);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<ExtractedImage> images = new ArrayList<ExtractedImage>();
        try {
            images =
                getWordImporter(aContext).importWordDocument(
                    attachedFile.getContent(aContext), out, matchedStyles);
        } catch (Exception e) {
            throw new XWikiException(0, 0,
                "Error wile converting document from DOC to XHTML", e);
        }
        // Images are attached and the document saved before the HTML is decoded. A bad encoding
        // therefore still leaves the images stored.
        attachImagesToDocument(aContext, document, images);
        aContext.getWiki().saveDocument(document, aContext);
        String encoding = "UTF-8";
        try {
            // The importer writes its XHTML as UTF-8, whatever the wiki's encoding.
            return postProcessImportedFromWordHtml(new String(out.toByteArray(), encoding),
                fileFullName);
        } catch (UnsupportedEncodingException e) {
            throw new XWikiException(0, 0, "Can not encode to "
                    + encoding, e);
        }
    }

    /**
     * Extracts matched font styles from current request.
     * 
     * @param aDocument
     * 
     * @param aContext XWiki context
     * @return font styles
     */
    private Map<String, String> getMatchedStyles(XWikiDocument aDocument,
        XWikiContext aContext) throws XWikiException
    {
        Map<String, String[]> requestData =
            aContext.getRequest().getParameterMap();
        Map<String, String> matchedStyles = new HashMap<String, String>();
        mLogger.debug("RequestData: " + toString(requestData));

        // TODO Discuss communication interface between frontend and backend
        for (String key : requestData.keySet()) {
            // Each userFontStyle_N parameter is paired with pelvoviaStyles_N through the suffix
            // after the last underscore. Its first value, the font name, becomes the key, and the
            // style becomes the value. If two parameters name the same font, the one iterated last
            // wins.
            if (key.startsWith("userFontStyle_")) {
                String numberOfMatching =
                    key.substring(key.lastIndexOf("_") + 1);
                String[] styleValues = requestData.get("pelvoviaStyles_"
                    + numberOfMatching);
                matchedStyles.put(requestData.get(key)[0], styleValues[0]);
            }
        }
        mLogger.debug("Matched styles: " + matchedStyles);
        return matchedStyles;
    }

    /**
     * Formats a request parameter map for logging.
     */
    private String toString(Map<String, String[]> aMap)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        int i = 0;
        for (Map.Entry<String, String[]> e : aMap.entrySet()) {
            if (i++ > 0)
                sb.append(", ");
            sb.append(e.getKey());
            sb.append("=");
            sb.append(Arrays.toString(e.getValue()));
        }
        sb.append("}");
        return sb.toString();
    }

    String postProcessImportedFromWordHtml(String aHtml, String aFileFullName)
    {
        mLogger.debug("Processing: " + aHtml);
        mLogger.debug("file full name: " + aFileFullName);
        // Order matters. Underscores are stripped from img src values first. The next pattern's
        // lazy ".*?" matches nothing, so it only inserts the download path after src=". Example:
        // full name "Space.Doc" and src="image_1.png" give src="/download/Space/Doc/image1.png".
        // Every dot in the full name becomes a slash. Afterwards, width attributes, CDATA markers
        // and HTML comments without a ">" inside are removed.
        String processedHtml =
            processImgTags(aHtml).replaceAll("img src=\".*?", "img src=\"/download/"
                + aFileFullName.replaceAll("\\.", "/") + "/")
            .replaceAll("width=\"\\d+\"", "")
            .replaceAll("/\\*]]>\\*/", "").replaceAll("/\\*<!\\[CDATA\\[\\*/",
                "").replaceAll("<!-- [^>]* -->", "");
        mLogger.debug("Processed: " + processedHtml);
        return processedHtml;
    }

    /**
     * @param oldHtml html code from word conversion with <IMG SRC=""> tags.
     * @return html code with removed "_" from img src filename attribute.
     */
    private String processImgTags(String oldHtml)
    {
        // Matches only the lowercase form `<img src="` with src as the first attribute. Other img
        // tags keep their underscores.
        Pattern pattern = Pattern.compile("(<img src=\")(.+?)(\")");
        StringBuffer sb = new StringBuffer();
        Matcher matcher = pattern.matcher(oldHtml);
        while (matcher.find()) {
            StringBuilder replacement = new StringBuilder();
            replacement.append(matcher.group(1));
            replacement.append(matcher.group(2).replace("_", ""));
            replacement.append(matcher.group(3));
            matcher.appendReplacement(sb, replacement.toString());
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private void attachImagesToDocument(XWikiContext aContext,
        XWikiDocument aDocumentToAttachImages,
        List<ExtractedImage> aImagesToAttach) throws XWikiException
    {
        for (ExtractedImage extractedImage : aImagesToAttach) {
            try {
                mLogger.debug("Attaching " + extractedImage);
                XWikiAttachment imageAttachment =
                    aDocumentToAttachImages.addAttachment(extractedImage
                        .getImageName(), IOUtils.toByteArray(extractedImage
                        .getSourceStream()), aContext);
                // Each image's content is saved as soon as it is added. An IOException stops the
                // loop, and images already handled stay attached.
                aDocumentToAttachImages.saveAttachmentContent(imageAttachment,
                    false, true, aContext);
            } catch (IOException e) {
                throw new XWikiException(0, 0,
                    "Error wile saving image as attachment", e);
            }
        }
    }

    public WordImporter getWordImporter(XWikiContext aContext)
    {
        // A new importer is built for every call, bound to the given context.
        return new WordImporter(aContext);
    }

    /**
     * Returns connectorId of a given document full name.
     * 
     * @param aDocFN
     * @param aContext
     * @throws XWikiException
     */
    public String getConnectorIdForDoc(String aDocFN, XWikiContext aContext)
        throws XWikiException
    {
        XWikiDocument doc = getCelStore(aContext).getDocument(aDocFN, aContext);
        BaseObject obj = doc.getObject("Pelvovia.MetaDataClass");
        if (obj != null) {
            return obj.getStringValue("connectorid");
        }
        // A document without a MetaDataClass object gives "", never null.
        return "";
    }

    public XWikiDocument getDocWithConnectorId(String aSpace,
        String aConnectorID, XWikiContext aContext) throws XWikiException
    {
        List<String> params = new ArrayList<String>();
        params.add(aConnectorID);
        // This is a fragment for searchDocuments, which supplies the leading select and "doc". The
        // parameters bind in the order the question marks appear: connector ID first, then space.
        // The space filter is added only when the space is non-blank.
        String hql = ", BaseObject as obj, Pelvovia.MetaDataClass as m ";
        hql += "where doc.fullName = obj.name and obj.id = m.id and "
            + "m.connectorid = ?";
        if (aSpace != null && !"".equals(aSpace.trim())) {
            params.add(aSpace);
            hql += " and doc.web = ?";
        }
        // Limit 1 means any match gives a list of size one, so the first match found is returned.
        // No match gives null.
        List<XWikiDocument> docs = getCelStore(aContext).searchDocuments(hql,
            1, 0, params, aContext);
        XWikiDocument doc = null;
        if (docs.size() == 1) {
            doc = docs.get(0);
        } else {
            mLogger.info("No result found when searching with hql '" + hql
                + "' and params '" + params + "'");
        }
        return doc;
    }

    /**
     * Gets the Celements store implementation.
     * 
     * @param aContext - XWiki context
     * @return ICelementsStoreInterface - cel store implementation.
     */
    public ICelementsStoreInterface getCelStore(XWikiContext aContext)
    {
        return CelementsDefaultStore.getCelementsStore(aContext);
    }

    /**
     * Get a Pelvovia Document. This method will return a Pelvovia document
     * with the translation that fits best to the current language. If you need
     * a specific language use the getPelvoviaDocument(String, String,
     * XWikiContext)
     * 
     * @param aFullName - FullName of the document
     * @param aContext - XWiki context
     * @return IDocument - pelvovia document.
     */
    public IDocument getPelvoviaDocument(String aFullName,
        XWikiContext aContext) throws XWikiException
    {
        return new Get1CDocumentCommand().get1CDocument(aFullName, aContext);
    }

    /**
     * Get a Pelvovia Document. This method will return a Pelvovia document
     * with the specified translation. If the language is not found the default
     * translation will be returned.
     * 
     * @param aFullName - FullName of the document
     * @param aLanguage - language of the requested document.
     * @param aContext - XWiki context
     * @return IDocument - pelvovia document.
     */
    public IDocument getPelvoviaDocument(String aFullName, String aLanguage,
        XWikiContext aContext) throws XWikiException
    {
        return new Get1CDocumentCommand().get1CDocument(aFullName, aLanguage,
            aContext);
    }

    /**
     * we store the highest connector ID assigned here
     */
    private static Map<String, Integer> highesCompAssignedConnectorId =
        new HashMap<String, Integer>();

    /**
     * flag to find out if the notification handler was added to the
     * ListenerRegistery. This should be done only once.
     */
    private boolean notificationHandlerAdded = false;

    /**
     * calculate and return the free next Connector ID for a pageType
     * 
     * @param String pageType
     * @param XWikiContext aContext
     * @return String new available ConnectorID
     * @throws XWikiException
     */
    public synchronized String getNextFreeConnectorId(String pageType,
        XWikiContext aContext) throws XWikiException
    {

        // grab the prefix per pageType from the pageType Class
        String prefix = getPageTypePrefix(pageType, aContext);

        // calculate the newConnectorId

        Integer max = getHighestIdForPageType(pageType, prefix, aContext);

        // The cache holds the highest number already handed out per page type, so IDs issued here
        // but not yet saved are not given out twice. Example: the stored documents reach 41 and
        // the cache holds 45, so 46 is returned. If the stored documents reach 50, the cache is
        // reset to 50 and 51 is returned. The map is static and keyed only by page type name, so
        // it is shared by every plugin instance in the JVM and is never reset.
        if (highesCompAssignedConnectorId.containsKey(pageType)
            && (max.intValue() <= highesCompAssignedConnectorId.get(pageType))) {
            max = highesCompAssignedConnectorId.get(pageType);
        } else {
            highesCompAssignedConnectorId.put(pageType, max);
        }

        // save this new connectorID for pageType

        highesCompAssignedConnectorId.put(pageType, ++max);

        // build a new connectorID including the prefix
        // with padding of zeros

        return new String(prefix + assureMinLength(String.valueOf(max), 4));
    }

    /**
     * Padds returnValue in front with "0" until length min is reached.
     * 
     * @param aReturnValue
     * @param min
     */
    String assureMinLength(String aReturnValue, int min)
    {
        // Pads on the left with zeros up to min characters and never shortens. Example: ("7", 4)
        // gives "0007", and ("12345", 4) stays "12345".
        StringBuilder padded = new StringBuilder(aReturnValue);
        for (int i = aReturnValue.length(); i < min; i++) {
            padded.insert(0, "0");
        }

        return padded.toString();
    }

    /**
     * returns the highest numeric connector id (without prefix) of a pageType
     * 
     * @param pageType
     * @param aContext
     * @return Integer
     * @throws XWikiException
     */
    Integer getHighestIdForPageType(String pageType, String prefix,
        XWikiContext aContext) throws XWikiException
    {

        // Starts at 0, so a page type with no usable IDs gets 1 as its first number. IDs that are
        // null, lack the prefix, or have a non-numeric rest count as 0 and never raise the
        // maximum. An empty prefix matches every ID.
        Integer max = 0;

        mLogger.info("getHighestIdForPageType - prefix=" + prefix);

        for (String idStr : getExistingConnectorIds(pageType, aContext)) {

            int id = 0;
            if ((idStr != null) && idStr.startsWith(prefix)) {
                mLogger.info("getHighestIdForPageType - idStr=" + idStr);
                try {
                    id = Integer.parseInt(idStr.substring(prefix.length()));
                } catch (NumberFormatException exp) {
                    mLogger.info(exp);
                }
            }
            if (id > max) {
                max = id;
            }
        }

        return max;
    }

    /**
     * loads the prefix of a pageType
     * 
     * @param pageType
     * @param aContext
     * @return String
     * @throws XWikiException
     */
    String getPageTypePrefix(String pageType, XWikiContext aContext)
        throws XWikiException
    {

        XWikiDocument doc =
            getCelStore(aContext).getDocument("PageTypes." + pageType,
                aContext);
        BaseObject obj = doc.getObject("Pelvovia.DocTypeConfigClass");
        String prefix = "";
        // A missing config object or idprefix gives an empty prefix.
        if ((obj != null) && (obj.getStringValue("idprefix") != null)) {
            prefix = obj.getStringValue("idprefix");
        }

        mLogger.info(doc.getFullName() + " - " + prefix);

        return prefix;
    }

    /**
     * Get all existing Connector IDs for all Docs of one Page Type
     * 
     * @param aPageTypeName
     * @param XWikiContext
     * @return docIds
     */
    List<String> getExistingConnectorIds(String aPageTypeName,
        XWikiContext aContext) throws XWikiException
    {
        List<String> params = new ArrayList<String>();
        params.add(aPageTypeName);
        // Joins each document of the given page type to its MetaDataClass object. Only documents
        // carrying both objects appear, and the single parameter fills the page_type value.
        String hql =
            "select meta.connectorid"
                + " from XWikiDocument as doc, BaseObject as obj, "
                + "StringProperty as str, BaseObject as mobj, "
                + "Pelvovia.MetaDataClass as meta where "
                + "obj.name=doc.fullName and obj.className='Celements2.PageType'"
                + " and obj.id.id=str.id and str.id.name='page_type'"
                + " and str.value=? "
                + "and mobj.name=doc.fullName " + "and mobj.id.id=meta.id ";

        mLogger.info("getExistingConnectorIds - hql=" + hql);
        return getCelStore(aContext).search(hql, 0, 0, params, aContext);
    }

    /**
     * returns all available stati for a given pageType document Name may return
     * empty List. Never null.
     */
    public Set<String> getAvailableStatus(String page_TypeFN,
        Boolean includeReservedSystemStati, XWikiContext aContext)
    {
        Set<String> availableStatus = Collections.emptySet();
        try {
            availableStatus = new HashSet<String>();
            // find the pageType
            XWikiDocument pageTypeDoc =
                getCelStore(aContext).getDocument(page_TypeFN, aContext);
            // return a empty List if no Doc found.
            if (pageTypeDoc != null) {
                // collect all available StatusAction objects
                if (pageTypeDoc.getObjects("Pelvovia.StatusActionClass") != null) {
                    for (BaseObject actionObj : pageTypeDoc
                        .getObjects("Pelvovia.StatusActionClass")) {
                        // Only actions with both levels and groups filled in count as available.
                        if (!actionObj.getListValue("levels").isEmpty()
                            && (actionObj.getStringValue("groups") != null)
                            && !"".equals(actionObj.getStringValue("groups"))) {

                            // Reserved statuses are left out unless asked for.
                            // isReservedSystemStatus also treats unknown or unreadable statuses as
                            // reserved, so those are left out as well.
                            if (includeReservedSystemStati
                                || !isReservedSystemStatus(actionObj
                                    .getStringValue("action"), aContext)) {
                                availableStatus.add(actionObj
                                    .getStringValue("action"));
                            }
                        }
                    }
                }
            }
        } catch (XWikiException e) {
            mLogger.error("Failed to get getAvailableStatus.", e);
        }
        return availableStatus;
    }

    /**
     * returns true if the current users is allowed to forward into a status
     * based on the maysetstatus field in the StatusTypeClass
     */
    public boolean userMayForwardInStatus(String statusFullName,
        XWikiContext aContext)
    {
        try {
            XWikiDocument statusDoc =
                getCelStore(aContext).getDocument(statusFullName, aContext);
            BaseObject statusObj =
                statusDoc.getObject("Pelvovia.StatusTypeClass");
            if ((statusObj != null)
                && (statusObj.getStringValue("maysetstatus") != null)
                && !"".equals(statusObj.getStringValue("maysetstatus"))) {
                mLogger.debug("check grouplist ["
                    + statusObj.getStringValue("maysetstatus")
                    + "] for user "
                    + aContext.getUser());
                // maysetstatus is a comma-separated group list, and the names are used untrimmed.
                // An empty list always gives false.
                for (String groupName : statusObj.getStringValue("maysetstatus")
                    .split(",")) {
                    if (aContext.getXWikiUser().isUserInGroup(groupName,
                        aContext)) {
                        mLogger.debug("user "
                            + aContext.getUser()
                            + "may forward in status ["
                            + statusFullName
                            + " because found in group "
                            + groupName);

                        return true;
                    }
                }
            }
        } catch (XWikiException e) {
            mLogger.error("Failed to get getAvailableStatus.", e);
        }

        mLogger.debug("user " + aContext.getUser()
            + "may NOT forward in status [" + statusFullName + "].");
        return false;
    }

    /**
     * checks if the given status name is a reserved system status.
     * 
     * @param statusFullName
     * @param aContext
     */
    public boolean isReservedSystemStatus(String statusFullName,
        XWikiContext aContext)
    {
        Set<String> resSystemStatus =
            new HashSet<String>(Arrays.asList(new String[] { "active",
                "inactive" }));
        try {
            XWikiDocument statusDoc =
                getCelStore(aContext).getDocument(statusFullName, aContext);
            BaseObject statusDef =
                statusDoc.getObject("Pelvovia.StatusTypeClass");

            // A status document without a StatusTypeClass object counts as reserved. So does any
            // lookup failure.
            if (statusDef == null) {
                return true;
            }

            return resSystemStatus.contains(statusDef
                .getStringValue("system_status"));
        } catch (XWikiException e) {
            mLogger.error("Not able to determin if '" + statusFullName
                + "' is a system status.", e);
        }
        return true;
    }

    /**
     * returns the full name of the document with the given connector id
     * 
     * @param id
     * @param context
     * @return null if non-unique, empty if none found
     * @throws XWikiException
     */
    public String getDocByDocId(String id, XWikiContext context)
        throws XWikiException
    {
        List<String> param = new ArrayList<String>();
        param.add(id);
        List<String> docs =
            getCelStore(context).search(getDocByDocIdHql(), 0, 0, param,
                context);

        // Exactly one hit gives its name, more than one gives null, and none gives "". Callers
        // must tell null apart from "".
        if ((docs != null) && (docs.size() == 1)) {
            return docs.get(0);
        } else if ((docs != null) && (docs.size() > 1)) {
            return null;
        } else {
            return "";
        }
    }

    String getDocByDocIdHql()
    {
        // Only default-language documents are counted, and spaces ending in -p, -i, -rp or -ri are
        // skipped. distinct makes a document with several MetaDataClass objects count once.
        return
            "select distinct(doc.fullName) from XWikiDocument as doc, BaseObject "
                + "as obj, "
                + "Pelvovia.MetaDataClass as meta where "
                + "doc.translation=0 and doc.web not like '%-p' and doc.web not like '%-i' "
                + "and doc.web not like '%-rp' and doc.web not like '%-ri' and obj.name"
                + "=doc.fullName "
                + "and obj.className='Pelvovia.MetaDataClass' and meta.id.id=obj.id "
                + "and meta.connectorid=?";
    }

    /**
     * checks that the connector id is unused or used by the current document
     * 
     * @param id
     * @throws XWikiException
     */
    public boolean isValidConnectorId(String id, XWikiContext context)
        throws XWikiException
    {
        String docForId = getDocByDocId(id, context);
        // getDocByDocId returns "" when no document uses the ID and null when several do. So an ID
        // is valid only if it is unused or used solely by the context document. A shared ID gives
        // false, because null never equals a full name.
        if (!"".equals(docForId)
            && !context.getDoc().getFullName().equals(docForId)) {
            return false;
        }
        return true;
    }

    /**
     * Get differences between two document versions of 'documentName'.
     * 
     * @param documentName - name of the document
     * @param context - XWiki context
     * @return differences as XHTML.
     */
    public String getDifferences(String documentName, XWikiContext context)
    {
        mLogger.debug("Getting differences for " + documentName);
        try {
            // Missing or unrecognised values give false, and "true" in any letter case gives true.
            boolean hideDeletions =
                new Boolean(context.getRequest().getParameter("hideDeletions"));
            mLogger.debug("hideDeletions: " + hideDeletions);
            return DiffBuilder.getInstance().getDifferences(context,
                documentName, hideDeletions);
        } catch (Exception e) {
            String message = "Failed to get differences for " + documentName;
            mLogger.error(message, e);
            // Any failure is logged and rethrown wrapped with the document name.
            throw new PelvoviaException(message, e);
        }
    }

    /**
     * Gives the list of Authors with user names including last and first name.
     * Make a sorted list using the last name attribute.
     * 
     * @param onlyActiveUsers whether only active users should be returned or
     *            all users
     * 
     * @return sorted list of authors
     */
    @SuppressWarnings("unchecked")
    public List<String> getAuthors(boolean onlyActiveUsers, XWikiContext context)
    {

        HashMap<String, String> users = new HashMap<String, String>();
        Set<String> authorGroupSet = new HashSet<String>();
        // authors group
        authorGroupSet.add("XWiki.Pelvovia_30_AuthorsGroup");
        // translaters group
        authorGroupSet.add("XWiki.Pelvovia_50_TranslaterGroup");
        // freigeber group
        authorGroupSet.add("XWiki.Pelvovia_40_FreigeberGroup");
        // admin group
        authorGroupSet.add("XWiki.Pelvovia_10_SystemAdminGroup");
        // pruefer group
        authorGroupSet.add("XWiki.Pelvovia_33_PueferGroup");
        // public pruefer group
        authorGroupSet.add("XWiki.Pelvovia_36_PueferPublicGroup");

        try {
            List<Object[]> activeUsers =
                context.getWiki().search(
                    getAllUsersSQL(onlyActiveUsers),
                    context);
            // One failed search leaves the list empty. A failed group only drops that group's
            // users.
            for (String groupName : authorGroupSet) {
                users.putAll(getUsersInGroup(groupName, activeUsers, context));
            }
        } catch (XWikiException e) {
            mLogger.error("Failed to get list of active users.", e);
        }

        // Sorting uses the composite key, but only the user names are returned.
        return new ArrayList<String>(new TreeMap<String, String>(users).values());

    }

    /**
     * Check if the given user is an active member of one of the author groups.
     * 
     * @param userName - name of the user.
     * @param context - XWiki context
     * @return true if user is an author
     */
    public boolean isAuthor(String userName, XWikiContext context)
    {
        // Only active users count. Each call reruns the full user query and reloads every group.
        return getAuthors(true, context).contains(userName);
    }

    /**
     * Check if the current user is an admin or is in group
     * Pelvovia_10_SystemAdminGroup.
     * 
     * @param userName - name of the user.
     * @param context - XWiki context
     * @return true if user is Pelvovia Admin
     */
    public boolean isPelvoviaAdmin(String userName, XWikiContext context)
    {
        try {
            // Checks the context user.
            return getWebUtils().isAdminUser(context)
                || context.getXWikiUser().isUserInGroup(
                    "XWiki.Pelvovia_10_SystemAdminGroup", context);
        } catch (XWikiException e) {
            mLogger.error("Could not check if user is in "
                + "XWiki.Pelvovia_10_SystemAdminGroup group", e);
            return false;
        }
    }

    /**
     * get the a list with users in the group
     * 
     * @param groupName
     * @param context
     */
    @SuppressWarnings("unchecked")
    private Map<String, String> getUsersInGroup(String groupName,
        List<Object[]> activeUsers, XWikiContext context)
    {
        Map<String, String> users = new HashMap<String, String>();
        try {
            XWikiDocument group = context.getWiki().getDocument(groupName,
                context);
            if (group != null) {
                for (Object[] user : activeUsers) {
                    // Each row is expected as [fullName, last_name, first_name], the order
                    // selected in getAllUsersSQL.
                    if (user.length > 0) {
                        String userStr = user[0].toString();
                        String lastName = user[1].toString();
                        String firstName = user[2].toString();
                        BaseObject userObj = group.getObject(
                            "XWiki.XWikiGroups", "member", userStr, false);
                        if (userObj != null) {
                            // The key is "last first user", so the TreeMap in getAuthors sorts by
                            // last name, then first name, then user name. A user found in several
                            // groups collapses to one entry.
                            users.put(lastName + " " + firstName + " "
                                + userStr, userStr);
                        }
                    }
                }
            }
        } catch (XWikiException e) {
            mLogger.error(e);
        }
        return users;
    }

    /**
     * hql string for selecting active users
     * 
     * @param onlyActive
     */
    String getAllUsersSQL(boolean onlyActive)
    {
        String active = "";
        if (onlyActive) {
            active = "and active.value=1 ";
        }

        // With the flag only active users are selected, without it all users. Users lacking an
        // active, last_name or first_name property are not returned.
        return
            "select distinct doc.fullName, lname.value, fname.value from XWikiDocument as doc "
                + ", BaseObject as obj, IntegerProperty as active, "
                + "StringProperty as lname, StringProperty as fname where doc.fullName=obj.name and "
                + "obj.className='XWiki.XWikiUsers' and obj.id=active.id.id "
                + "and active.name='active' " + active
                + "and obj.id=lname.id.id " + "and lname.name='last_name' "
                + "and obj.id=fname.id.id " + "and fname.name='first_name' "
                + "order by lname.value asc, fname.value asc";
    }

    /**
     * function to escape Lucene queries
     * 
     * @param s
     */
    public String escapeLuceneQuery(String s)
    {
        // Backslash-escapes Lucene query syntax characters so user text is searched literally.
        return QueryParser.escape(s);
    }

    /**
     * Converts a user input date (dd.MM.yyyy) to the Lucene date format.
     * 
     * @param date
     */
    public String formatLuceneDate(String date)
    {
        return formatLuceneDate(date, USER_INPUT_DATE_FORMAT);
    }

    String formatLuceneDate(String date, String dateFormat)
    {
        // Example: "24.12.2010" gives "20101224". SimpleDateFormat is lenient by default, so
        // "32.01.2010" rolls over to "20100201".
        synchronized (luceneDateFormat) {
            return luceneDateFormat.format(parseDate(date, dateFormat));
        }
    }

    private Date parseDate(String date, String dateFormat)
    {
        try {
            // Unparseable input raises IllegalArgumentException instead of a checked exception.
            return new SimpleDateFormat(dateFormat).parse(date);
        } catch (ParseException e) {
            throw new IllegalArgumentException(String.format(
                "Failed to parse %s using %s format", date, dateFormat), e);
        }
    }

    /**
     * Check if basic http authetication credential are given and sets the
     * context user if credentials are correct.
     * 
     * @param context - XWiki context
     * @return XWikiUser
     * @throws XWikiException
     */
    public XWikiUser basicAuth(XWikiContext context) throws XWikiException
    {
        mLogger.debug("Performing basic http authentication...");
        String authorizationHeader =
            context.getRequest().getHeader("Authorization");
        // Without an Authorization header, null is returned and the context user is left
        // unchanged.
        if (authorizationHeader == null) {
            return null;
        }
        String decoded =
            MyBasicAuthenticator
                .decodeBasicAuthorizationString(authorizationHeader);
        String username =
            context.getWiki().convertUsername(
                MyBasicAuthenticator.parseUsername(decoded),
                context);
        mLogger.debug("username: " + username);
        String password = MyBasicAuthenticator.parsePassword(decoded);
        XWikiUser user =
            context.getWiki().getAuthService().checkAuth(username,
                password,
                null,
                context);

        // The context user is replaced only on successful authentication.
        if (user != null) {
            mLogger.debug("Authenticated as " + user);
            context.setUser(user.getUser());
        } else {
            mLogger.debug("Unauthenticated: " + user);
        }

        return user;
    }

    /**
     * Performs a full text search for specified query within current Pelvovia
     * wiki.
     * 
     * @param aQuery lucene query
     * @param aLanguages languages to be searched, comma delimited
     * @param aContext
     * @return results
     */
    public PelvoviaSearchResults getSearchResults(String aQuery,
        String aLanguages, XWikiContext aContext)
    {
        LucenePluginApi lucenePlugin =
            (LucenePluginApi) aContext.getWiki().getPluginApi("lucene",
                aContext);
        String sortField = null;
        // Only the current database is searched.
        String virtualWikiNames = aContext.getDatabase();
        mLogger.debug(String.format(
            "Searching for %s within %s wiki, languages: %s", aQuery,
            virtualWikiNames, aLanguages));
        return new PelvoviaSearchResults(lucenePlugin.getSearchResults(aQuery, sortField,
            virtualWikiNames, aLanguages), new XWiki(aContext.getWiki(), aContext), aContext);
    }

    public String getSpellcheckerLanguages(XWikiContext aContext)
    {
        String language = aContext.getLanguage();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : spellcheckerLanguages.entrySet()) {
            String languageKey = entry.getKey();
            String languageName = entry.getValue();
            if (sb.length() > 0) {
                sb.append(",");
            }
            // Marks every entry whose key starts with the context language. Example: with "de" the
            // result is "English=en-us,French=fr,+German=de,Italian=it,Russian=ru", and "en" marks
            // en-us.
            if (languageKey.startsWith(language)) {
                sb.append("+");
            }
            sb.append(languageName);
            sb.append("=");
            sb.append(languageKey);
        }
        return sb.toString();
    }

    /**
     * Extracts structure item style from given non-structure item style.
     * 
     * @param aStyle
     * @return structure item style
     */
    public String extractListItemStyle(String aStyle)
    {
        mLogger.debug("Extracting list item style from " + aStyle);
        // Keeps only the font-size and line-height declarations, in their original order. Example:
        // "color:red; font-size: 12px; line-height:1.5" gives "font-size: 12px; line-height:1.5".
        Pattern pattern =
            Pattern
                .compile("((font-size|line-height)\\s*:\\s*\\S+\\s*;?\\s*)");
        Matcher matcher = pattern.matcher(aStyle);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            sb.append(matcher.group(1));
        }
        String listItemStyle = sb.toString();
        mLogger.debug("Extracted list item style: " + listItemStyle);
        return listItemStyle;
    }

    /**
     * @param aContext The XWiki Context
     * @return The title of the Pelvovia docFeeds Object for the current page.
     * @throws XWikiException
     */
    public String getFeedTitle(final XWikiContext aContext)
        throws XWikiException
    {
        return new GetFeedTitleCommand(aContext).execute();
    }

    /**
     * @return IWebUtils instance
     */
    IWebUtils getWebUtils()
    {
        if (webUtil == null) {
            webUtil = WebUtils.getInstance();
        }
        return webUtil;
    }

    void inject_TestWebUtil(IWebUtils aWebUtil)
    {
        webUtil = aWebUtil;
    }

    /**
     * api function for transmiting a object to save it into the database.
     * 
     * @param fullName
     * @param structureJSON
     * @param aContext
     */
    public String restructureSave(String fullName, String structureJSON,
        XWikiContext aContext)
    {
        // Delegates entirely to the command.
        return new RestructureSaveCommand().restructureSave(fullName,
            structureJSON, aContext);
    }

    /**
     * Prepares context response for providing attachment content as response.
     * 
     * @param aAttachment
     * @throws XWikiException
     */
    public void setResponseToAttachmentContent(XWikiAttachment aAttachment,
        XWikiContext aContext) throws XWikiException
    {
        new ReturnAttachmentCommand()
            .setResponseToAttachmentContent(aAttachment, aContext);
    }

    public String removeHeadingsFromTinyMCEValidElements(String validElements)
    {
        // Commas are added around the string so the first and last entries match like the rest.
        // Example: "p,h1,h2[class],strong" gives "p,strong". Entries such as "#h2..." and "h?..."
        // are removed too, and the surrounding commas are stripped again.
        validElements = "," + validElements + ",";
        validElements =
            validElements.replaceAll(",(#?h(\\?|\\d)[^,]*,)+", ",");
        return validElements.replaceAll("^,", "").replaceAll(",$", "");
    }
}
