// Stand-in for Celements: the store facade over the wiki.
package com.celements.common.store;

import java.util.List;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.criteria.impl.RevisionCriteria;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.render.XWikiRenderingEngine;

/**
 * The wiki's documents, queries, rights and rendering behind one interface.
 */
public interface ICelementsStoreInterface
{
    boolean checkAccess(String action, XWikiDocument doc, XWikiContext context)
        throws XWikiException;

    boolean exists(String fullName, XWikiContext context);

    XWikiDocument getDocument(XWikiDocument doc, String revision, XWikiContext context)
        throws XWikiException;

    XWikiDocument getDocument(String fullName, XWikiContext context) throws XWikiException;

    XWikiRenderingEngine getRenderingEngine();

    List<String> getRevisions(XWikiDocument doc, RevisionCriteria criteria, XWikiContext context)
        throws XWikiException;

    XWikiDocument getTranslatedDocument(XWikiDocument doc, XWikiContext context)
        throws XWikiException;

    void saveDocument(XWikiDocument doc, XWikiContext context) throws XWikiException;

    <T> List<T> search(String hql, int nb, int start, List<?> parameterValues,
        XWikiContext context) throws XWikiException;

    List<XWikiDocument> searchDocuments(String wheresql, int nb, int start,
        List<?> parameterValues, XWikiContext context) throws XWikiException;
}
