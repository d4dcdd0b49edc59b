// Stand-in for XWiki 2.x: the stored value of an integer field.
package com.xpn.xwiki.objects;

/**
 * The stored value of an integer field.
 */
public class IntegerProperty extends BaseProperty
{
    private static final long serialVersionUID = 1L;

    private Integer value;

    public IntegerProperty()
    {
    }

    public IntegerProperty(long id, String name, Integer value)
    {
        super(id, name);
        this.value = value;
    }

    public Integer getValue()
    {
        return value;
    }

    public void setValue(Integer value)
    {
        this.value = value;
    }
}
