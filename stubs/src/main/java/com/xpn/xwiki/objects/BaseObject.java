// Stand-in for XWiki 2.x: an object of a class on a document, with typed field values.
package com.xpn.xwiki.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import com.xpn.xwiki.XWikiContext;

/**
 * An object: owning document name, class name, number and field values (string, large string,
 * integer, date or list).
 */
public class BaseObject implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private String name = "";

    private String className = "";

    private int number;

    private LinkedHashMap<String, Object> fields = new LinkedHashMap<String, Object>();

    private HashSet<String> largeFields = new HashSet<String>();

    /**
     * @return the id derived from document, class and number
     */
    public long getId()
    {
        return (name + "_" + className + "_" + number).hashCode();
    }

    public void setId(long id)
    {
        // derived from document, class and number
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }

    public int getNumber()
    {
        return number;
    }

    public void setNumber(int number)
    {
        this.number = number;
    }

    /**
     * @return the names of the fields that hold a value
     */
    public Set<String> getPropertyNames()
    {
        return fields.keySet();
    }

    /**
     * @return the field's value as it is stored, or null
     */
    public Object getValue(String fieldName)
    {
        return fields.get(fieldName);
    }

    public boolean isLargeString(String fieldName)
    {
        return largeFields.contains(fieldName);
    }

    /**
     * @return the field's value as text ("" when missing, a list's values joined by |)
     */
    public String getStringValue(String fieldName)
    {
        Object value = fields.get(fieldName);
        if (value instanceof List) {
            return StringUtils.join((List<?>) value, "|");
        }
        return (value == null) ? "" : value.toString();
    }

    public String getLargeStringValue(String fieldName)
    {
        return getStringValue(fieldName);
    }

    public void setStringValue(String fieldName, String value)
    {
        fields.put(fieldName, value);
        largeFields.remove(fieldName);
    }

    public void setLargeStringValue(String fieldName, String value)
    {
        fields.put(fieldName, value);
        largeFields.add(fieldName);
    }

    /**
     * @return the field's number, 0 when it holds none
     */
    public int getIntValue(String fieldName)
    {
        return getIntValue(fieldName, 0);
    }

    /**
     * @return the field's number, or the default when it holds none
     */
    public int getIntValue(String fieldName, int defaultValue)
    {
        Object value = fields.get(fieldName);
        return (value instanceof Number) ? ((Number) value).intValue() : defaultValue;
    }

    public void setIntValue(String fieldName, int value)
    {
        fields.put(fieldName, Integer.valueOf(value));
    }

    /**
     * @return the field's date, or null
     */
    public Date getDateValue(String fieldName)
    {
        Object value = fields.get(fieldName);
        return (value instanceof Date) ? (Date) value : null;
    }

    public void setDateValue(String fieldName, Date value)
    {
        fields.put(fieldName, value);
    }

    /**
     * @return the field's list, a text split on its separators (, or |), empty when it holds none
     */
    @SuppressWarnings("rawtypes")
    public List getListValue(String fieldName)
    {
        Object value = fields.get(fieldName);
        if ((value instanceof String) && !"".equals(value)) {
            return new ArrayList<String>(Arrays.asList(((String) value).split("[,|]")));
        }
        return (value instanceof List) ? (List) value : new ArrayList<String>();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public void setListValue(String fieldName, List value)
    {
        fields.put(fieldName, new ArrayList<Object>(value));
    }

    /**
     * Sets a field from script input: numbers, dates and lists keep their type, anything else is
     * stored as text.
     */
    @SuppressWarnings("rawtypes")
    public void set(String fieldName, Object value, XWikiContext context)
    {
        if (value instanceof Number) {
            setIntValue(fieldName, ((Number) value).intValue());
        } else if (value instanceof Date) {
            setDateValue(fieldName, (Date) value);
        } else if (value instanceof List) {
            setListValue(fieldName, (List) value);
        } else {
            setStringValue(fieldName, (value == null) ? null : value.toString());
        }
    }

    /**
     * @return the script wrapper of the object
     */
    public com.xpn.xwiki.api.Object newObjectApi(BaseObject obj, XWikiContext context)
    {
        return new com.xpn.xwiki.api.Object(obj, context);
    }

    /**
     * @return a copy with its own field values
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object clone()
    {
        try {
            BaseObject copy = (BaseObject) super.clone();
            copy.fields = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> entry : fields.entrySet()) {
                Object value = entry.getValue();
                copy.fields.put(entry.getKey(), (value instanceof List)
                    ? new ArrayList<Object>((List<Object>) value) : value);
            }
            copy.largeFields = new HashSet<String>(largeFields);
            return copy;
        } catch (CloneNotSupportedException exp) {
            throw new IllegalStateException(exp);
        }
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof BaseObject)) {
            return false;
        }
        BaseObject obj = (BaseObject) other;
        return name.equals(obj.name) && className.equals(obj.className) && (number == obj.number)
            && fields.equals(obj.fields);
    }

    @Override
    public int hashCode()
    {
        return (int) getId();
    }

    @Override
    public String toString()
    {
        return className + "[" + number + "] of " + name + " " + fields;
    }
}
