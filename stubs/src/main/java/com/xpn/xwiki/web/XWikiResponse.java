// Stand-in for XWiki 2.x: the response, collecting headers and bytes.
package com.xpn.xwiki.web;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A response: content type, headers, length and the bytes written to it.
 */
public class XWikiResponse
{
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private String contentType;

    private int contentLength = -1;

    public void setContentType(String type)
    {
        contentType = type;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentLength(int len)
    {
        contentLength = len;
    }

    public int getContentLength()
    {
        return contentLength;
    }

    public void setHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public void addHeader(String name, String value)
    {
        headers.put(name, value);
    }

    public String getHeader(String name)
    {
        return headers.get(name);
    }

    public OutputStream getOutputStream()
    {
        return out;
    }

    /**
     * @return the bytes written so far
     */
    public byte[] getBytes()
    {
        return out.toByteArray();
    }
}
