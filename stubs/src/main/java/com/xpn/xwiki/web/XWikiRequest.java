// Stand-in for XWiki 2.x: the request, its parameters and headers.
package com.xpn.xwiki.web;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request: parameters (each with one or more values) and headers.
 */
public class XWikiRequest
{
    private final Map<String, String[]> parameters = new LinkedHashMap<String, String[]>();

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    /**
     * Sets a parameter to one value.
     */
    public void setParameter(String name, String value)
    {
        parameters.put(name, new String[] {value});
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    /**
     * @return the parameter's first value, or null
     */
    public String getParameter(String name)
    {
        String[] values = parameters.get(name);
        return (values == null) ? null : values[0];
    }

    /**
     * @return the parameter's first value, or null
     */
    public String get(String name)
    {
        return getParameter(name);
    }

    public Map<String, String[]> getParameterMap()
    {
        return parameters;
    }

    public String getHeader(String name)
    {
        return headers.get(name);
    }
}
