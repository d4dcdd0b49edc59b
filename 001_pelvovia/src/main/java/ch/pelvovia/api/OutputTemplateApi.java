/*
 * Exposes an OutputTemplate to Velocity scripts, answering with the header, footer and cover page
 * names, their contents, and whether a table of contents is included. The getters ending in FN and
 * hasTOC delegate directly; the three content getters catch XWikiException, log it with the
 * template's full name and return an empty string instead.
 */
package ch.pelvovia.api;

import ch.pelvovia.doc.OutputTemplate;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.api.Api;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class OutputTemplateApi extends Api
{
    private static Log mLogger = LogFactory.getFactory().getInstance(OutputTemplateApi.class);
    /**
     * The template every call delegates to, fixed at construction.
     */
    private OutputTemplate outputTemplate;

    public OutputTemplateApi(OutputTemplate outputTemplate, XWikiContext context) {
        super(context);

        this.outputTemplate = outputTemplate;
    }

    public String getFullName() {
        return outputTemplate.getFullName();
    }

    public String getHeaderFN() {
        return outputTemplate.getHeaderFN(context);
    }

    /**
     * An empty result can mean either empty content or a failed load; only the log tells the two
     * apart. The footer and cover page getters behave the same way.
     */
    public String getHeaderContent() {
        try {
            return outputTemplate.getHeaderContent(context);
        } catch (XWikiException exp) {
            mLogger.error("Failed to get Header Content for output Template: " + getFullName(), exp);
        }

        return "";
    }

    public String getFooterFN() {
        return outputTemplate.getFooterFN(context);
    }

    public String getFooterContent() {
        try {
            return outputTemplate.getFooterContent(context);
        } catch (XWikiException exp) {
            mLogger.error("Failed to get Footer Content for output Template: " + getFullName(), exp);
        }

        return "";
    }

    public String getCoverPageFN() {
        return outputTemplate.getCoverPageFN(context);
    }

    public String getCoverPageContent() {
        try {
            return outputTemplate.getCoverPageContent(context);
        } catch (XWikiException exp) {
            mLogger.error("Failed to get Cover Page Content for output Template: " + getFullName(), exp);
        }

        return "";
    }

    public boolean hasTOC() {
        return outputTemplate.hasTOC(context);
    }
}
