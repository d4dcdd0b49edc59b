// Stand-in for XWiki 2.x: the checked exception of the wiki.
package com.xpn.xwiki;

/**
 * The wiki's checked exception, with a module and a code.
 */
public class XWikiException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int module;

    private final int code;

    public XWikiException(int module, int code, String message)
    {
        this(module, code, message, null);
    }

    public XWikiException(int module, int code, String message, Throwable e)
    {
        super(message, e);
        this.module = module;
        this.code = code;
    }

    /**
     * @return the message with module, code and the cause's message
     */
    public String getFullMessage()
    {
        StringBuilder text = new StringBuilder("Error number ").append(code).append(" in ")
            .append(module).append(": ").append(getMessage());
        if (getCause() != null) {
            text.append("\nWrapped Exception: ").append(getCause().getMessage());
        }
        return text.toString();
    }
}
