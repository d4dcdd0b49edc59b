/*
 * Walks a structured document depth-first, running one change command on each child's subtree
 * before the node itself, so leaves change first and the start document last. Children come from
 * the document's child objects and are loaded in the parent's language. A change command must be
 * set before recursiveChange, and child walkers created here inherit it. An injected walker is
 * reused for every level as-is.
 */
package ch.pelvovia.doc.cmd;

import ch.pelvovia.doc.IDocument;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.objects.BaseObject;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StructDocRecursiveChangeCommand  {
	private static Log mLogger = LogFactory.getFactory().getInstance(StructDocRecursiveChangeCommand.class);
	private Get1CDocumentCommand injectedGet1CDocCommand;
	private StructDocRecursiveChangeCommand injectedStructDocRecursiveChangeCommand;
	/**
	 * Shared with the child walkers; if it is unset and children exist, IllegalStateException is
	 * thrown before any document changes.
	 */
	private IChangeCommand changeCmd;

	/**
	 * Runs the change command on all children first and then on startAtDoc.
	 */
	public void recursiveChange(IDocument startAtDoc, boolean includeDeleted,XWikiContext context) throws XWikiException {
		// includeDeleted is passed unchanged to every level of the walk.
		List<BaseObject> children = startAtDoc.getChildren(includeDeleted, context);
		mLogger.trace("recursiveChange: found children ["+children.size()+"] for doc ["+startAtDoc.getFullName()+"].");
		if (children.size() > 0) {
			Get1CDocumentCommand getDocumentCmd = getGet1CDocCommand();
			// One child walker per level is reused for all siblings; it has nothing injected, so
			// it creates fresh collaborators in turn.
			StructDocRecursiveChangeCommand recursiveSCcmd = getNewStructDocRecursiveChangeCmd();
			for (BaseObject child : children) {
				mLogger.debug("recursiveChange: executing recursiveStatusChange on ["+startAtDoc.getFullName()+"->"+child.getName()+"].");
				// Each child is loaded by its object name in the parent's language; for example, a
				// German main document fetches German children.
				recursiveSCcmd.recursiveChange(getDocumentCmd.get1CDocument(child.getName(), startAtDoc.getDocLanguage(), context), includeDeleted,context);
			}
		}
		mLogger.debug("recursiveChange: after children now executing changeStatus on ["+startAtDoc.getFullName()+"].");
		// An XWikiException while loading any descendant propagates and stops the walk before this
		// document is changed.
		getChangeCommand().run(startAtDoc, context);
	}
	
	public void setChangeCommand(IChangeCommand changeCmd) {
		this.changeCmd = changeCmd;
	}
	
	IChangeCommand getChangeCommand() {
		if (changeCmd == null) {
			throw new IllegalStateException("change command not initalized. Please call setChangeCommand before issue a recursiveChange.");
		}
		return changeCmd;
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
	
	public void inject_StructDocRecursiveChangeCommand(StructDocRecursiveChangeCommand  injected_command) {
		injectedStructDocRecursiveChangeCommand = injected_command;
	}
	
	StructDocRecursiveChangeCommand getNewStructDocRecursiveChangeCmd() {
		if (injectedStructDocRecursiveChangeCommand != null) {
			return injectedStructDocRecursiveChangeCommand;
		}
		StructDocRecursiveChangeCommand newStructDocRecChangeCmd = new StructDocRecursiveChangeCommand();
		// Only newly created walkers receive the command here; an injected walker must already
		// have its own.
		newStructDocRecChangeCmd.setChangeCommand(getChangeCommand());
		return newStructDocRecChangeCmd;
	}
}
