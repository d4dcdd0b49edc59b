// Stand-in for XWiki 2.x: the stored value of a list field, its values joined by |.
package com.xpn.xwiki.objects;

/**
 * The stored value of a list field, its values joined by |.
 */
public class StringListProperty extends BaseProperty
{
    private static final long serialVersionUID = 1L;

    private String value;

    public StringListProperty()
    {
    }

    public StringListProperty(long id, String name, String value)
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
