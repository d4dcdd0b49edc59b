/*
 * Orders attachments by filename, ignoring case.
 */
package ch.pelvovia.doc;

import com.xpn.xwiki.doc.XWikiAttachment;

import java.util.Comparator;

public class AttachmentComparator implements Comparator<XWikiAttachment> {
  public int compare(XWikiAttachment o1, XWikiAttachment o2) {
    // The sign is normalised to -1, 0 or 1; for example, "a.txt" against "B.txt" gives -1.
    int compared = o1.getFilename().compareToIgnoreCase(o2.getFilename());
    if (compared < 0) {
      compared = -1;
    } else if (compared > 0) {
      compared = 1;
    }
    return compared;
  }
}
