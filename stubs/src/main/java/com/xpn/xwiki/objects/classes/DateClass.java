// Stand-in for XWiki 2.x: the definition of a date field.
package com.xpn.xwiki.objects.classes;

/**
 * A date field definition with its format.
 */
public class DateClass extends PropertyClass
{
    private static final long serialVersionUID = 1L;

    private String dateFormat = "dd/MM/yyyy HH:mm:ss";

    private int emptyIsToday = 1;

    public DateClass()
    {
        super("Date");
    }

    public String getDateFormat()
    {
        return dateFormat;
    }

    public void setDateFormat(String dformat)
    {
        dateFormat = dformat;
    }

    public int getEmptyIsToday()
    {
        return emptyIsToday;
    }

    public void setEmptyIsToday(int emptyIsToday)
    {
        this.emptyIsToday = emptyIsToday;
    }
}
