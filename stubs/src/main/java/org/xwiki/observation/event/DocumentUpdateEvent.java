// Stand-in for XWiki 2.x: the event of a document being updated, which the commons jar lacks.
package org.xwiki.observation.event;

/**
 * A document was updated; the source is the document and the data the context.
 */
public class DocumentUpdateEvent extends AbstractFilterableEvent
{
    private static final long serialVersionUID = 1L;

    public DocumentUpdateEvent()
    {
        super();
    }

    public DocumentUpdateEvent(String documentName)
    {
        super(documentName);
    }
}
