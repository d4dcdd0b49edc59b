// Stand-in for XWiki 2.x: the event of a document being saved, which the commons jar lacks.
package org.xwiki.observation.event;

/**
 * A document was saved; the source is the document and the data the context.
 */
public class DocumentSaveEvent extends AbstractFilterableEvent
{
    private static final long serialVersionUID = 1L;

    public DocumentSaveEvent()
    {
        super();
    }

    public DocumentSaveEvent(String documentName)
    {
        super(documentName);
    }
}
