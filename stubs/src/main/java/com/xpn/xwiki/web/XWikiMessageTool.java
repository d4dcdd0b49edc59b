// Stand-in for XWiki 2.x: the message tool, reading the ApplicationResources bundle of a language.
package com.xpn.xwiki.web;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Gives the text of a message key in one language, formatted with its parameters; a missing key
 * gives the key itself.
 */
public class XWikiMessageTool
{
    private ResourceBundle bundle;

    public XWikiMessageTool(String language)
    {
        try {
            bundle = ResourceBundle.getBundle("ApplicationResources",
                new Locale((language == null) ? "" : language),
                ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException exp) {
            bundle = null;
        }
    }

    /**
     * @return the text of the key, or the key when the bundle lacks it
     */
    public String get(String key)
    {
        if ((bundle != null) && bundle.containsKey(key)) {
            return bundle.getString(key);
        }
        return key;
    }

    /**
     * @return the text of the key with {0}, {1}, ... replaced by the parameters
     */
    public String get(String key, List<?> params)
    {
        return MessageFormat.format(get(key).replace("'", "''"), params.toArray());
    }
}
