// Stand-in for XWiki 2.x: a class definition, the fields its objects hold.
package com.xpn.xwiki.objects.classes;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A class: its name, its custom mapping and its field definitions.
 */
public class BaseClass implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private String name;

    private String customMapping;

    private LinkedHashMap<String, PropertyClass> fields = new LinkedHashMap<String, PropertyClass>();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getCustomMapping()
    {
        return customMapping;
    }

    public void setCustomMapping(String customMapping)
    {
        this.customMapping = customMapping;
    }

    /**
     * @return the field definition of that name, or null
     */
    public Object get(String fieldName)
    {
        return fields.get(fieldName);
    }

    public Set<String> getFieldNames()
    {
        return fields.keySet();
    }

    public void addField(String fieldName, PropertyClass element)
    {
        fields.put(fieldName, element);
    }

    private boolean addField(String fieldName, String fieldPrettyName, PropertyClass element)
    {
        if (fields.containsKey(fieldName)) {
            return false;
        }
        element.setName(fieldName);
        element.setPrettyName(fieldPrettyName);
        fields.put(fieldName, element);
        return true;
    }

    private boolean addField(String fieldName, String fieldPrettyName, String type, int size)
    {
        StringClass field = new StringClass(type);
        field.setSize(size);
        return addField(fieldName, fieldPrettyName, field);
    }

    public boolean addTextField(String fieldName, String fieldPrettyName, int size)
    {
        return addField(fieldName, fieldPrettyName, "String", size);
    }

    public boolean addTextAreaField(String fieldName, String fieldPrettyName, int cols, int rows)
    {
        // Rows are ignored and the field is a StringClass sized by cols, where XWiki builds a
        // TextAreaClass holding both.
        return addField(fieldName, fieldPrettyName, "TextArea", cols);
    }

    public boolean addNumberField(String fieldName, String fieldPrettyName, int size, String type)
    {
        // The type argument is ignored here, while XWiki sets it as the NumberClass number type.
        return addField(fieldName, fieldPrettyName, "Number", size);
    }

    public boolean addUsersField(String fieldName, String fieldPrettyName, int size,
        boolean multiSelect)
    {
        // The multiSelect flag is ignored here, unlike XWiki's UsersClass.
        return addField(fieldName, fieldPrettyName, "Users", size);
    }

    public boolean addGroupsField(String fieldName, String fieldPrettyName, int size)
    {
        return addField(fieldName, fieldPrettyName, "Groups", size);
    }

    public boolean addStaticListField(String fieldName, String fieldPrettyName, int size,
        boolean multiSelect, String values, String displayType, String separators)
    {
        // The values, display type, separators and multi-select flag are ignored here, unlike
        // XWiki, which builds a StaticListClass from them.
        return addField(fieldName, fieldPrettyName, "StaticList", size);
    }

    public boolean addBooleanField(String fieldName, String fieldPrettyName, String displayType)
    {
        BooleanClass field = new BooleanClass();
        field.setDisplayType(displayType);
        return addField(fieldName, fieldPrettyName, field);
    }

    public boolean addDateField(String fieldName, String fieldPrettyName)
    {
        return addField(fieldName, fieldPrettyName, new DateClass());
    }

    public boolean addDBListField(String fieldName, String fieldPrettyName, int size,
        boolean multiSelect, String sql)
    {
        DBListClass field = new DBListClass();
        field.setSize(size);
        field.setMultiSelect(multiSelect);
        field.setSql(sql);
        return addField(fieldName, fieldPrettyName, field);
    }

    @SuppressWarnings("unchecked")
    @Override
    public BaseClass clone()
    {
        try {
            BaseClass copy = (BaseClass) super.clone();
            copy.fields = (LinkedHashMap<String, PropertyClass>) fields.clone();
            return copy;
        } catch (CloneNotSupportedException exp) {
            throw new IllegalStateException(exp);
        }
    }
}
