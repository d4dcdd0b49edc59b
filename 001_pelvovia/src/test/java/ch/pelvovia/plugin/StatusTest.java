/*
 * Tests the status of a managed page: its current entry, its history, and the rules on who may set
 * which status. setUp defines three status types. Each has a German name, an action name equal to
 * that name plus an exclamation mark, a system status and the group that may set it; the third has
 * no group. Status entries are written straight to the Hibernate store, so the tests control
 * versions and next authors exactly.
 */
package ch.pelvovia.plugin;

import static ch.pelvovia.TestWiki.addObject;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ch.pelvovia.TestWiki;
import ch.pelvovia.api.DocumentApi;
import ch.pelvovia.api.StatusApi;
import ch.pelvovia.doc.StatusNode;
import ch.pelvovia.doc.StatusNodeId;
import ch.pelvovia.store.StatusHibernateStore;

import com.xpn.xwiki.XWikiContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class StatusTest {

  private XWikiContext context;

  private PelvoviaPluginApi api;

  @Before
  public void setUp() throws Exception {
    context = TestWiki.start();
    api = (PelvoviaPluginApi) context.getWiki().getPluginApi("pelvovia", context);
    addStatus("Stati.Draft", "Entwurf", "draft", "XWiki.Authors");
    addStatus("Stati.Released", "Freigegeben", "released", "XWiki.Approvers");
    addStatus("Stati.Active", "Aktiv", "active", "");
  }

  private void addStatus(String fullName, String name, String systemStatus, String groups)
      throws Exception {
    addObject(fullName, "Pelvovia.StatusTypeClass", context, "statusname", name, "actionname",
        name + "!", "system_status", systemStatus, "maysetstatus", groups);
  }

  /**
   * Keys the entry by document id and version [major, minor]. The next author is built from both
   * numbers, so 1 and 1 give XWiki.Next11. The revision string is stored as given and is separate
   * from the version.
   */
  private void storeStatus(long docId, int major, int minor, String status, String systemStatus,
      String revision) throws Exception {
    StatusNode node = new StatusNode();
    node.setId(new StatusNodeId(docId, new Integer[] { major, minor }));
    node.setStatus(status);
    node.setSystemStatus(systemStatus);
    node.setRevision(revision);
    node.setNext_author("XWiki.Next" + major + minor);
    StatusHibernateStore.getInstance().saveStatusNode(node, true, context);
  }

  @Test
  public void testStatusAndHistory() throws Exception {
    // A default-language metadata object makes the page managed; its id keys the status entries.
    long docId = addObject("Space.Page", "Pelvovia.MetaDataClass", context, "language", "")
        .getId();
    storeStatus(docId, 0, 1, "Stati.Draft", "draft", "1.1");
    storeStatus(docId, 1, 0, "Stati.Released", "released", "1.2");
    storeStatus(docId, 1, 1, "Stati.Draft", "draft", "1.3");
    DocumentApi doc = api.getPelvoviaDocument("Space.Page");
    // The current status, version and next author all come from the 1.1 entry, even though its
    // revision is 1.3.
    assertEquals("Stati.Draft", doc.getStatus());
    assertEquals("draft", doc.getSystemStatus());
    assertEquals("1.1", doc.getStatusVersion());
    assertEquals("XWiki.Next11", doc.getNextAuthor());
    List<StatusApi> history = doc.getStatusHistory();
    // History runs newest first.
    assertEquals(Arrays.asList("1.1", "1.0", "0.1"), Arrays.asList(history.get(0).getVersion(),
        history.get(1).getVersion(), history.get(2).getVersion()));
    assertEquals(1, doc.getDocVersionen().size());
    StatusApi previous = doc.getPreviousVersionStatusObj();
    // The previous version is the released 1.0 entry, with its names taken from its status type.
    assertEquals("1.0", previous.getVersion());
    assertEquals("Freigegeben", previous.getStatusName());
    assertEquals("Freigegeben!", previous.getActionName());
    assertEquals("Space.Page", previous.getDocument().getFullName());
    // A page without metadata has an empty status.
    assertEquals("", api.getPelvoviaDocument("Space.Other").getStatus());
  }

  @Test
  public void testStatusesAUserMaySet() throws Exception {
    // Status actions for the Manual page type: draft and active need the edit level, released
    // needs no level.
    addObject("PageTypes.Manual", "Pelvovia.StatusActionClass", context, "action",
        "Stati.Draft", "levels", Arrays.asList("edit"), "groups", "XWiki.Authors");
    addObject("PageTypes.Manual", "Pelvovia.StatusActionClass", context, "action",
        "Stati.Active", "levels", Arrays.asList("edit"), "groups", "XWiki.Authors");
    addObject("PageTypes.Manual", "Pelvovia.StatusActionClass", context, "action",
        "Stati.Released", "levels", Arrays.asList(), "groups", "XWiki.Approvers");
    // Without the flag only draft is offered. With the flag, active, whose system status is
    // reserved, is offered too. Released appears in neither set.
    assertEquals(new HashSet<String>(Arrays.asList("Stati.Draft")),
        api.getAvailableStatus("PageTypes.Manual", false));
    assertEquals(new HashSet<String>(Arrays.asList("Stati.Draft", "Stati.Active")),
        api.getAvailableStatus("PageTypes.Manual", true));
    assertTrue(api.isReservedSystemStatus("Stati.Active"));
    // An unknown status counts as reserved; draft does not.
    assertTrue(api.isReservedSystemStatus("Stati.Unknown"));
    assertFalse(api.isReservedSystemStatus("Stati.Draft"));
    addObject("XWiki.Authors", "XWiki.XWikiGroups", context, "member", "XWiki.Anna");
    context.setUser("XWiki.Anna");
    // Membership in XWiki.Authors allows forwarding in draft; released belongs to another group,
    // and active has no group at all.
    assertTrue(api.userMayForwardInStatus("Stati.Draft"));
    assertFalse(api.userMayForwardInStatus("Stati.Released"));
    assertFalse(api.userMayForwardInStatus("Stati.Active"));
    // A user outside the group, written with a wiki prefix, may not forward in draft.
    context.setUser("xwiki:XWiki.Max");
    assertFalse(api.userMayForwardInStatus("Stati.Draft"));
    // Without metadata the status object is null, where getStatus gave an empty string.
    assertNull(api.getPelvoviaDocument("Space.None").getStatusObj());
  }

}
