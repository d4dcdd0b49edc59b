// Stand-in for XWiki 2.x: the definition of a list field whose options come from a query.
package com.xpn.xwiki.objects.classes;

/**
 * A list field definition whose options an HQL query gives.
 */
public class DBListClass extends StringClass
{
    private static final long serialVersionUID = 1L;

    private boolean multiSelect;

    private String sql;

    public DBListClass()
    {
        super("DBList");
    }

    public boolean isMultiSelect()
    {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect)
    {
        this.multiSelect = multiSelect;
    }

    public String getSql()
    {
        return sql;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }
}
