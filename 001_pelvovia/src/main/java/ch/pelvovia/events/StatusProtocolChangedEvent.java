/*
 * Carries the same data as StatusChangedEvent: the statuses before and after, plus the document
 * and the context. It reports the statusProtocolChanged kind so that listeners can tell the two
 * events apart.
 */
package ch.pelvovia.events;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;

public class StatusProtocolChangedEvent implements IManEvent<IDocument, IStatus> {

    private IStatus statusBefore;
    private IStatus statusAfter;
    private IDocument manDoc;
    private XWikiContext context;
    
    /**
     * Stores the four references as given, with no validation.
     */
    public StatusProtocolChangedEvent(IStatus statusBefore, IStatus statusAfter, IDocument manDoc,
            XWikiContext context) {
        this.statusBefore = statusBefore;
        this.statusAfter = statusAfter;
        this.manDoc = manDoc;
        this.context = context;
    }

    @Override
    public IStatus getAfter() {
        return statusAfter;
    }

    @Override
    public IStatus getBefore() {
        return statusBefore;
    }

    @Override
    public EEventType getEventType() {
        // The event kind is the only member that differs from StatusChangedEvent.
        return EEventType.statusProtocolChanged;
    }

    @Override
    public IDocument getObject() {
        return manDoc;
    }

    public XWikiContext getContext() {
        return context;
    }
    
}
