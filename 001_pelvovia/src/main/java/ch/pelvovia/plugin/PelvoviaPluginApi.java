/*
 * Exposes the plugin's operations to wiki scripts by forwarding each call, together with the
 * inherited request context, to the PelvoviaPlugin held in the plugin field or to a command object
 * created for that call. Checked XWikiExceptions are mostly logged and turned into a null or false
 * result, so scripts get no exception and must check the return value. isValidConnectorId,
 * basicAuth and getFeedTitle do not catch and let the exception reach the caller. Methods that go
 * through the plugin field need it set, either by the two-argument constructor or by setPlugin,
 * before they are called. The format-set and output-template getters all use one private helper to
 * turn a scripting Document into the XWikiDocument the commands take.
 */
package ch.pelvovia.plugin;

import ch.pelvovia.api.DocumentApi;
import ch.pelvovia.api.FormatSetApi;
import ch.pelvovia.api.OutputTemplateApi;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.cmd.CreateNewDocumentCommand;
import ch.pelvovia.infoobject.InfoObject;
import ch.pelvovia.parser.FontElement;
import ch.pelvovia.plugin.cmd.DocCategoriesCommand;
import ch.pelvovia.plugin.cmd.GetFormatSetCommand;
import ch.pelvovia.plugin.cmd.GetOutputTemplateCommand;
import ch.pelvovia.plugin.cmd.ResetProgrammingRights;
import ch.pelvovia.plugin.lucene.PelvoviaSearchResults;
import ch.pelvovia.rights.RightsServiceApi;
import ch.pelvovia.util.RightsUtil;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;
import com.xpn.xwiki.api.Attachment;
import com.xpn.xwiki.api.Document;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.user.api.XWikiUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Scripting API of the pelvovia plugin.
 */
public class PelvoviaPluginApi extends Api
{
    /** Logging helper object. */
    private static Log mLogger = LogFactory.getFactory().getInstance(PelvoviaPluginApi.class);

    /**
     * Shared by nearly every method below; some read it directly and others through getPlugin(),
     * but both reach this same reference, so replacing it with setPlugin affects all later calls.
     */
    private ch.pelvovia.plugin.PelvoviaPlugin plugin;

    /**
     * @see com.xpn.xwiki.api.Api#Api(com.xpn.xwiki.XWikiContext)
     */
    public PelvoviaPluginApi(XWikiContext context)
    {
        // Leaves plugin unset, so only members that do not use it are usable until setPlugin is
        // called.
        super(context);
    }

    /**
     * @see com.xpn.xwiki.api.Api#Api(com.xpn.xwiki.XWikiContext)
     */
    public PelvoviaPluginApi(PelvoviaPlugin plugin, XWikiContext context)
    {
        super(context);
        this.setPlugin(plugin);
    }

    /**
     * this function is used to import word documents to pelvovia.
     */
    public String importWordFileAsHtml()
    {
        try {
            // Returns null instead of propagating, so a null result is the only sign to the script
            // that the import failed.
            return getPlugin().importWordFileAsHtml(context);
        }
        catch (XWikiException e) {
            mLogger.error("Failed to importWordFile As HTML.", e);
            return null;
        }
    }

    public List<FontElement> getImportedDocumentFontStyles()
    {
        try {
            // Both checked exception types below are only logged; control then falls through to
            // the single return null after the catch blocks.
            return getPlugin().getImportedDocumentFontStyles(context);
        }
        catch (XWikiException e) {
            mLogger.error("Failed to get imported document font styles.", e);
        }
        catch (IOException e) {
            mLogger.error("Failed (with io-exception) to get imported document font styles.", e);
        }
        return null;
    }

    public String getFontStyleDisplayNameKey(FontElement fontElement)
    {
        return getPlugin().getFontStyleDisplayNameKey(fontElement);
    }

    /**
     * @return the plugin
     */
    public PelvoviaPlugin getPlugin()
    {
        return plugin;
    }

    /**
     * @param plugin the plugin to set
     */
    public void setPlugin(PelvoviaPlugin plugin)
    {
        this.plugin = plugin;
    }

