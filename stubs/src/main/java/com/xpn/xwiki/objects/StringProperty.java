// Stand-in for XWiki 2.x: the stored value of a string field.
package com.xpn.xwiki.objects;

/**
 * The stored value of a string field.
 */
public class StringProperty extends BaseProperty
{
    private static final long serialVersionUID = 1L;

    private String value;

    public StringProperty()
    {
    }

    public StringProperty(long id, String name, String value)
    {
        super(id, name);
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }
}
