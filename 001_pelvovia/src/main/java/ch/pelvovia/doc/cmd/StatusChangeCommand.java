package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Single-document status change, run once per document by the recursive walk. returnStatus holds
 * only the result of the last successful run.
 */
class StatusChangeCommand implements IChangeCommand {
	private static Log mLogger = LogFactory.getFactory().getInstance(StatusChangeCommand.class);
	private final String comment;
	private final String newStatus;
	private final String nextAuthor;
	private IStatus returnStatus;
	private int currentMajor;
	private ChangeStatus injectedStatusCommand;

	StatusChangeCommand(String newStatus, String comment, String nextAuthor, int currentMajor) {
		this.comment = comment;
		this.newStatus = newStatus;
		this.nextAuthor = nextAuthor;
		this.currentMajor = currentMajor;
	}
	
	void inject_NewChangeStatusCommand(ChangeStatus injected_command) {
		injectedStatusCommand = injected_command;
	}
	
	/**
	 * An injected instance is reused for every run; otherwise each run gets a fresh ChangeStatus.
	 */
	ChangeStatus getNewChangeStatusCommand() {
		if (injectedStatusCommand != null) {
			return injectedStatusCommand;
		}
		return new ChangeStatus();
	}
	
	/* (non-Javadoc)
	 * @see ch.pelvovia.doc.cmd.IChangeCommand#run(ch.pelvovia.doc.IDocument, com.xpn.xwiki.XWikiContext)
	 */
	@Override
	public void run(IDocument doc, XWikiContext context) {
		mLogger.debug("recursiveStatusChange: executing changeStatus on ["+doc.getFullName()+"].");
		try {
			ChangeStatus changeStatusCmd = getNewChangeStatusCommand();
			changeStatusCmd.setDocument(doc);
			// Every document changed by this command gets the same major version given at
			// construction.
			changeStatusCmd.injectCurrentMajorVersion(currentMajor);
			returnStatus = changeStatusCmd.changeStatus(getNewStatus(doc, context),comment,nextAuthor,context);
		} catch (XWikiException exp) {
			mLogger.error("recursiveStatusChange: failed to execute changeStatus on: "+doc.getFullName(),exp);
		}
	}

	/** If the child is in a struct_deleted state then leave him in his current status otherwise use the new status.
	 * @param doc the child document whose status should be changed.
	 * @param context
	 * @return the status to set on the document.
	 */
	String getNewStatus(IDocument doc,XWikiContext context) {
		IStatus currentStatus = doc.getStatus(context);
		// A document without a status simply gets the new status.
		if (currentStatus != null) {
			if ("struct_deleted".equals(currentStatus.getSystemStatus())) {
				return doc.getStatus(context).getStatus(); // leave it in the current struct_deleted state.
			} else {
				return newStatus;
			}
		}
		return newStatus;
	}

	/**
	 * @return the returnStatus
	 */
	public IStatus getReturnStatus() {
		return returnStatus;
	}

}
