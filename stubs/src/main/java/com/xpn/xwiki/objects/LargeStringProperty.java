// Stand-in for XWiki 2.x: the stored value of a large string field.
package com.xpn.xwiki.objects;

/**
 * The stored value of a large string field.
 */
public class LargeStringProperty extends BaseProperty
{
    private static final long serialVersionUID = 1L;

    private String value;

    public LargeStringProperty()
    {
    }

    public LargeStringProperty(long id, String name, String value)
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
