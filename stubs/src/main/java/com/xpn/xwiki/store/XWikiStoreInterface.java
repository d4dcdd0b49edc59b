// Stand-in for XWiki 2.x: the store interface, as the project calls it.
package com.xpn.xwiki.store;

import java.util.List;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * The wiki's store.
 */
public interface XWikiStoreInterface
{
    /**
     * @return the full names of the documents the HQL where fragment selects
     */
    List<String> searchDocumentsNames(String wheresql, List<?> parameterValues, XWikiContext context)
        throws XWikiException;
}