    public void flushCache()
    {
        // Unlike most delegates, the plugin's result (if any) is not returned and no exception is
        // caught here.
        this.plugin.flushCache(context);
    }

    public String getConnectorIdForDoc()
    {
        try {
            // Uses the document of the current request from the context; the catch block reads the
            // same document's name again only to build the log message.
            return this.plugin.getConnectorIdForDoc(context.getDoc().getFullName(), context);
        }
        catch (XWikiException e) {
            mLogger.error("Failed to get connector id for doc [" + context.getDoc().getFullName() + "].", e);
            return null;
        }
    }

    public String getConnectorIdForDoc(String docFullName)
    {
        try {
            return this.plugin.getConnectorIdForDoc(docFullName, context);
        }
        catch (XWikiException e) {
            mLogger.error("Failed to get connector id for doc [" + docFullName + "].", e);
            return null;
        }
    }

    public Document getDocWithConnectorId(String connectorID)
    {
        // Delegates with a null space, so the lookup is driven by the connector id alone as far as
        // this class is concerned.
        return getDocWithConnectorId(null, connectorID);
    }

    public Document getDocWithConnectorId(String space, String connectorID)
    {
        try {
            XWikiDocument doc = this.plugin.getDocWithConnectorId(space, connectorID, context);
            // A missing document is passed through as null without logging, while a lookup failure
            // is logged below; both reach the script as null.
            if (doc == null) {
                return null;
            }
            // Wraps the internal XWikiDocument into the scripting Document type bound to the
            // current context.
            return doc.newDocument(context);
        }
        catch (XWikiException e) {
            mLogger.error("Failed to get PelvoviaDocument with connector id [" + connectorID + "] in space [" + space
                    + "].", e);
            return null;
        }
    }

    public DocumentApi getPelvoviaDocument(String fullName)
    {
        try {
            // The internal IDocument is converted into its scripting form with getApiObject before
            // being handed out.
            return this.plugin.getPelvoviaDocument(fullName, context).getApiObject(context);
        }
        catch (XWikiException e) {
            mLogger.error("Failed to get PelvoviaDocument for [" + fullName + "].", e);
            return null;
        }
    }

    public DocumentApi getPelvoviaDocument(String fullName, String language)
    {
        try {
            return this.plugin.getPelvoviaDocument(fullName, language, context).getApiObject(context);
        }
        catch (XWikiException e) {
            mLogger.error("Failed to get PelvoviaDocument for [" + fullName + "] in language [" + language + "].", e);
            return null;
        }
    }

    public String getNextFreeConnectorId(String pageType)
    {
        try {
            // A failure to find a free id is reported to the script as null, and the page type
            // appears in the log.
            return plugin.getNextFreeConnectorId(pageType, context);
        }
        catch (XWikiException e) {
            mLogger.error("getNextFreeConnectorId for pageType [" + pageType + "].", e);
            return null;
        }
    }

    public boolean isValidConnectorId(String id) throws XWikiException
    {
        // Declares XWikiException, so scripts calling this must be ready for the exception rather
        // than a false result.
        return plugin.isValidConnectorId(id, context);
    }

    public Set<String> getAvailableStatus(String pageTypeFullName, Boolean includeSystemStati)
    {
        return plugin.getAvailableStatus(pageTypeFullName, includeSystemStati, context);
    }

    public void startPublicationCheck()
    {
        // The public check and the internal check use two separate instances obtained from the
        // plugin; each is started with the current context.
        plugin.getCheckPublicationsInstance().start(context);
    }

    public void startInternPublicationCheck()
    {
        plugin.getInternCheckPublicationsInstance().start(context);
    }

    /**
     * Returns true as soon as checkOneDoc returns, using the current time as the reference date;
     * false is returned only when the document cannot be loaded, and unchecked exceptions are not
     * caught.
     */
    public Boolean checkOneDoc(String fullName)
    {
        try {
            IDocument doc = plugin.getPelvoviaDocument(fullName, context);
            plugin.getCheckPublicationsInstance().checkOneDoc(new Date(), doc, context);
            return true;
        }
        catch (XWikiException e) {
            mLogger.error("Failed to load PelvoviaDocument for [" + fullName + "] for checking publication.", e);
            return false;
        }
    }

