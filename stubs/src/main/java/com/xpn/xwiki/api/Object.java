// Stand-in for XWiki 2.x: the script wrapper of an object.
package com.xpn.xwiki.api;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.objects.BaseObject;

/**
 * An object as scripts see it.
 */
public class Object extends Api
{
    private final BaseObject obj;

    public Object(BaseObject obj, XWikiContext context)
    {
        super(context);
        this.obj = obj;
    }

    /**
     * @return the field's value as text
     */
    public String getValue(String fieldName)
    {
        return obj.getStringValue(fieldName);
    }

    public String getName()
    {
        return obj.getName();
    }
}
