package ch.pelvovia.publishing.cmd;

import ch.pelvovia.doc.IDocument;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

/**
 * Publishing command executed for an authoring document and its
 * publication document.
 */
public interface IPublicationCommand {

	/**
	 * authDoc is the source and publishDoc the target of this publication step.
	 */
	public abstract void run(IDocument authDoc, IDocument publishDoc,
			XWikiContext context) throws XWikiException;

}