    public String getDifferences(String documentName)
    {
        return plugin.getDifferences(documentName, context);
    }

    public String getDocByDocId(String id)
    {
        try {
            return plugin.getDocByDocId(id, context);
        }
        catch (XWikiException e) {
            mLogger.error("Failed to get doc fullname for docId [" + id + "].", e);
            return null;
        }
    }

    public DocumentApi getPelvoviaDocByDocId(String id)
    {
        // Any XWikiException thrown while loading the document is already caught inside
        // getPelvoviaDocument, so the catch below only sees failures of the docId lookup.
        try {
            // A null full name from the lookup is passed on unchanged to getPelvoviaDocument.
            return getPelvoviaDocument(plugin.getDocByDocId(id, context));
        }
        catch (XWikiException e) {
            mLogger.error("Failed to get PelvoviaDocument for docId [" + id + "].", e);
            return null;
        }
    }

    public boolean isReservedSystemStatus(String statusFullName)
    {
        return plugin.isReservedSystemStatus(statusFullName, context);
    }

    public boolean userMayForwardInStatus(String statusFullName)
    {
        return plugin.userMayForwardInStatus(statusFullName, context);
    }

    public List<String> getAuthors(boolean activeOnly)
    {
        List<String> authors = plugin.getAuthors(activeOnly, context);
        // A null list from the plugin becomes an empty list, so scripts can iterate the result
        // without a null check.
        return (authors == null) ? new ArrayList<String>() : authors;
    }

    public boolean isAuthor(String xwikiUserName)
    {
        return plugin.isAuthor(xwikiUserName, context);
    }

    public boolean isPelvoviaAdmin(String xwikiUserName)
    {
        return plugin.isPelvoviaAdmin(xwikiUserName, context);
    }

    public String escapeLuceneQuery(String query)
    {
        // The raw, unescaped query is written at trace level before the plugin escapes it.
        mLogger.trace("escapeLuceneQuery: " + query);
        return plugin.escapeLuceneQuery(query);
    }

    public String formatLuceneDate(String date)
    {
        return plugin.formatLuceneDate(date);
    }

    /**
     * get the folder right for the given group
     *
     * @deprecated
     */
    @Deprecated
    public String getFolderRight(String group)
    {
        // A new RightsUtil is created on each call; nothing is kept between calls.
        return new RightsUtil().getFolderRight(group, context);
    }

    /**
     * Set the folder rights.
     *
     * @deprecated
     */
    @Deprecated
    public void setFolderRights()
    {
        new RightsUtil().setFolderRights(context);
    }

    /**
     * do basic http authentication
     * @return the basicAutheticated user
     * @throws XWikiException
     */
    public XWikiUser basicAuth() throws XWikiException
    {
        // XWikiException from the authentication is not caught and reaches the calling script.
        return plugin.basicAuth(context);
    }

    /**
     * return the search results
     * @return the search results
     */
    public PelvoviaSearchResults getSearchResults(String query, String languages)
    {
        return plugin.getSearchResults(query, languages, context);
    }
    
    public RightsServiceApi getRightsServiceApi()
    {
        // A fresh RightsServiceApi bound to the current context is built each time instead of
        // being cached.
        return new RightsServiceApi(context);
    }

    /**
     * @return get the installed spell-checker languages list
     */
    public String getSpellcheckerLanguages()
    {
        return plugin.getSpellcheckerLanguages(context);
    }

    public String extractListItemStyle(String style)
    {
        return plugin.extractListItemStyle(style);
    }

    public String setIncludesToLatestRevisions(String freezedContent)
    {
        // The InfoObject instance is obtained for the current context on every call and does the
        // whole rewrite of the given content.
        return InfoObject.getInstance(context).setIncludesToLatestRevisions(freezedContent);
    }

