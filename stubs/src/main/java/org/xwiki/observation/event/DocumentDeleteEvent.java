// Stand-in for XWiki 2.x: the event of a document being deleted, which the commons jar lacks.
package org.xwiki.observation.event;

/**
 * A document was deleted; the source is the document and the data the context.
 */
public class DocumentDeleteEvent extends AbstractFilterableEvent
{
    private static final long serialVersionUID = 1L;

    public DocumentDeleteEvent()
    {
        super();
    }

    public DocumentDeleteEvent(String documentName)
    {
        super(documentName);
    }
}
