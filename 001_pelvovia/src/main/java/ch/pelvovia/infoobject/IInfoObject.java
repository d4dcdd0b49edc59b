/*
 * Contract for expanding include calls into rendered document content at given revisions. It also
 * covers pinning those calls to revisions or dropping their revisions, stripping the HTML wrappers
 * that expansion adds, and finding include links in both directions.
 */
package ch.pelvovia.infoobject;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;

import java.util.List;
import java.util.Set;

public interface IInfoObject {

    public String includeDocContainingInfoObjects(String fullname, String revision,
            XWikiContext context) throws XWikiException;

    public String include(String fullname, String revision, XWikiContext context)
            throws XWikiException;

    /**
     * Rewrites the document's content and saves it.
     */
    public void setIncludesToActiveRevisions(XWikiDocument doc, XWikiContext context)
             throws XWikiException;
    
    public Set<String> getIncludedElementsForDoc(String fullname, String includeSpace, XWikiContext context);

    public String removeIOTableTags(String content);

    public String getRenderedTitle(XWikiDocument infoObjectDoc, XWikiContext context);

    /**
     * Overload with an explicit language; the three-argument form passes the context language.
     */
    public String includeDocContainingInfoObjects(String fullname, String language,
            String revision, XWikiContext context) throws XWikiException;

    public List<String> getDocsIncludingElement(String element, String space, XWikiContext context);

    public String setIncludesToLatestRevisions(String content);
}
