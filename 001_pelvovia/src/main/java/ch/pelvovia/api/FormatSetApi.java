/*
 * Exposes a FormatSet to Velocity scripts: the full name is read directly, while block formats and
 * validity are computed by the format set using the context held by Api.
 */
package ch.pelvovia.api;

import ch.pelvovia.doc.FormatSet;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.api.Api;

public class FormatSetApi extends Api
{
    private FormatSet formatset;

    public FormatSetApi(FormatSet formatset, XWikiContext context) {
        super(context);

        this.formatset = formatset;
    }

    public String getFullName() {
        return formatset.getFullName();
    }

    public String getBlockFormats() {
        return formatset.getBlockFormats(context);
    }

    public boolean isValid() {
        return formatset.isValid(context);
    }
}
