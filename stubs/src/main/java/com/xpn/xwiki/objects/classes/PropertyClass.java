// Stand-in for XWiki 2.x: the definition of one field of a class.
package com.xpn.xwiki.objects.classes;

import java.io.Serializable;

/**
 * A field definition: name, pretty name, validation and the kind of field.
 */
public class PropertyClass implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;

    private String prettyName;

    private String validationRegExp;

    private String validationMessage;

    private final String type;

    public PropertyClass(String type)
    {
        this.type = type;
    }

    /**
     * @return the kind of field, e.g. String, TextArea, Number, Date, Boolean, DBList, StaticList
     */
    public String getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getPrettyName()
    {
        return prettyName;
    }

    public void setPrettyName(String prettyName)
    {
        this.prettyName = prettyName;
    }

    public String getValidationRegExp()
    {
        return validationRegExp;
    }

    public void setValidationRegExp(String validationRegExp)
    {
        this.validationRegExp = validationRegExp;
    }

    public String getValidationMessage()
    {
        return validationMessage;
    }

    public void setValidationMessage(String validationMessage)
    {
        this.validationMessage = validationMessage;
    }
}
