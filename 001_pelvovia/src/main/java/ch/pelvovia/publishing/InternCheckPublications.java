/*
 * Decides when Pelvovia author documents get an intern publication, both for the base class's bulk
 * run and in response to wiki document events. For the bulk run, getDocIdsToCheck turns an HQL
 * search into a set of document statuses. For events, onEvent wraps the saved, updated or deleted
 * document and passes it to handleSaveDocEvent. That method drops saves whose language differs
 * from the context language and maps an intern publication back to its author's document. It then
 * either propagates a change of an InfoObjects or Variables page to the documents that include it,
 * or checks the document itself. After each single check, checkOneDocNow forces an update of a
 * struct document's parent, and forceUpdate marks the stored publication state and rechecks.
 */
package ch.pelvovia.publishing;

import ch.pelvovia.doc.Document;
import ch.pelvovia.doc.IDocument;
import ch.pelvovia.doc.IStatus;
import ch.pelvovia.doc.cmd.Get1CDocumentCommand;
import ch.pelvovia.events.ExternalDocChangeEvent;
import ch.pelvovia.events.ListenerRegistery;
import ch.pelvovia.infoobject.IInfoObject;
import ch.pelvovia.infoobject.InfoObject;
import ch.pelvovia.plugin.PelvoviaPlugin;

import com.xpn.xwiki.XWikiContext;
import com.xpn.xwiki.XWikiException;
import com.xpn.xwiki.criteria.impl.RevisionCriteria;
import com.xpn.xwiki.doc.XWikiDocument;
import com.xpn.xwiki.objects.BaseObject;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xwiki.component.annotation.Component;
import org.xwiki.observation.EventListener;
import org.xwiki.observation.event.DocumentDeleteEvent;
import org.xwiki.observation.event.DocumentSaveEvent;
import org.xwiki.observation.event.DocumentUpdateEvent;
import org.xwiki.observation.event.Event;

/**
 * The component hint is the same string that getName returns.
 */
