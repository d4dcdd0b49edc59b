// Stand-in for XWiki 2.x: the stored value of a date field.
package com.xpn.xwiki.objects;

/**
 * The stored value of a date field.
 */
public class DateProperty extends BaseProperty
{
    private static final long serialVersionUID = 1L;

    private java.util.Date value;

    public DateProperty()
    {
    }

    public DateProperty(long id, String name, java.util.Date value)
    {
        super(id, name);
        this.value = value;
    }

    public java.util.Date getValue()
    {
        return value;
    }

    public void setValue(java.util.Date value)
    {
        this.value = value;
    }
}
