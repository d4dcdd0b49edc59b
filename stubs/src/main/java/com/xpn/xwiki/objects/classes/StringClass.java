// Stand-in for XWiki 2.x: the definition of a string field.
package com.xpn.xwiki.objects.classes;

/**
 * A string field definition with its size.
 */
public class StringClass extends PropertyClass
{
    private static final long serialVersionUID = 1L;

    private int size;

    public StringClass()
    {
        super("String");
    }

    protected StringClass(String type)
    {
        super(type);
    }

    public int getSize()
    {
        return size;
    }

    public void setSize(int size)
    {
        this.size = size;
    }
}
