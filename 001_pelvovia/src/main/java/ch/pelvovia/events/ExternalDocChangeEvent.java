package ch.pelvovia.events;

import ch.pelvovia.doc.IDocument;

import com.xpn.xwiki.XWikiContext;

/**
 * Event for a change to an included document: before and after are the changed document's two
 * states, while getObject returns the pelvovia document affected by that change.
 */
public class ExternalDocChangeEvent implements IManEvent<IDocument, IDocument> {

    private IDocument changedIODocBefore;
    private IDocument changedIODocAfter;
    private IDocument manDoc;
    private XWikiContext context;
    
    public ExternalDocChangeEvent(IDocument changedIODocBefore, IDocument changedIODocAfter,
            IDocument manDoc, XWikiContext context) {
        this.changedIODocBefore = changedIODocBefore;
        this.changedIODocAfter = changedIODocAfter;
        this.manDoc = manDoc;
        this.context = context;
    }
    
    @Override
    public IDocument getAfter() {
        return changedIODocAfter;
    }

    @Override
    public IDocument getBefore() {
        return changedIODocBefore;
    }

    @Override
    public XWikiContext getContext() {
        return context;
    }

    @Override
    public EEventType getEventType() {
        return EEventType.externalDocChange;
    }

    /**
     * This is the affected pelvovia document, not the changed document that getBefore and
     * getAfter describe.
     */
    @Override
    public IDocument getObject() {
        return manDoc;
    }

}