    /**
     * create a new document.
     * 
     * @param templateFN full name of the template document.
     * @param newDocFN full name of the new document.
     * @param addMenuItem boolean to indicate if a menu item should be added
     * @return true if the document was created successful
     */
    @Deprecated
    public boolean createManDoc(String templateFN, String newDocFN, boolean addMenuItem)
    {
        // Forwards with a null parent document name to the four-argument variant.
        return createManDoc(templateFN, newDocFN, null, addMenuItem);
    }

    /**
     * create a new document.
     * 
     * @param templateFN full name of the template document.
     * @param newDocFN full name of the new document.
     * @param parentDocFN fullname of the parent doc
     * @param addMenuItem boolean to indicate if a menu item should be added
     * @return true if the document was created successful
     */
    public boolean createManDoc(String templateFN, String newDocFN, String parentDocFN, boolean addMenuItem)
    {
        try {
        	// The command receives all four inputs through setters before create(context) is
        	// called, and its boolean result is returned unchanged.
        	CreateNewDocumentCommand createDocCmd = new CreateNewDocumentCommand();
        	createDocCmd.setAddMenuItem(addMenuItem);
        	createDocCmd.setNewDocFN(newDocFN);
        	createDocCmd.setParentDoc(parentDocFN);
        	createDocCmd.setTemplateFN(templateFN);
        	
        	return createDocCmd.create(context);
        }
        catch (XWikiException exept) {
            // Only the template and new document names are logged; the parent name and menu flag
            // are not part of the message.
            mLogger.error("failed to create new ManDoc: template [" + templateFN + "], fullname [" + newDocFN + "].", exept);
            return false;
        }
    }

    /**
     * Get the feed title.
     * 
     * @return the feed title
     * @throws XWikiException if the feed title cannot be retrieved
     */
    public String getFeedTitle() throws XWikiException
    {
        // XWikiException is declared and passed on rather than logged here.
        return plugin.getFeedTitle(context);
    }

    public String restructureSave(String fullName, String structureJSON)
    {
        // The plugin's result, whatever it is, is returned as a string without any handling in
        // this class.
        return plugin.restructureSave(fullName, structureJSON, context);
    }

    public void setResponseToAttachmentContent(Attachment theAttachment)
    {
    	try
		{
			// Unwraps the scripting attachment to the underlying attachment object the plugin
			// needs; on failure the error is only logged and the method returns normally, so the
			// script cannot tell whether the response was set.
			plugin.setResponseToAttachmentContent(theAttachment.getAttachment(), context);
		}
		catch (XWikiException exp)
		{
			mLogger.error("setResponseToAttachmentContent: Failed to set response content to attachment content", exp);
		}
    }
    
    public String removeHeadingsFromTinyMCEValidElements(String validElements)
    {
    	return plugin.removeHeadingsFromTinyMCEValidElements(validElements);
    }

    /**
     * Unwraps the document, wraps it as a pelvovia document, asks the command for the format set
     * and wraps that in the scripting API. The other format-set and output-template getters follow
     * the same chain, and each returns null on XWikiException.
     */
    public FormatSetApi getHTMLinputFormatSet(Document doc)
	{
		try
		{
			// The XWikiException caught below may also come from the helper's fallback load by
			// full name, not only from the command.
			return new FormatSetApi(new GetFormatSetCommand().getHTMLinputFormatSet(new ch.pelvovia.doc.Document(getXWikiDocFromDocApi(doc)), context), context);
		}
		catch (XWikiException exp)
		{
			mLogger.error("Failed to get the PageType Document for retrieving the FormatSet.", exp);
		}
		return null;
	}
    
    public FormatSetApi getHTMLoutputFormatSet(Document doc)
	{
		try
		{
			return new FormatSetApi(new GetFormatSetCommand().getHTMLoutputFormatSet(new ch.pelvovia.doc.Document(getXWikiDocFromDocApi(doc)), context), context);
		}
		catch (XWikiException exp)
		{
			mLogger.error("Failed to get the PageType Document for retrieving the FormatSet.", exp);
		}
		return null;
	}
    
    public FormatSetApi getPDFoutputFormatSet(Document doc)
	{
		try
		{
			return new FormatSetApi(new GetFormatSetCommand().getPDFoutputFormatSet(new ch.pelvovia.doc.Document(getXWikiDocFromDocApi(doc)), context), context);
		}
		catch (XWikiException exp)
		{
			mLogger.error("Failed to get the PageType Document for retrieving the FormatSet.", exp);
		}
		return null;
	}	

