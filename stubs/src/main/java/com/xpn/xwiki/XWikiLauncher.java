// Stand-in for the XWiki 2.x servlet host: creates the wiki from an xwiki.cfg and renders scripts.
package com.xpn.xwiki;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import com.xpn.xwiki.doc.XWikiDocument;

/**
 * The host's part: starts the wiki with its plugins and renders Velocity scripts with $xwiki,
 * $xcontext and $request. Usage: XWikiLauncher xwiki.cfg script.vm... [name=value...]
 */
public final class XWikiLauncher
{
    private XWikiLauncher()
    {
    }

    /**
     * Creates a context and the wiki of those settings in it.
     *
     * @return the context of the started wiki
     */
    public static XWikiContext start(Properties config) throws XWikiException
    {
        XWikiContext context = new XWikiContext();
        new XWiki(config, context);
        context.setDoc(context.getWiki().getDocument("Main.WebHome", context));
        context.getWiki().getRenderingEngine().getVelocityContext(context);
        return context;
    }

    /**
     * @return the script rendered in the context's document
     */
    public static String render(String script, XWikiContext context)
    {
        return context.getWiki().getRenderingEngine().interpretText(script, context.getDoc(),
            context);
    }

    /**
     * Starts the wiki of the xwiki.cfg given first, sets the name=value arguments as request
     * parameters and prints each rendered script.
     */
    public static void main(String[] args) throws XWikiException, IOException
    {
        java.util.logging.Logger.getLogger("").setLevel(java.util.logging.Level.WARNING);
        XWikiContext context = start(XWiki.readConfig(args[0]));
        List<String> scripts = new ArrayList<String>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                context.getRequest().setParameter(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                scripts.add(args[i]);
            }
        }
        try {
            for (String script : scripts) {
                System.out.println(render(new String(Files.readAllBytes(Paths.get(script)),
                    StandardCharsets.UTF_8), context));
            }
        } finally {
            context.getWiki().getHibernateStore().shutdown();
        }
    }
}
