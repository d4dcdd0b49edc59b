/*
 * Applies one group's rights to every struct document found in a content folder. run queries the
 * store for the fullnames of documents in the space named after the folder document. It loads each
 * one through a Get1CDocumentCommand, and for each that belongs to a struct document it hands that
 * struct document's space to each ISetStructDocRights command in turn.
 */
package ch.pelvovia.rights.set;

import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.cmd.Get1CDocumentCommand;
import ch.pelvovia.util.XWikiDocMutationAggregator;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SetStructDocumentRights extends AbstractSetCommand {

	private List<ISetStructDocRights>	setRightsCmds;

	private Get1CDocumentCommand		onecGetDocCmd;

	public SetStructDocumentRights(
			XWikiDocMutationAggregator docAggregator) {
		super(docAggregator);
	}

	@Override
	public void run(BaseObject manRightObj, XWikiDocument contentFolderDoc,
			XWikiContext context)
			throws XWikiException {
		if (manRightObj != null) {

			List<String> paramList = new ArrayList<String>();
			paramList.add(contentFolderDoc.getName());

			// The single parameter fills doc.web=? in the query tail, so the folder document's
			// name is used as the space name.
			List<String> fullnames =
					context
							.getWiki()
							.getStore()
							.searchDocumentsNames(
									getHQL_DocumentsInFolder(), paramList, context);

			Iterator<String> it = fullnames.iterator();
			while (it.hasNext())	 {
				String docFN = it.next();
				IDocument readOnlyDoc = get1cDocCmd().get1CDocument(docFN, context);
				
				if (readOnlyDoc.isPartOfStructDoc(context)) {
					// Several documents of one struct space make this run once per document; each
					// command removes the group's old objects before adding one, so repeats
					// replace entries instead of piling them up.
					for (ISetStructDocRights rightCmd: getSetRightsCmds()) {
						rightCmd.runSetStructDocRights(manRightObj, 
								readOnlyDoc.getStructDocSpace(context), context);
					}
				}
			}
			
		}
	}
		
	void inject_get1cDocCmd(Get1CDocumentCommand mock_get1cDocCmd) {
		onecGetDocCmd = mock_get1cDocCmd;
	}

	Get1CDocumentCommand get1cDocCmd() {
		// Created on first use and reused after that; inject_get1cDocCmd can replace it
		// beforehand.
		if (onecGetDocCmd == null) {
			onecGetDocCmd = new Get1CDocumentCommand();
		}
		return onecGetDocCmd;
	}

	void inject_setRightsCmds(List<ISetStructDocRights> mock_setRightsCmds) {
		setRightsCmds = mock_setRightsCmds;
	}
	
	/**
	 * Built lazily unless a list was injected; the order is content folder, internal publication,
	 * then external publication.
	 */
	List<ISetStructDocRights> getSetRightsCmds() {
		if (setRightsCmds == null) {
			setRightsCmds = new ArrayList<ISetStructDocRights>(3);
			setRightsCmds.add(new SetContentFolderRights(getDocAggregator()));
			setRightsCmds.add(new SetInternPublicationFolderRights(getDocAggregator()));
			setRightsCmds.add(new SetExternalPublicationRights(getDocAggregator()));
		}
		return setRightsCmds;
	}

	// HQL tail selecting the non-deleted, default-language documents of one space
	String getHQL_DocumentsInFolder() {

		// Also skips the space's WebPreferences page and requires a Pelvovia.MetaDataClass object
		// whose status is set.
		return ", BaseObject as obj, Pelvovia.MetaDataClass as meta"
				+ " where doc.web=?"
				+ " and doc.translation=0"
				+ " and doc.name <> 'WebPreferences'"
				+ " and obj.name=doc.fullName"
				+ " and obj.className='Pelvovia.MetaDataClass'"
				+ " and meta.id.id=obj.id"
				+ " and meta.status<>'Stati.Deleted'"
				+ " and meta.status<>''" + " and not (meta.status is null)"
				+ " and (meta.language = '' or meta.language is null)";
	}
}
