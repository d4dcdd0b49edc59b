// Stand-in for XWiki 2.x: which revisions of a document a look-up gives.
package com.xpn.xwiki.criteria.impl;

/**
 * Criteria for revision look-ups: author, period, range and whether minor versions count.
 */
public class RevisionCriteria
{
    private final String author;

    private final boolean includeMinorVersions;

    public RevisionCriteria(String author, Object period, Object range,
        boolean includeMinorVersions)
    {
        this.author = author;
        this.includeMinorVersions = includeMinorVersions;
    }

    public String getAuthor()
    {
        return author;
    }

    public boolean getIncludeMinorVersions()
    {
        return includeMinorVersions;
    }
}
