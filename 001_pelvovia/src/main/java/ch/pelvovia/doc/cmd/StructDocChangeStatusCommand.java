/*
 * Changes a document's status either for the whole structure or for one document. When the target
 * status maps to system status "released", the change is applied recursively from the structure's
 * main document, including deleted struct nodes; otherwise only the document given to setDocument
 * changes. Both paths wrap the change in a StatusChangeCommand that carries the current major
 * version, which is read lazily from the main document's status and then cached. Collaborators are
 * created on demand unless injected beforehand, and setDocument must precede changeStatus.
 */
package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StructDocChangeStatusCommand implements IChangeStatusCommand {
	private static Log mLogger = LogFactory.getFactory().getInstance(StructDocChangeStatusCommand.class);
	/**
	 * Document whose status is changed; it must be set before changeStatus or getCurrentMajor.
	 */
	private IDocument manDoc;

	private Get1CDocumentCommand injectedGet1CDocCommand;
	private StructDocRecursiveChangeCommand injectedSrtrDocRecursiveChangeCommand;

	/**
	 * Null means not yet read; once set, every later call on this instance reuses it.
	 */
	private Integer currentMajorVersion;
	private ChangeStatus injectedStatusCommand;
	private StatusChangeCommand injected_StatusChangeCmd;
	
	public StructDocChangeStatusCommand() {
	}

	public void setDocument(IDocument doc) {
		manDoc = doc;
	}

	IDocument getDocument() {
		return manDoc;
	}

	void inject_NewChangeStatusCommand(ChangeStatus injected_command) {
		injectedStatusCommand = injected_command;
	}
	
	ChangeStatus getNewChangeStatusCommand() {
		if (injectedStatusCommand != null) {
			return injectedStatusCommand;
		}
		return new ChangeStatus();
	}

	public void inject_Get1CDocCommand(Get1CDocumentCommand injected_command) {
		injectedGet1CDocCommand = injected_command;
	}
	
	Get1CDocumentCommand getGet1CDocCommand() {
		if (injectedGet1CDocCommand != null) {
			return injectedGet1CDocCommand;
		}
		return new Get1CDocumentCommand();
	}
	
	public void inject_StructDocRecursiveChangeCommand(StructDocRecursiveChangeCommand injected_command) {
		injectedSrtrDocRecursiveChangeCommand = injected_command;
	}
	
	StructDocRecursiveChangeCommand getStructDocRecursiveChange() {
		if (injectedSrtrDocRecursiveChangeCommand != null) {
			return injectedSrtrDocRecursiveChangeCommand;
		}
		return new StructDocRecursiveChangeCommand();
	}

	/**
	 * Returns the status recorded by the StatusChangeCommand, which can be null because that
	 * command logs change failures instead of throwing them.
	 */
	public IStatus changeStatus(String newStatus, String comment, String nextAuthor, XWikiContext context)
			throws XWikiException {
		IStatus status;
		if (isFullDocumentStatusChange(newStatus, context)) {
			mLogger.debug("changeStatus: recursiveStatusChange for new status [" + newStatus + "] for doc ["
					+ getDocument().getFullName() + "].");
			// Recursion starts at the structure's main document, not at this document, so
			// releasing any part releases the whole structure.
			status = recursiveStatusChange(getDocument().getStructMain1CDocument(context), newStatus, comment,
					nextAuthor, context);
		} else {
			mLogger.debug("changeStatus: change single doc status to new status [" + newStatus + "] for doc ["
					+ getDocument().getFullName() + "].");
			StatusChangeCommand changeStatusCmd = getStatusChangeCmd(newStatus, comment, nextAuthor, context);
			changeStatusCmd.run(getDocument(), context);
			status = changeStatusCmd.getReturnStatus();
		}
		return status;
	}
	
	void setCurrentMajorVersion(Integer currentMajor) {
		currentMajorVersion = currentMajor;
	}
	
	/**
	 * For example, a main-document status with version {3, 2} gives major 3, and a missing status
	 * gives 0.
	 */
	Integer getCurrentMajor(XWikiContext context) throws XWikiException {
		if (currentMajorVersion == null) {
			IDocument structMainDoc = getDocument().getStructMain1CDocument(context);
			IStatus currentMainDocStatus = structMainDoc.getStatus(context);
			if (currentMainDocStatus != null) {
				setCurrentMajorVersion(currentMainDocStatus.getId().getVersion()[0]);
			} else {
				setCurrentMajorVersion(0);
			}
		}
		return currentMajorVersion;
	}

	IStatus recursiveStatusChange(IDocument startAtDoc, String newStatus, String comment, String nextAuthor,
			XWikiContext context) throws XWikiException {
		StructDocRecursiveChangeCommand recursiveChangeCmd = getStructDocRecursiveChange();
		// One command instance runs for every node, so its return status comes from its last run,
		// the start document, because children are changed before their parent.
		StatusChangeCommand changeStatusCmd = getStatusChangeCmd(newStatus, comment, nextAuthor, context);
		recursiveChangeCmd.setChangeCommand(changeStatusCmd);
		// When reached from changeStatus this is always true, since both checks test for the same
		// "released" system status.
		recursiveChangeCmd.recursiveChange(startAtDoc, isIncludeDeletedStructNodes(newStatus, context), context);
		return changeStatusCmd.getReturnStatus();
	}

	private boolean isIncludeDeletedStructNodes(String newStatus, XWikiContext context) {
		String nextSystemStatus = getNewChangeStatusCommand().getSystemStatusForStatusFullName(newStatus, context);
		return "released".equals(nextSystemStatus);
	}
	
	public void inject_StatusChangeCommand(StatusChangeCommand injected_command) {
		injected_StatusChangeCmd = injected_command;
	}
	
	/**
	 * An injected command is returned as-is: the arguments are ignored and the major version is
	 * never read.
	 */
	StatusChangeCommand getStatusChangeCmd(String newStatus, String comment, String nextAuthor,XWikiContext context) throws XWikiException {
		if (injected_StatusChangeCmd != null) {
			return injected_StatusChangeCmd;
		}
		return new StatusChangeCommand(newStatus, comment, nextAuthor, getCurrentMajor(context));
	}

	/** Determines if the new status needs to be applied to the
	 * whole structure (system status is released). Otherwise a 
	 * simple change status is done.
	 * @param newStatus the new status which should be set.
	 * @param context
	 * @return true if the new system status is released.
	 */
	boolean isFullDocumentStatusChange(String newStatus, XWikiContext context) {
		// A status whose system status is "released" gives true; any other or null system status
		// gives false.
		String nextSystemStatus = getNewChangeStatusCommand().getSystemStatusForStatusFullName(newStatus, context);
		return "released".equals(nextSystemStatus);
	}
	
}