    public FormatSetApi getRTFoutputFormatSet(Document doc)
	{
		try
		{
			return new FormatSetApi(new GetFormatSetCommand().getRTFoutputFormatSet(new ch.pelvovia.doc.Document(getXWikiDocFromDocApi(doc)), context), context);
		}
		catch (XWikiException exp)
		{
			mLogger.error("Failed to get the PageType Document for retrieving the FormatSet.", exp);
		}
		return null;
	}    
    
    public OutputTemplateApi getHTMLinputOutputTemplate(Document doc)
	{
		try
		{
			// Same chain as the format-set getters, but the result is wrapped as an
			// OutputTemplateApi.
			return new OutputTemplateApi(new GetOutputTemplateCommand().getHTMLinputOutputTemplate(new ch.pelvovia.doc.Document(getXWikiDocFromDocApi(doc)), context), context);
		}
		catch (XWikiException exp)
		{
			mLogger.error("Failed to get the PageType Document for retrieving the OutputTemplate.", exp);
		}
		return null;
	}
    
    public OutputTemplateApi getHTMLoutputOutputTemplate(Document doc)
	{
		try
		{
			return new OutputTemplateApi(new GetOutputTemplateCommand().getHTMLoutputOutputTemplate(new ch.pelvovia.doc.Document(getXWikiDocFromDocApi(doc)), context), context);
		}
		catch (XWikiException exp)
		{
			mLogger.error("Failed to get the PageType Document for retrieving the OutputTemplate.", exp);
		}
		return null;
	}
    
    public OutputTemplateApi getPDFoutputOutputTemplate(Document doc)
	{
		try
		{
			return new OutputTemplateApi(new GetOutputTemplateCommand().getPDFoutputOutputTemplate(new ch.pelvovia.doc.Document(getXWikiDocFromDocApi(doc)), context), context);
		}
		catch (XWikiException exp)
		{
			mLogger.error("Failed to get the PageType Document for retrieving the OutputTemplate.", exp);
		}
		return null;
	}	

    public OutputTemplateApi getRTFoutputOutputTemplate(Document doc)
	{
		try
		{
			return new OutputTemplateApi(new GetOutputTemplateCommand().getRTFoutputOutputTemplate(new ch.pelvovia.doc.Document(getXWikiDocFromDocApi(doc)), context), context);
		}
		catch (XWikiException exp)
		{
			mLogger.error("Failed to get the PageType Document for retrieving the OutputTemplate.", exp);
		}
		return null;
	}    
    
    private XWikiDocument getXWikiDocFromDocApi(Document doc) throws XWikiException
	{
		// When the scripting wrapper yields no underlying document, it is loaded again from the
		// wiki by full name after a warning is logged.
		XWikiDocument document = doc.getDocument();
		if (document == null)
		{
			mLogger.warn("cannot get xwiki document from doc " + doc + " trying to get it directly by fullname.");
			// An XWikiException from this load is not caught here; each calling getter catches it,
			// logs it and returns null.
			document = context.getWiki().getDocument(doc.getFullName(), context);
		}
		return document;
	}

    public List<Object> getAllDocTypeCategories()
    {
        // A new command is created for each call, and its list is returned directly to the script.
        return new DocCategoriesCommand().getAllCategories(context);
    }
    
    /**
     * @return true if rights are successful reset and 
     * false if failed or user is not administrator 
     */
    public boolean resetProgrammingRights()
    {
    	// Only callers with admin rights reach the command; its boolean result is returned as it
    	// is.
    	if (hasAdminRights())
    	{
    		return new ResetProgrammingRights().resetRigths(context);
    	}
    	else
    	{
    		// The refused attempt is logged at warn level with the current user, and false is
    		// returned, which is the same result as a failed reset.
    		mLogger.warn("user [" + context.getUser() + "] tried to reset programming rights,"
  				+ " but has no admin rights.");
    		return false;
    	}
    }
}
