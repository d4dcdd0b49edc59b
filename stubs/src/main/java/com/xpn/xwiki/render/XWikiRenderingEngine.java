// Stand-in for XWiki 2.x: the rendering engine, which runs Velocity 1.7 over a text.
package com.xpn.xwiki.render;

import java.io.StringWriter;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.doc.XWikiDocument;

/**
 * Renders texts with Velocity; scripts see $xwiki, $xcontext, $context, $request, $doc, $msg,
 * $default_language and what the code put in the context's "vcontext".
 */
public class XWikiRenderingEngine
{
    private final VelocityEngine engine = new VelocityEngine();

    public XWikiRenderingEngine()
    {
        engine.setProperty("runtime.log.logsystem.class",
            "org.apache.velocity.runtime.log.NullLogChute");
        engine.init();
    }

    /**
     * @return the text with its Velocity run in the document's context, the {pre} markers of the
     *         wiki syntax removed
     */
    public String renderText(String text, XWikiDocument doc, XWikiContext context)
    {
        return interpretText(text, doc, context).replace("{pre}", "").replace("{/pre}", "");
    }

    /**
     * @return the text with its Velocity run in the document's context
     */
    public String interpretText(String text, XWikiDocument doc, XWikiContext context)
    {
        VelocityContext vcontext = getVelocityContext(context);
        XWikiDocument previous = context.getDoc();
        if (doc != null) {
            vcontext.put("doc", doc.newDocument(context));
        }
        try {
            return evaluate(text, vcontext, (doc == null) ? "text" : doc.getFullName());
        } finally {
            if (previous != null) {
                vcontext.put("doc", previous.newDocument(context));
            }
        }
    }

    /**
     * @return the velocity context of the request, made once and kept in the context
     */
    public VelocityContext getVelocityContext(XWikiContext context)
    {
        VelocityContext vcontext = (VelocityContext) context.get("vcontext");
        if (vcontext == null) {
            vcontext = new VelocityContext();
            vcontext.put("xwiki", new com.xpn.xwiki.api.XWiki(context.getWiki(), context));
            vcontext.put("xcontext", context);
            vcontext.put("context", context);
            vcontext.put("request", context.getRequest());
            vcontext.put("msg", context.getMessageTool());
            vcontext.put("default_language", context.getWiki().getDefaultLanguage(context));
            if (context.getDoc() != null) {
                vcontext.put("doc", context.getDoc().newDocument(context));
            }
            context.put("vcontext", vcontext);
        }
        return vcontext;
    }

    /**
     * @return the text evaluated by Velocity in that context
     */
    public String evaluate(String text, Context vcontext, String name)
    {
        StringWriter out = new StringWriter();
        engine.evaluate(vcontext, out, name, text);
        return out.toString();
    }
}
