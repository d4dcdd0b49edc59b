// Stand-in for XWiki 2.x: one stored field value of an object, as the store maps it for HQL.
package com.xpn.xwiki.objects;

import java.io.Serializable;

/**
 * A stored field of an object: the object's id and the field name make its id.
 */
public class BaseProperty implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long id;

    private String name;

    public BaseProperty()
    {
    }

    public BaseProperty(long id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public boolean equals(Object other)
    {
        return (other != null) && other.getClass().equals(getClass())
            && (((BaseProperty) other).id == id) && name.equals(((BaseProperty) other).name);
    }

    @Override
    public int hashCode()
    {
        return (int) id ^ name.hashCode();
    }
}
