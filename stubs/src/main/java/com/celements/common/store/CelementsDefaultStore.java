// Stand-in for Celements: the default store facade, handing each call on to the wiki.
package com.celements.common.store;

import java.util.List;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.criteria.impl.RevisionCriteria;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.render.XWikiRenderingEngine;

/**
 * The store facade of the context's wiki.
 */
public class CelementsDefaultStore implements ICelementsStoreInterface
{
    private final XWikiContext context;

    private CelementsDefaultStore(XWikiContext context)
    {
        this.context = context;
    }

    /**
     * @return the store facade of the context's wiki
     */
    public static ICelementsStoreInterface getCelementsStore(XWikiContext context)
    {
        return new CelementsDefaultStore(context);
    }

    @Override
    public boolean checkAccess(String action, XWikiDocument doc, XWikiContext context)
        throws XWikiException
    {
        return context.getWiki().getRightService().hasAccessLevel(action, context.getUser(),
            doc.getFullName(), context);
    }

    @Override
    public boolean exists(String fullName, XWikiContext context)
    {
        return context.getWiki().exists(fullName, context);
    }

    @Override
    public XWikiDocument getDocument(XWikiDocument doc, String revision, XWikiContext context)
        throws XWikiException
    {
        return context.getWiki().getDocument(doc, revision, context);
    }

    @Override
    public XWikiDocument getDocument(String fullName, XWikiContext context)
        throws XWikiException
    {
        return context.getWiki().getDocument(fullName, context);
    }

    @Override
    public XWikiRenderingEngine getRenderingEngine()
    {
        return context.getWiki().getRenderingEngine();
    }

    @Override
    public List<String> getRevisions(XWikiDocument doc, RevisionCriteria criteria,
        XWikiContext context) throws XWikiException
    {
        return doc.getRevisions(criteria, context);
    }

    @Override
    public XWikiDocument getTranslatedDocument(XWikiDocument doc, XWikiContext context)
        throws XWikiException
    {
        return doc.getTranslatedDocument(context);
    }

    @Override
    public void saveDocument(XWikiDocument doc, XWikiContext context) throws XWikiException
    {
        context.getWiki().saveDocument(doc, context);
    }

    @Override
    public <T> List<T> search(String hql, int nb, int start, List<?> parameterValues,
        XWikiContext context) throws XWikiException
    {
        return context.getWiki().getHibernateStore().search(hql, nb, start, parameterValues,
            context);
    }

    @Override
    public List<XWikiDocument> searchDocuments(String wheresql, int nb, int start,
        List<?> parameterValues, XWikiContext context) throws XWikiException
    {
        return context.getWiki().getHibernateStore().searchDocuments(wheresql, nb, start,
            parameterValues, context);
    }
}
