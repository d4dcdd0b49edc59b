// Stand-in for XWiki 2.x: the HTTP Basic authenticator's header helpers.
package com.xpn.xwiki.user.impl.xwiki;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Decodes an HTTP Basic Authorization header into user name and password.
 */
public class MyBasicAuthenticator
{
    /**
     * @return "user:password" from "Basic base64", or null when it is not Basic
     */
    public static String decodeBasicAuthorizationString(String authorization)
    {
        if ((authorization == null) || !authorization.toLowerCase().startsWith("basic ")) {
            return null;
        }
        byte[] decoded = Base64.getDecoder().decode(authorization.substring(6).trim());
        return new String(decoded, StandardCharsets.ISO_8859_1);
    }

    /**
     * @return the part before the first ':'
     */
    public static String parseUsername(String data)
    {
        int colon = data.indexOf(':');
        return (colon < 0) ? data : data.substring(0, colon);
    }

    /**
     * @return the part after the first ':'
     */
    public static String parsePassword(String data)
    {
        int colon = data.indexOf(':');
        return (colon < 0) ? "" : data.substring(colon + 1);
    }
}