@Component("internalPublication")
public class InternCheckPublications extends AbstractCheckPublications
    implements EventListener {

  /**
   * One logger is shared by all instances and handed to the base class through getLogger.
   */
  private static Log mLogger = LogFactory.getFactory().getInstance(
      InternCheckPublications.class);

  /**
   * Filled lazily by getIO unless set first through inject_InfoObject; once set, every later call
   * reuses it.
   */
  private IInfoObject infoObjectInstance;

  /**
   * Stays null unless inject_get1Ccmd is called; get1Cdoc only goes through the command when it is
   * set.
   */
  private Get1CDocumentCommand injected_get1Ccmd;

  @Override
  protected Set<IStatus> getDocIdsToCheck(XWikiContext context)
      throws XWikiException {
    // Statuses are collected in a HashSet, so equal statuses coming from a document and its
    // translations end up in the set once.
    HashSet<IStatus> docStatusSet = new HashSet<IStatus>();
    for (String docName : getDocNames(context)) {
      getLogger().debug("getDocIdsToCheck: checking " + docName);
      // The default-language document is always added; its translations are added only when it is
      // not itself a publication.
      IDocument manDoc = getPelvoviaPlugin(context).getPelvoviaDocument(
          docName, context.getWiki().getDefaultLanguage(context), context);
      addToSet(docStatusSet, manDoc, context);
      if (!manDoc.isPublication()) {
        for (String lang : manDoc.getMainXWikiDocument(context).getTranslationList(
            context)) {
          IDocument manLangDoc = getPelvoviaPlugin(context)
              .getPelvoviaDocument(docName, lang, context);
          addToSet(docStatusSet, manLangDoc, context);
        }
      }
    }
    getLogger().debug(
        "getDocIdsToCheck returning set of " + docStatusSet.size());
    return docStatusSet;
  }

  /**
   * Documents without a status are logged at info level and left out, so they never reach the base
   * class's check.
   */
  private void addToSet(HashSet<IStatus> docStatusSet, IDocument manLangDoc,
      XWikiContext context) {
    IStatus latestStatus = manLangDoc.getStatus(context);
    if (latestStatus != null) {
      docStatusSet.add(latestStatus);
    } else {
      getLogger().info("addToSet failed for [" + manLangDoc.getFullName()
          + "] because no" + " status found. ");
    }
  }

  private List<String> getDocNames(XWikiContext context) throws XWikiException {
    // Each row of the HQL result is a document full name, which is why the result can be used
    // directly as a list of names.
    return context.getWiki().search(getInternHQL(), context);
  }

  String getInternHQL() {
    // Selects only default-language documents with a Pelvovia.MetaDataClass object whose status
    // is set and not deleted and whose language is empty or null; WebPreferences pages are
    // excluded.
    return "select doc.fullName from XWikiDocument as doc, BaseObject as obj, "
        + "Pelvovia.MetaDataClass as meta " + "where doc.translation=0 "
        + "and doc.name <> 'WebPreferences' "
        + "and obj.name=doc.fullName "
        + "and obj.className='Pelvovia.MetaDataClass' "
        + "and meta.id.id=obj.id " + "and meta.status<>'Stati.Deleted' "
        + "and meta.status<>'' " + "and not (meta.status is null) "
        + "and (meta.language = ''"
        + "  or meta.language is null)";
    // TODO move to configuration object so it is manipulatable
  }

  @Override
  protected boolean shouldBePublished(Date now, IDocument doc,
      IStatus lastMajorStatus, XWikiContext context) {
    try {
      // If fetching the main document throws, the catch below logs it and the method falls through
      // to return false.
      XWikiDocument mainDoc = doc.getMainXWikiDocument(context);
      // Without a Pelvovia.MetaDataClass object on the main document nothing is published;
      // struct document parts skip the folder check.
      if ((mainDoc != null) && (mainDoc.getObject(
          "Pelvovia.MetaDataClass", false, context) != null)) {
        if (doc.isPartOfStructDoc(context)) {
          return true;
        } else {
          // Documents outside a struct document must also be in a space that is linked as a folder
          // in the navigation.
          return isFolderLinkedInNavigation(doc, context);
        }
      } else {
        getLogger().debug("shouldBePublished: no, because mainDoc [" + mainDoc
            + "] has no" + " Pelvovia MetaData Objekt OR ContentDoc does"
            + " not exist for DocSpace. [" + doc.getFullName() + "]");
      }
    } catch (XWikiException exp) {
      getLogger().warn("Cannot get main document for " + doc.getFullName(), exp);
    }
    return false;
  }

  /**
   * The doc needs additionally to be a folder. If there is a Content document
   * with menuItem objects for the doc's space it is supposed to be a folder.
   */
  boolean isFolderLinkedInNavigation(IDocument doc, XWikiContext context) {
    try {
      // A struct document part is judged by its struct main document, so all parts of one struct
      // document share one answer.
      if (doc.isPartOfStructDoc(context)) {
        doc = new Document(doc.getStructMainDocument(context));
      }
      if ((doc == null) || (doc.getMainXWikiDocument(context) == null)) {
        return false;
      }
      // For example, a main document in space "Manual" requires "Content.Manual" to exist and to
      // carry a Celements2.MenuItem object.
      String contentDocFullName = getContentDocFullName(doc
          .getMainXWikiDocument(context));
      try {
        // A missing content document means the space is not a folder, so the document is neither
        // published nor checked on save.
        if (!(context.getWiki().exists(contentDocFullName, context))) {
          getLogger().debug("isFolderLinkedInNavigation: no,"
              + " ContentDoc does not exist. [" + doc.getFullName() + "]");
          return false;
        }
        XWikiDocument contentDoc = context.getWiki().getDocument(
            contentDocFullName, context);
        if ((contentDoc == null)
            || (contentDoc.getObject("Celements2.MenuItem", false, context) == null)) {
          getLogger().debug("isFolderLinkedInNavigation: no,"
              + " ContentDoc has no MenuItem object. [" + doc.getFullName()
              + "]");
          return false;
        } else {
          return true;
        }
      } catch (XWikiException exp) {
        // A failure to load the content document counts as "not linked" rather than propagating
        // the exception.
        getLogger().warn("Cannot get Content document for " + contentDocFullName,
            exp);
        return false;
      }
    } catch (XWikiException exp) {
      getLogger().warn("Cannot get main document for " + doc.getFullName(), exp);
      return false;
    }
  }

  /**
   * Null yields null; both callers here check the main document for null before calling.
   */
  String getContentDocFullName(XWikiDocument mainDoc) {
    if (mainDoc != null) {
      return "Content." + mainDoc.getSpace();
    }
    return null;
  }

  @Override
  protected Log getLogger() {
    return mLogger;
  }

  // ///////////////////////////////////////////////////////
  // EventListener Interface Methods and Initialization
  // ///////////////////////////////////////////////////////

  public List<Event> getEvents() {
    getLogger().info(
        "getEvents: registering for update, save and delete events.");
    // Subscribes to three event types; every one of them ends in the same handleSaveDocEvent path.
    return Arrays.asList(new DocumentUpdateEvent(),
        new DocumentSaveEvent(), new DocumentDeleteEvent());
  }

  public String getName() {
    return "internalPublication";
  }

  /**
   * The source is cast to XWikiDocument without a check, so any other source type throws a
   * ClassCastException.
   */
  public void onEvent(Event event, Object source, Object data) {
    XWikiDocument document = (XWikiDocument) source;
    // Without an XWikiContext as the event data, the event is only logged as fatal and nothing
    // else happens.
    if (data instanceof XWikiContext) {
      getLogger().info(
          "onEvent: " + event + " checking document [" + document.getFullName()
              + ", " + document.getLanguage() + "].");
      XWikiContext context = (XWikiContext) data;
      handleSaveDocEvent(get1Cdoc(document, context), context);
    } else {
      getLogger().fatal(
          "FATAL: Failed to get context object to internal publish ["
              + document.getFullName() + "].");
    }
  }

  /**
   * Setting a command makes get1Cdoc resolve documents through it instead of wrapping the event
   * document directly.
   */
  void inject_get1Ccmd(Get1CDocumentCommand mock1Ccmd) {
    injected_get1Ccmd = mock1Ccmd;
  }

  IDocument get1Cdoc(XWikiDocument document, XWikiContext context) {
    if (injected_get1Ccmd != null) {
      try {
        // The language comes from wrapping the document first; if the command throws, the code
        // falls back to the plain wrapper below.
        return injected_get1Ccmd.get1CDocument(document.getFullName(),
            new Document(document).getDocLanguage(), context);
      } catch (XWikiException exp) {
        mLogger.error("Failed to get1Cdoc! This should not be run at runtime!!!", exp);
      }
    }
    return new Document(document);
  }

  /**
   * handleSaveDocEvent <br>
   * <br>
   * Checks if any changes should be published.<br>
   * <table border="1">
   * <tr>
   * <td></td>
   * <td>if same as context language</td>
   * <td>if not same as context language</td>
   * </tr>
   * <tr>
   * <td>if same as context language</td>
   * <td>regular save -> check publications</td>
   * <td>save + phantomjump -> ignore (e.g. scheduler)</td>
   * </tr>
   * <tr>
   * <td>if not same as context language</td>
   * <td>cross-save / phantom-save (out of edit) -> ignore</td>
   * <td>save during node merge -> ignore (important for parents of
   * deleted docs)</td>
   * </tr>
   * </table>
   * 
   * @param doc
   * @param context
   */
  void handleSaveDocEvent(IDocument doc, XWikiContext context) {
    getLogger().debug(
        "handleSaveDocEvent for [" + doc.getFullName() + ","
            + doc.getDocLanguage() + "] with context lang ["
            + context.getLanguage() + "].");
    // A null context language or one that differs from the document's counts as a phantom save and
    // is ignored. For example, context "de" with document "fr" does nothing.
    if (!isPhantomSave(doc, context)) {
      // The author's document replaces an intern publication before the prefix tests, so the tests
      // and the later checks run on the author's side.
      doc = reduceToAuthorsDoc(doc, context);
      // TODO maybe if Info-Object or Variables, just mark, but do not react immediately
      if (doc.getFullName().startsWith("InfoObjects.")
          || doc.getFullName().startsWith("Variables.")) {
        // Changes to InfoObjects or Variables pages do not trigger a check of the page itself;
        // they update the documents that include them.
        upatedDocsUsingIO(new Date(), doc, context);
      } else if (isFolderLinkedInNavigation(doc, context)) {
        checkOneDoc(new Date(), doc, context);
      }
    }
  }

  @Override
  void checkOneDocNow(Date now, IDocument doc, XWikiContext context) {
    try {
      // The finally block makes the parent update run even when the base check throws; the
      // exception still propagates afterwards.
      super.checkOneDocNow(now, doc, context);
    } finally {
      doc = reduceToAuthorsDoc(doc, context);
      // InfoObjects and Variables pages never cause a parent update.
      if (!doc.getFullName().startsWith("InfoObjects.")
          && !doc.getFullName().startsWith("Variables.")) {
        checkForStructDocParentUpdate(doc, context);
      }
    }
  }

  IDocument reduceToAuthorsDoc(IDocument doc, XWikiContext context) {
    mLogger.debug("handleSaveDocEvent: check if [" + doc.getFullName()
        + "] isintern [" + doc.isInternPublication()
        + "] and part of StructDoc [" + doc.isPartOfStructDoc(context) + "].");
    IDocument manDoc = doc;
    // Only intern publications inside a struct document are mapped; any other document is returned
    // unchanged.
    if (doc.isInternPublication() && doc.isPartOfStructDoc(context)) {
      // Strips the "-i" that ends the space to reach the author's document behind an intern
      // publication, e.g. "Manual-i.Page" becomes "Manual.Page"; if the lookup fails the
      // publication itself is returned.
      String docFullName = doc.getFullName().replaceFirst("-i\\.", ".");
      try {
        manDoc = getPelvoviaPlugin(context).getPelvoviaDocument(docFullName,
            doc.getDocLanguage(), context);
      } catch (XWikiException e) {
        mLogger.error("Failed to change to docFullName", e);
      }
    }
    return manDoc;
  }

  void checkForStructDocParentUpdate(IDocument doc, XWikiContext context) {
    // Only struct document parts with a non-empty parent qualify; the parent is looked up in the
    // child's language and force-updated.
    if (doc.isPartOfStructDoc(context) && !"".equals(doc.getParent(context))) {
      mLogger.debug("handleSaveDocEvent: updating parent ["
          + doc.getParent(context) + "] for [" + doc.getFullName()
          + "] and language [" + doc.getDocLanguage() + "].");
      try {
        IDocument parentDoc = getPelvoviaPlugin(context)
            .getPelvoviaDocument(doc.getParent(context), doc.getDocLanguage(),
                context);
        forceUpdate(parentDoc, context);
      } catch (XWikiException exp) {
        mLogger.error("Failed to publish parent of " + doc.getFullName(), exp);
      }
    }
  }

  boolean isPhantomSave(IDocument doc, XWikiContext context) {
    // A null context language also counts as a phantom save, and the check also guards the equals
    // call against null.
    return ((context.getLanguage() == null) || (!context.getLanguage().equals(
        doc.getDocLanguage())));
  }

  private PelvoviaPlugin getPelvoviaPlugin(XWikiContext context) {
    // The plugin is looked up under the name "pelvovia" and cast without a check.
    return (PelvoviaPlugin) context.getWiki().getPlugin("pelvovia", context);
  }

  private ListenerRegistery getListenerRegistery(XWikiContext context) {
    return ((PelvoviaPlugin) context.getWiki().getPlugin("pelvovia",
        context)).getEventListenerRegistery();
  }

  void upatedDocsUsingIO(Date now, IDocument doc, XWikiContext context) {
    // Every document that includes the changed page as an element is visited in the changed page's
    // language. Including pages that are themselves InfoObjects pages are followed recursively.
    for (String docFullname : getIO(context).getDocsIncludingElement(
        doc.getFullName(), null, context)) {
      try {
        if (docFullname.startsWith("InfoObjects.")) {
          upatedDocsUsingIO(now, getPelvoviaPlugin(context)
              .getPelvoviaDocument(docFullname, doc.getDocLanguage(), context),
              context);
        } else {
          IDocument manDoc = getPelvoviaPlugin(context).getPelvoviaDocument(
              docFullname, doc.getDocLanguage(), context);
          IStatus currentStatus = manDoc.getStatus(context);
          // A released document gets a change event carrying the page's previous revision; any
          // other status, or none, leads to forceUpdate followed by checkOneDoc.
          if ((currentStatus != null) && (currentStatus.getSystemStatus().equals(
              "released"))) {
            // Loads the changed page as it was at the previous revision, so the event carries the
            // before and after versions together.
            XWikiDocument ioXdocBefore = context.getWiki().getDocument(
                doc.getXWikiDocument(), getPreviousRevision(doc, context),
                context);
            getListenerRegistery(context).notifyEvent(
                new ExternalDocChangeEvent(get1Cdoc(ioXdocBefore, context), doc,
                    manDoc, context));
          } else {
            forceUpdate(manDoc, context);
            checkOneDoc(now, manDoc, context);
          }
        }
      } catch (XWikiException exep) {
        // A failure for one including document is logged, and the loop goes on with the next.
        getLogger().warn(
            "IO changed -> failed to republish [" + docFullname + "].", exep);
      }
    }
  }

  // XXX pls check if there is also a compareWith() method that could simplify
  // the code 
  private String getPreviousRevision(IDocument doc, XWikiContext context) {
    RevisionCriteria criteria = new RevisionCriteria(null, null, null, true);
    List<String> revisions = null;
    try {
      revisions = doc.getXWikiDocument().getRevisions(criteria, context);
    } catch (XWikiException e) {
      // After an error the list stays null, so the current version is used below.
      mLogger.error(e);
    }
    String previousRevision = null;
    if ((revisions != null) && (revisions.size() > 1)) {
      // The second-to-last entry is taken; for example, with revisions [1.1, 1.2, 1.3] the result
      // is 1.2.
      previousRevision = revisions.get(revisions.size() - 2);
    } else {
      // Without a revision list, or with a single revision, the current version is used, so the
      // before and after documents are the same revision.
      previousRevision = doc.getXWikiDocument().getVersion();
    }
    return previousRevision;
  }

  private BaseObject getPublishedDocStateObj(IDocument manPubDoc,
      XWikiContext context) {
    try {
      // Picks the Pelvovia.PublishedDocStateClass object whose "language" field equals the
      // document's language; a lookup failure yields null.
      return manPubDoc.getMainXWikiDocument(context).getObject(
          "Pelvovia.PublishedDocStateClass", "language",
          manPubDoc.getDocLanguage(), false);
    } catch (XWikiException exp) {
      getLogger().warn(
          "failed to get MainXWikiDocument for " + manPubDoc.getFullName(), exp);
      return null;
    }
  }

  public void forceUpdate(IDocument manDoc, XWikiContext context) {
    try {
      // The published document is found through its recursive intern-published name, in the same
      // language as the author's document.
      IDocument manPubDoc = getPelvoviaPlugin(context).getPelvoviaDocument(
          manDoc.getInternPublishedRecursiveDocFullName(),
          manDoc.getDocLanguage(), context);
      BaseObject pubStateObj = getPublishedDocStateObj(manPubDoc, context);
      if (pubStateObj != null) {
        // Overwrites the recorded revision with a marker string, then saves the publication's main
        // document as a minor edit and checks the author's document again.
        pubStateObj.setStringValue("revision", "externalUpdateNeeded");
        context.getWiki().saveDocument(manPubDoc.getMainXWikiDocument(context),
            "force update for external changes.", true, context);
        checkOneDoc(new Date(), manDoc, context);
      } else {
        // Without a matching state object, nothing is saved or checked; only a warning is logged.
        getLogger().warn(
            "Failed to forceUpdate "
                + manDoc.getInternPublishedRecursiveDocFullName()
                + " because pubStateObj not found.");
      }
    } catch (XWikiException exp) {
      getLogger().warn(
          "Failed to forceUpdate "
              + manDoc.getInternPublishedRecursiveDocFullName(), exp);
    }
  }

  /**
   * Once set, getIO returns this instance instead of looking one up.
   */
  void inject_InfoObject(IInfoObject testInfoObjectInstance) {
    infoObjectInstance = testInfoObjectInstance;
  }

  private IInfoObject getIO(XWikiContext context) {
    if (infoObjectInstance == null) {
      infoObjectInstance = InfoObject.getInstance(context);
    }
    return infoObjectInstance;
  }

  @Override
  protected boolean isHandleDocument(IDocument doc, XWikiContext context) {
    // Publications themselves are excluded, so the base class only handles author documents.
    return !doc.isPublication();
  }

}
