/*
 * Contract for a publication checker: start a run, check or query one document's publish status at
 * a given time, and register or remove publication workers.
 */
package ch.pelvovia.publishing;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;

import java.util.Date;

public interface ICheckPublications {
	public void start(XWikiContext context);

	public void checkOneDoc(Date now, IDocument doc, XWikiContext context);

	public IStatus getCurrentPublishStatus(Date now, IDocument doc, XWikiContext context);

	public void addWorker(IPublicationWorker worker);

	public void removeWorker(IPublicationWorker worker);

}
