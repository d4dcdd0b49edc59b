// Stand-in for XWiki 2.x: the definition of a boolean field.
package com.xpn.xwiki.objects.classes;

/**
 * A boolean field definition with its display type and default value.
 */
public class BooleanClass extends PropertyClass
{
    private static final long serialVersionUID = 1L;

    private String displayType;

    private int defaultValue = -1;

    public BooleanClass()
    {
        super("Boolean");
    }

    public String getDisplayType()
    {
        return displayType;
    }

    public void setDisplayType(String type)
    {
        displayType = type;
    }

    public int getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(int dvalue)
    {
        defaultValue = dvalue;
    }
}
