/*
 * Expands include calls into the rendered content of other wiki documents. Each result is wrapped
 * in a marked HTML element: a table for names in the InfoObjects space and a span for other names,
 * each with a freshly generated id and a title attribute. The remove methods strip those wrappers
 * again, so content goes back to plain include calls. setIncludesToActiveRevisions pins calls
 * without a revision to each target's current major version and saves the document, while edit
 * mode drops revisions so that targets render in their latest state. getInstance keeps one
 * instance per context, but the id counter is static and shared by all instances.
 */
package ch.pelvovia.infoobject;

import ch.pelvovia.plugin.PelvoviaPlugin;

import com.celements.common.store.CelementsDefaultStore;
import com.celements.common.store.ICelementsStoreInterface;
import com.celements.web.plugin.PageType;
import com.celements.web.utils.IWebUtils;
import com.celements.web.utils.WebUtils;
import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.criteria.impl.RevisionCriteria;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InfoObject implements IInfoObject {

    private static Log mLogger = LogFactory.getFactory().getInstance(
            InfoObject.class);

    /**
     * Created on first use by getWebUtils; injectWebUtils can set it beforehand.
     */
    private IWebUtils celWebUtils;

    private InfoObject() {
        // private to only allow singleton use
    }

    /**
     * Caches one instance in the context map under a fixed key, so calls with the same context
     * return the same object. A missing entry, or an entry of another type, is replaced by a new
     * instance.
     */
    public static IInfoObject getInstance(XWikiContext context) {
        Object obj = context.get("ruagInfoObject");
        if(obj == null || !(obj instanceof IInfoObject)) {
            context.put("ruagInfoObject", new InfoObject());
        }
        return (IInfoObject)context.get("ruagInfoObject");
    }

    @Override
    public String includeDocContainingInfoObjects(String fullname, String revision, 
                                      XWikiContext context) throws XWikiException {
        return includeDocContainingInfoObjects(fullname, context.getLanguage(), revision, context);
    }
    
    @Override
    public String includeDocContainingInfoObjects(String fullname, String language, String revision, 
                                                  XWikiContext context) throws XWikiException {
        // includeDoc has already rendered the document. Only calls still left in its text that
        // carry a revision are expanded here, because getIncludesMap is asked for the fixed form.
        String fileContent = includeDoc(fullname, language, revision, context);
        Map<String, String> includes = getIncludesMap(fileContent, true);
        mLogger.debug("includeDocContainingInfoObjects keys: " + includes.keySet().size());
        for (String include : includes.keySet()) {
            // For a call ending in include("InfoObjects.A", "3"), the first pattern yields
            // InfoObjects.A and the second yields 3, the digits inside the second quoted argument.
            String includeFullname = includes.get(include).replaceAll(
                    "[^'\"]*['\"]{1}([a-zA-Z_]*\\.[a-zA-Z_]*)['\"]{1}.*", "$1");
            String includeRevision = includes.get(include).replaceAll(
                    "[^'\"]*['\"]{1}[^'\"]*['\"]{1}[^'\"]*['\"]{1}(\\d*)['\"]{1}.*", "$1");
            // The map value becomes the wrapped HTML. String.replace swaps every occurrence of the
            // call text, so identical calls share one rendering and one generated id.
            includes.put(include, include(includeFullname, includeRevision, context));
            fileContent = fileContent.replace(include, includes.get(include));
        }
        mLogger.info("includeDocContainingInfoObjects: returning for [" + fullname + ", "
                + revision + "] :" + fileContent);
        return fileContent;
    }

    @Override
    public String getRenderedTitle(XWikiDocument infoObjectDoc, XWikiContext context) {
        // Two page types take their title from the message tool, keyed by a prefix plus the
        // document name. All other documents use the title of their translation for the context
        // language.
        String pageType = PageType.getInstance().getPageType(infoObjectDoc, context);
        if ("SystemVariable".equals(pageType)) {
            return context.getMessageTool().get("man_sysvar_" + infoObjectDoc.getName());
        } else if ("SystemDocInfotype".equals(pageType)) {
            return context.getMessageTool().get("man_sysio_" + infoObjectDoc.getName());
        } else {
            if (!infoObjectDoc.getDefaultLanguage().equals(context.getLanguage())) {
                try {
                    infoObjectDoc = infoObjectDoc.getTranslatedDocument(context);
                } catch (XWikiException e) {
                    mLogger.error("getRenderedTitle: Failed to get TranslatedDocument for ["
                            + infoObjectDoc.getFullName() + "," + context.getLanguage() + "].", e);
                }
            }
            return infoObjectDoc.getTitle();
        }
    }

    @Override
    public String include(String fullname, String revision, 
                          XWikiContext context) throws XWikiException {
        String infoObjData = "";
        // Only an existing document that the plugin reports as not deleted is rendered. Otherwise
        // logged-in users get a missing message, and guests get empty text, which is still wrapped
        // below.
        if(isNotDeleted(fullname, context)) {
            infoObjData = includeDoc(fullname, revision, context);
        }
        else if(!"XWiki.XWikiGuest".equals(context.getUser())) {
            List<String> param = new ArrayList<String>();
            param.add(fullname);
            String missing_key = "ruag_variable_missing";
            // The message key depends on the space: InfoObjects names use the info object key, and
            // all other names use the variable key.
            if(fullname.startsWith("InfoObjects.")) {
                missing_key = "ruag_infoobj_missing";
            }
            infoObjData = getWebUtils().getAdminMessageTool(context).get(missing_key, param);
        }
        String result = infoObjData;
        // Including the document currently being shown returns the bare content with no wrapper.
        if (!fullname.equals(context.getDoc().getFullName())) {
            XWikiDocument infoObjectMainDoc = getCelStore(context).getDocument(fullname, context);
            String title = getRenderedTitle(infoObjectMainDoc, context);
            // An empty title falls back to the full name.
            if (title.length() == 0) {
                title = fullname;
            }
            // The title and id are escaped because they go inside double-quoted attributes.
            String titleAttr = escapeHtml(title);
            // InfoObjects names become a full-width, fixed-layout table with a single cell; all
            // other names become an inline span.
            if (fullname.startsWith("InfoObjects.")) {
                // getId yields a new id on every call, such as IO4:InfoObjects.A. The remove
                // methods recognise this id form and the class list when they unwrap the element.
                result = "<table id=\"" + escapeHtml(getId(fullname)) + "\" "
                        + "title=\"" + titleAttr + "\" "
                        + "class=\"manualizerobject infoobject\" "
                        + "style=\"position:relative;width:100%;table-layout:fixed;\">"
                        + "<tbody><tr><td>" + infoObjData + "</td></tr></tbody>"
                        + "</table>";
            } else {
                // In edit mode a variable is shown in parentheses, using its escaped title when it
                // has no content. For example, an empty variable titled Speed becomes (Speed).
                if ("edit".equals(context.getAction())) {
                    if ("".equals(infoObjData)) {
                        infoObjData = titleAttr;
                    }
                    mLogger.info("adding brackets to variable because in edit mode: "
                                 + context.getAction() + ", "
                                 + System.identityHashCode(context));
                    infoObjData =  "(" + infoObjData + ")";
                }
                result = "<span id=\"" + escapeHtml(getId(fullname)) + "\" "
                         + "title=\"" + titleAttr + "\" "
                         + "class=\"manualizerobject variable\" "
                         + "style=\"position:relative;\">"
                         + infoObjData + "</span>";
            }
        }
        return result;
    }

    /**
     * The ampersand is replaced first; replacing it later would turn the entities just written,
     * such as &lt;, into &amp;lt;. Example: a<"b" becomes a&lt;&quot;b&quot;. Null passes through
     * as null.
     */
    private String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    boolean isNotDeleted(String fullname, XWikiContext context) {
        // Starts from deleted, so a document missing from the store, or one whose lookup throws,
        // counts as deleted and the method returns false.
        boolean isDeleted = true;
        if(getCelStore(context).exists(fullname, context)) {
            try {
                isDeleted = getPelvoviaPlugin(context).getPelvoviaDocument(
                        fullname, context).isDeleted(context);
            } catch (XWikiException e) {
                mLogger.error(e);
            }
        }
        return !isDeleted;
    }
    
    private PelvoviaPlugin getPelvoviaPlugin(XWikiContext context) {
        // Looks the plugin up by its registered name and casts it.
        return (PelvoviaPlugin)context.getWiki().getPlugin("pelvovia", context);
    }
    
    String includeDoc(String fullname, String revision, 
                      XWikiContext context) throws XWikiException {
        return includeDoc(fullname, context.getLanguage(), revision, context);
    }

    String includeDoc(String fullname, String language, String revision, 
                      XWikiContext context) throws XWikiException {
        String infoObjData = "";
        mLogger.info("includeDoc fullname: " + fullname + " ; revision: " + revision);
        // A null name yields empty text before any store access.
        if(fullname == null) {
            return "";
        }
        XWikiDocument doc = getCelStore(context).getDocument(fullname, context);
        mLogger.info("includeDoc doc: " + doc + " ; content: " + doc.getContent());
        XWikiDocument tdoc = doc.getTranslatedDocument(language, context);
        mLogger.info("includeDoc tdoc: " + tdoc + " ; content: " + tdoc.getContent());
        // Turns a major revision such as 3 into its newest minor revision, such as 3.10. An empty
        // revision stays empty and later means the current content.
        String releasedRevision = getReleasedRevisionForMajor(tdoc, revision, context);
        // Logged-in users get the content whether or not the document is deleted. Guests get the
        // deleted message when it is deleted and the content otherwise.
        if(!"XWiki.XWikiGuest".equals(context.getUser())) {
            infoObjData = getInfoObjContent(tdoc, releasedRevision, context);
        }
        else if(!isNotDeleted(fullname, context)) {
            List<String> param = new ArrayList<String>();
            param.add(tdoc.getFullName());
            infoObjData = getWebUtils().getAdminMessageTool(context).get(
                    "ruag_infoobj_isdeleted", param);
        }
        else {
            infoObjData = getInfoObjContent(tdoc, releasedRevision, context);
        }
        // Restore content from splitted spans. This must happen even when content is from a revision.
        infoObjData = removeIOSpanTags(infoObjData);
        if("edit".equals(context.getAction())) {
            // in edit mode nested includes are rendered in their latest revision
            infoObjData = setIncludesToLatestRevisions(infoObjData);
        }
        mLogger.info("includeDoc infoObjData for [" + fullname + "," + language + "," + revision
                + "] before RenderingEngine: " + infoObjData);
        // Renders with the context's current document passed as the document, not the included
        // one.
        infoObjData = getCelStore(context).getRenderingEngine().renderText(infoObjData,
                context.getDoc(), context);
        // Only InfoObjects names get a second rendering pass; other names are rendered once.
        if(fullname.startsWith("InfoObjects.") && infoObjData.indexOf("xwiki.ruag.include(") >= 0) {
            // second pass to render includes left by the first pass
            infoObjData = getCelStore(context).getRenderingEngine().renderText(infoObjData,
                    context.getDoc(), context);
        }
        mLogger.trace("includeDoc rendered: '" + infoObjData + "'");
        return infoObjData;
    }

    /**
     * Loops because [^<]* only matches an innermost span; each pass unwraps one level of nesting.
     * Example: <span class="manualizerobject variable">a</span>&nbsp; becomes "a".
     */
    String removeIOSpanTags(String infoObjData) {
        // Group 2 is the text of a span that has no inner tags, optionally marked mceNonEditable.
        // Any &nbsp; entities right after the span are dropped with it.
        String matchingRegex = "<span [^>]*class=\"(mceNonEditable )?manualizerobject variable\"[^>]*>"
                + "([^<]*)</span>(&nbsp;)*";
        mLogger.trace("removeIOSpanTags davor: matching?: " + hasMatches(infoObjData, matchingRegex)
                + "\n" + infoObjData);
        while (hasMatches(infoObjData, matchingRegex)) {
            infoObjData = infoObjData.replaceAll(matchingRegex, "$2");
            // Spans whose class adds further names after the variable marker and that carry a
            // style keep those extra classes and the style but lose every other attribute. For
            // example, a span with id IO2:V.X, class manualizerobject variable bold and style
            // color:red becomes a span with class bold and that style.
            infoObjData = infoObjData.replaceAll(
                    "<span [^>]*class=\"manualizerobject variable ([^>\"]*)?\" "
                    + "style=\"([^>\"]*)?\"[^>]*>([^<]*)</span>(&nbsp;)*", "<span class=\"$1\" style=\"$2\">$3</span>");
        }
        mLogger.trace("removeIOSpanTags danach: \n" + infoObjData);
        return removeIOSplitSpanTags(infoObjData);
    }

    private boolean hasMatches(String infoObjData, String matchingRegex) {
        // String.matches must cover the whole string, so lazy runs of any character, newlines
        // included, are added on both sides to test for a match anywhere.
        return infoObjData.matches("[\\s\\S]*?" + matchingRegex + "[\\s\\S]*?");
    }

    String removeIOSplitSpanTags(String infoObjData) {
        // Unwraps spans whose id has the form IO7:Space.Name, as getId builds them, keeping only
        // the inner text. Each loop pass peels one nesting level, innermost first.
        String matchingRegex = "<span [^>]*id=\"IO\\d*:\\w*\\.\\w*\"[^>]*>([^<]*)</span>";
        while (hasMatches(infoObjData, matchingRegex)) {
            infoObjData = infoObjData.replaceAll(matchingRegex, "$1");
        }
        return infoObjData;
    }

    @Override
    public void setIncludesToActiveRevisions(XWikiDocument doc, XWikiContext context) throws XWikiException {
        // Only calls without a revision are rewritten, and their targets are resolved in the
        // document's own language.
        String contentRevisionsCleaned = getContentRevisionsCleaned(doc.getContent(),
                doc.getLanguage(), context);
        mLogger.debug("setIncludesToActiveRevisions: freezing infoobject revesions for ["
                + doc.getFullName() + "]");
        mLogger.trace(" new content: " + contentRevisionsCleaned);
        doc.setContent(contentRevisionsCleaned);
        // Saves at once; the passed doc object already holds the pinned content.
        context.getWiki().saveDocument(doc, "freezing includedObjects", true, context);
    }

    String getContentRevisionsCleaned(String content, String docLang, XWikiContext context)
            throws XWikiException {
        // With false, the regex matches only calls that have no revision argument, so calls that
        // are already pinned are left untouched.
        Map<String, String> includes = getIncludesMap(content, false);
        for (String include : includes.keySet()) {
            includes.put(include, getRevisionedInclude(includes.get(include), docLang, context));
        }
        return replaceAllIncludes(content, includes);
    }

    @Override
    public Set<String> getIncludedElementsForDoc(String fullname, String includeSpace,
                                                 XWikiContext context) {
        String content = "";
        try {
            XWikiDocument doc = context.getWiki().getDocument(fullname, context);
            content = doc.getContent();
            // The default content and every non-blank translation are concatenated, so includes in
            // any language are found. If loading fails, whatever text was gathered so far,
            // possibly none, is searched.
            for (String translation : doc.getTranslationList(context)) {
                String tcontent = doc.getTranslatedContent(translation, context);
                if (tcontent != null && tcontent.trim().length() > 0){
                    content += tcontent;
                }
            }
        } catch(XWikiException e) {
            mLogger.error("getIncludedElementsForDoc failed to get Document " + fullname, e);
        }
        
        Set<String> includedElements = new HashSet<String>();
        // Both call forms are collected, with and without a revision.
        Map<String, String> elements = getIncludesMap(content, true);
        elements.putAll(getIncludesMap(content, false));
        for(String element : elements.keySet()) {
            // Keeps the first quoted argument, for example InfoObjects.A from
            // include('InfoObjects.A', '2').
            String includeFullName = element.replaceAll(".*\\(['|\"]([^\"^']*)['|\"].*", "$1");
            // A null or blank space accepts every name. Otherwise the name must start with the
            // trimmed space plus a dot, so the space Info does not accept InfoObjects.A.
            if ((includeSpace == null) || (includeSpace.trim().length() == 0)
                 || (includeFullName.startsWith(includeSpace.trim() + "."))) {
                includedElements.add(includeFullName);
            }
        }
        return includedElements;
    }

    Map<String, String> getIncludesMap(String content, boolean includeFixed) {
        // Each whole match is stored as both key and value; callers overwrite the value with
        // replacement text. Identical calls collapse to one key, and HashMap order leaves the
        // replacement order unspecified.
        String regex = getIncludesRegex(includeFixed);
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(content);
        Map<String, String> includes = new HashMap<String, String>();
        while (m.find()) {
            String str = m.group();
            includes.put(str, str);
        }
        return includes;
    }

    String getIncludesRegex(boolean includeFixed) {
        // Matches $, an optional !, an optional {, then the call name and a first argument quoted
        // with either quote character.
        String regex = "\\$[!]?[{]?xwiki\\.ruag\\.include\\([ ]*['\"]{1}([^'\"])*['\"]{1}[ ]*";
        if (includeFixed) {
            // Fixed calls must carry a second quoted argument made only of digits. So with true,
            // include('A.B', '4') matches and include('A.B') does not; with false, the reverse
            // holds.
            regex += ",[ ]*['\"]{1}\\d+['\"]{1}[ ]*";
        }
        regex += "\\)[}]?";
        return regex;
    }

    String replaceAllIncludes(String content, Map<String, String> includes) {
        for (String include : includes.keySet()) {
            // Every occurrence of each call text is replaced.
            content = content.replace(include, includes.get(include));
        }
        return content;
    }

    String getRevisionedInclude(String includeString, String lang, XWikiContext context)
            throws XWikiException {
        String delim = "\"";
        // The delimiter is the single quote if one occurs anywhere in the call, and otherwise the
        // double quote.
        if (includeString.contains("'")) {
            delim = "'";
        }
        String[] includeStringParts = includeString.split(delim);
        // Exactly two delimiters give three parts: the text before the name, the name and the
        // rest. Any other count returns the call unchanged.
        if (includeStringParts.length == 3) {
            String docName = includeStringParts[1];
            XWikiDocument infoObjDoc = getCelStore(context).getDocument(docName, context);
            // An empty language keeps the default document.
            if (!"".equals(lang)) {
                infoObjDoc = infoObjDoc.getTranslatedDocument(lang, context);
            }
            // Example: include("InfoObjects.A") with major version 5 becomes
            // include("InfoObjects.A", "5").
            String revision = ", " + delim
                    + getWebUtils().getMajorVersion(infoObjDoc) + delim;
            includeString = includeStringParts[0] + delim + docName + delim + revision
                    + includeStringParts[2];
        }
        return includeString;
    }
    
    private IWebUtils getWebUtils() {
        if(celWebUtils == null) {
            celWebUtils = WebUtils.getInstance();
        }
        return celWebUtils;
    }

    /**
     * For testing only!
     */
    void injectWebUtils(IWebUtils webUtils) {
        this.celWebUtils = webUtils;
    }

    /**
     * Returns the content of the given revision (or the current content if no revision is
     * given) with the infoobject table wrappers removed.
     */
    String getInfoObjContent(XWikiDocument tdoc, String revision, XWikiContext context) {
        String content = tdoc.getContent();
        // A null or blank revision keeps the current content.
        if ((revision != null) && !"".equals(revision.trim())) {
            try {
                content = getCelStore(context).getDocument(tdoc, revision, context).getContent();
            } catch (XWikiException e) {
                mLogger.error("Exception while trying to access content of document '"
                              + tdoc.getFullName() + "' in revision '" + revision + "'", e);
                List<String> param = new ArrayList<String>();
                param.add(tdoc.getFullName());
                content = getWebUtils().getAdminMessageTool(context).get("ruag_infoobj_missing",
                        param);
            }
        }
        content = removeIOTableTags(content);
        return content;
    }

    @Override
    public String removeIOTableTags(String content) {
        // The first pass reduces a wrapper table to just its include call. This applies when the
        // table's class list has manualizerobject followed by infoobject and its cell begins with
        // an include call. The second pass removes the id and title attributes from any tables
        // that remain, matching the order in which include writes them. Example: a wrapper table
        // whose cell holds only include('InfoObjects.A', '2') becomes that call text.
        String cleaned = content.replaceAll("<table [^>]*class=\"[^\"]*(mceNonEditable)?[^\"]*"
                        + "manualizerobject[^\"]*infoobject[^\"]*\"[^>]*>"
                        + "([\\s\\S]*?<tbody>[\\s\\S]*?<tr>[\\s\\S]*?<td>)?"
                        + "([\\s]*\\$xwiki.ruag.include\\([\\s\\S]*?)"
                        + "(</td>[\\s\\S]*?</tr>[\\s\\S]*?</tbody>[\\s\\S]*?)?"
                        + "</table>", "$3")
                      .replaceAll("(<table )id=\"IO\\d*:\\w*\\.\\w*\" title=\"[^\"]*\" ([^>]*>)",
                                  "$1$2");
        mLogger.trace("removeIOTableTags davor: \n" + content + "\n danach: \n" + cleaned);
        return cleaned;
    }

    /**
     * Get the latest minorRev for this majorRev.
     */
    String getReleasedRevisionForMajor(XWikiDocument doc, String revision,
                                              XWikiContext context) {
        String releasedRevision = revision;
        
        // Lists the document's stored revisions. On failure the list stays null and the given
        // revision is returned as it is.
        RevisionCriteria criteria = new RevisionCriteria(null, null, null, true);
        List<String> revisions = null;
        try {
            revisions = getCelStore(context).getRevisions(doc, criteria, context);
        } catch (XWikiException e) {
            mLogger.error(e);
        }
        if(revisions != null) {
            int highestMinorRev = -1;
            for(String rev : revisions) {
                // matches must cover the whole string, so for revision 3 it accepts 3.1 and 3.10
                // but not 13.1 or 3.1.2.
                if (rev.matches("^" + revision + "\\.(\\d+)")) {
                    // Minor numbers are compared as integers, so between 3.2 and 3.10 the result
                    // is 3.10.
                    int minorRev = Integer.parseInt(rev.split("\\.")[1]);
                    if(minorRev > highestMinorRev) {
                        highestMinorRev = minorRev;
                        releasedRevision = rev;
                    }
                }
            }
        }
        
        // When no revision matches, the input is returned unchanged.
        return releasedRevision;
    }
    
    public ICelementsStoreInterface getCelStore(XWikiContext context) {
        // Each call fetches the store for the given context; no store is kept in a field.
        return CelementsDefaultStore.getCelementsStore(context);
    }
    
    /**
     * Static, so ids keep counting across all instances and contexts until internal_ResetGid sets
     * the counter back to 0.
     */
    private static int gid = 0;
    
    static void internal_ResetGid() {
        InfoObject.gid = 0;
    }

    static synchronized String getId(String fullname) {
        // Synchronized on the class so that concurrent calls get distinct numbers. The first call
        // after a reset turns InfoObjects.A into IO1:InfoObjects.A.
        gid++;
        return "IO" + gid + ":" + fullname;
    }

    public List<String> getDocsIncludingElement(String element, String space,
                                                XWikiContext context) {
        String hql = usedInHQL(element, space);
        // An empty list is returned when the query fails.
        List<String> resultList = Collections.emptyList();
        try {
            resultList = context.getWiki().search(hql, context);
        } catch (XWikiException e) {
            mLogger.error("getDocsIncludingElement failed execute hql " + hql, e);
        }
        return resultList;
    }

    String usedInHQL(String element, String space) {
        // The underscore wildcards each stand for one quote character of either kind. The two
        // patterns find the element followed by a comma, meaning it has a revision, or followed by
        // the closing parenthesis. Example: element InfoObjects.A matches include('InfoObjects.A',
        // '3') and include("InfoObjects.A").
        String hql = "select distinct doc.fullName from XWikiDocument as doc "
                + "where (doc.content like '%$xwiki.ruag.include(_" + escapeHqlLiteral(element) + "_,%'"
                        + " or doc.content like '%$xwiki.ruag.include(_" + escapeHqlLiteral(element) + "_)%')";
        // A blank space leaves the search across all spaces. Results are distinct full names in
        // ascending order.
        if ((space != null) && !"".equals(space.trim())) {
            hql += " and doc.space = '" + escapeHqlLiteral(space) + "'";
        }
        hql += " order by doc.fullName asc";
        return hql;
    }

    // doubles single quotes so the value cannot leave the HQL string literal
    private String escapeHqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    @Override
    public String setIncludesToLatestRevisions(String content) {
        // Group 1 runs up to the first comma, so the revision argument is dropped:
        // include("InfoObjects.A", "3") becomes include("InfoObjects.A").
        return content.replaceAll("(\\$xwiki.ruag.include\\([^,)]*),[^)]*\\)", "$1\\)");
    }
   
}
