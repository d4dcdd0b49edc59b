// Stand-in for Celements: a streaming JSON writer.
package com.celements.web.sajson;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Writes JSON as its parts are opened, added and closed; strings are escaped.
 */
public class Builder
{
    private final StringBuilder json = new StringBuilder();

    /** per open array or dictionary: whether it holds an element yet. */
    private final Deque<Boolean> hasElement = new ArrayDeque<Boolean>();

    /** set after openProperty, so the value that follows takes no comma. */
    private boolean afterKey;

    private void beginValue()
    {
        if (afterKey) {
            afterKey = false;
        } else if (!hasElement.isEmpty()) {
            if (hasElement.pop()) {
                json.append(',');
            }
            hasElement.push(Boolean.TRUE);
        }
    }

    public void openArray()
    {
        beginValue();
        json.append('[');
        hasElement.push(Boolean.FALSE);
    }

    public void closeArray()
    {
        hasElement.pop();
        json.append(']');
    }

    public void openDictionary()
    {
        beginValue();
        json.append('{');
        hasElement.push(Boolean.FALSE);
    }

    public void closeDictionary()
    {
        hasElement.pop();
        json.append('}');
    }

    /**
     * Writes the key of a dictionary entry; the next value added is its value.
     */
    public void openProperty(String key)
    {
        beginValue();
        json.append(quote(key)).append(':');
        afterKey = true;
    }

    public void addString(String value)
    {
        beginValue();
        json.append((value == null) ? "null" : quote(value));
    }

    public void addBoolean(Boolean value)
    {
        beginValue();
        json.append(String.valueOf(value));
    }

    public void addStringProperty(String key, String value)
    {
        openProperty(key);
        addString(value);
    }

    public String getJSON()
    {
        return json.toString();
    }

    private static String quote(String text)
    {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"':
                    out.append("\\\"");
                    break;
                case '\\':
                    out.append("\\\\");
                    break;
                case '\n':
                    out.append("\\n");
                    break;
                case '\r':
                    out.append("\\r");
                    break;
                case '\t':
                    out.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        return out.append('"').toString();
    }
}
