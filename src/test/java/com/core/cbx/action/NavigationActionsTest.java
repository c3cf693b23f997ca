/*
 * Exercises navigation actions through ActionDispatcher against a test database that start
 * prepares once: a NAVI user logged in as navigator, three navigation modules and two module-level
 * defaults. Each test saves its own records, runs an action context through
 * ActionDispatcher.execute, and reads the outcome back either from the context's result values via
 * run and keys or from DynamicEntityModel lookups. The tests share the database and the login, so
 * records one test saves stay visible to the others. loadsAndDeletesFavorites briefly switches the
 * login to navigator2, so that a favorite saved by another user can be checked as not listed for
 * navigator.
 */
package com.core.cbx.action;

import static com.core.cbx.action.ActionDispatcherTest.list;
import static com.core.cbx.action.ActionDispatcherTest.record;
import static com.core.cbx.action.ActionDispatcherTest.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.cbx.TestDatabase;
import com.core.cbx.action.actionContext.DelFavorite;
import com.core.cbx.action.actionContext.GetInstantNotification;
import com.core.cbx.action.actionContext.GetNonTransactedCommand;
import com.core.cbx.action.actionContext.LoadFavorites;
import com.core.cbx.action.actionContext.LoadNaviEntries;
import com.core.cbx.action.actionContext.ReceiveInstantNotification;
import com.core.cbx.action.actionContext.ViewSetAsDefault;
import com.core.cbx.action.workerAction.LockDocWorkerAction;
import com.core.cbx.action.workerAction.UnlockDocWorkerAction;
import com.core.cbx.command.entity.Command;
import com.core.cbx.command.producer.NonTransactedCommandProducer;
import com.core.cbx.common.type.DateTime;
import com.core.cbx.data.DynamicEntityModel;
import com.core.cbx.data.entity.DynamicEntity;
import com.core.cbx.locking.service.DocLockManager;
import com.core.cbx.security.AuthenticationUtil;
import com.core.cbx.startup.BaseStartUp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Favorites, navigation defaults and instant notifications, each through ActionDispatcher, as a
 * user of the domain NAVI.
 */
public class NavigationActionsTest {
    /**
     * Id of the navigator user, set in start and used as the recipient of the instant
     * notifications.
     */
    private static String userId;

    @BeforeClass
    public static void start() throws Exception {
        TestDatabase.start();
        // Cleared so that a value left in this JVM by another test class does not reach
        // BaseStartUp.run; CommandListenerTest, for one, sets it to true.
        System.clearProperty("cbx.backendProcess");
        BaseStartUp.run();
        userId = save("User", "loginId", "navigator", "domainId", "NAVI").getId();
        // Logged in before the modules and defaults are saved, and logged in for every test until
        // logout.
        AuthenticationUtil.login("navigator");
        // Entries are saved out of seq order (3, 1, 2), so loading can be seen to sort them:
        // orderDraft, orderOpen, orderList.
        save("NaviModule", "id", "naviOrders", "entries", list(entry("orderList", 3L), entry("orderDraft", 1L),
                entry("orderOpen", 2L)));
        // A module with no entries, for the empty-list case.
        save("NaviModule", "id", "naviEmpty");
        // Saved with domainId "/" rather than NAVI; the assertion on it calls this the global
        // domain.
        save("NaviModule", "id", "naviStock", "domainId", "/", "entries", list(entry("stockLow", 2L),
                entry("stockAll", 1L)));
        // Module-level defaults: stockLow for naviStock and orderOpen for naviOrders.
        // LoadNaviEntries marks these with * until a user default replaces them.
        save("NaviDefault", "naviType", "NaviEntry", "naviRegion", "naviStock", "naviId", "stockLow");
        save("NaviDefault", "naviType", "NaviEntry", "naviRegion", "naviOrders", "naviId", "orderOpen");
    }

    @AfterClass
    public static void logout() {
        AuthenticationUtil.logout();
    }

    /**
     * An unsaved NaviEntry record, for embedding in a module's entries list.
     */
    private static DynamicEntity entry(String naviEntryId, long seq) throws Exception {
        return record("NaviEntry", "naviEntryId", naviEntryId, "seq", seq);
    }

    private static Object run(BaseActionContext context) throws Exception {
        // Runs synchronously, so the value the action stored under result can be read straight
        // after.
        ActionDispatcher.execute(context);
        return context.getResultValue("result");
    }

    /** The key of each record, with "*" after the one marked as default. */
    private static List<String> keys(Object records, String field) {
        // Boolean.TRUE.equals counts a missing or null isDefault as not default. For example,
        // entries orderDraft and orderOpen with isDefault true give [orderDraft, orderOpen*].
        List<String> keys = new ArrayList<String>();
        for (DynamicEntity entity : (List<DynamicEntity>) records) {
            keys.add(entity.getString(field) + (Boolean.TRUE.equals(entity.get("isDefault")) ? "*" : ""));
        }
        return keys;
    }

    private static DynamicEntity favorite(String name, String type, String module, long seq, String refId)
            throws Exception {
        // Saved under whoever is logged in at the time; refId can link the favorite to a saved
        // View.
        return save("Favorite", "name", name, "type", type, "naviModuleId", module, "seq", seq, "refId", refId);
    }

    @Test
    public void loadsAndDeletesFavorites() throws Exception {
        // The view that the second favorite refers to; deleting that favorite with true is
        // expected to delete this view as well.
        String viewId = save("View", "name", "open orders").getId();
        favorite("first", "favosearch", "naviOrders", 1L, null);
        DynamicEntity second = favorite("second", "favosearch", "naviOrders", 2L, viewId);
        DynamicEntity third = favorite("third", "favosearch", "naviOrders", 3L, null);
        // In another module, so only the load with a blank module lists it.
        favorite("elsewhere", "favosearch", "naviShop", 4L, null);
        // Of another type, so no favosearch load lists it.
        favorite("link", "favolink", "naviOrders", 5L, null);
        // A second user's favorite of the same module and type, which must not appear in
        // navigator's lists.
        save("User", "loginId", "navigator2", "domainId", "NAVI");
        AuthenticationUtil.login("navigator2");
        favorite("other's", "favosearch", "naviOrders", 6L, null);
        // Switched back so the rest of the test runs as navigator.
        AuthenticationUtil.login("navigator");
        // With setIsFavoriteView(true), the id passed is a favorite's id, and that favorite
        // becomes navigator's default, shown below as second*.
        ViewSetAsDefault setAsDefault = new ViewSetAsDefault("naviOrders", second.getId());
        setAsDefault.setIsFavoriteView(true);
        ActionDispatcher.execute(setAsDefault);

        // Sorted by seq, descending: third (3), second (2), first (1).
        assertEquals(Arrays.asList("third", "second*", "first"),
                keys(run(new LoadFavorites("favosearch", "naviOrders")), "name"));
        // A blank module lists this user's favosearch favorites from every module, still by seq
        // descending with elsewhere (4) first. No default is marked in this list.
        assertEquals(Arrays.asList("elsewhere", "third", "second", "first"),
                keys(run(new LoadFavorites("favosearch", " ")), "name"));

        // Passing true also removes the linked View and the user default that pointed at the
        // favorite, as the two assertNull checks below confirm.
        ActionDispatcher.execute(new DelFavorite(second, true));
        ActionDispatcher.execute(new DelFavorite(third, true));
        assertEquals(Arrays.asList("first"), keys(run(new LoadFavorites("favosearch", "naviOrders")), "name"));
        assertNull(DynamicEntityModel.getEntityHeaderById("View", viewId));
        assertNull(DynamicEntityModel.findUniqueEntityBy("UserNaviDefault", "defaultNaviEntryId", second.getId(),
                false));
    }

    @Test
    public void loadsTheNavigationEntriesWithTheDefaultAndSetsTheUsersDefault() throws Exception {
        // Sorted by seq ascending, with the module default orderOpen marked.
        assertEquals(Arrays.asList("orderDraft", "orderOpen*", "orderList"),
                keys(run(new LoadNaviEntries("naviOrders")), "naviEntryId"));
        // A module without entries yields an empty list.
        assertEquals(Arrays.asList(), run(new LoadNaviEntries("naviEmpty")));
        // The module lies in the "/" domain, yet it and its default stockLow still reach a NAVI
        // user.
        assertEquals("of the global domain", Arrays.asList("stockAll", "stockLow*"),
                keys(run(new LoadNaviEntries("naviStock")), "naviEntryId"));

        // The action returns the saved user default, which takes over from the module default for
        // this user.
        DynamicEntity userDefault = (DynamicEntity) run(new ViewSetAsDefault("naviOrders", "orderList"));
        assertEquals(Arrays.asList("orderDraft", "orderOpen", "orderList*"),
                keys(run(new LoadNaviEntries("naviOrders")), "naviEntryId"));
        // No document lock is left on the user default after the action.
        assertNull("unlocked", DocLockManager.getDocLock(userDefault.getId()));

        // An unknown entry id returns the same user default record, with the same id. The list
        // then marks the first entry by seq, orderDraft.
        assertEquals(userDefault.getId(),
                ((DynamicEntity) run(new ViewSetAsDefault("naviOrders", "noSuchEntry"))).getId());
        assertEquals(Arrays.asList("orderDraft*", "orderOpen", "orderList"),
                keys(run(new LoadNaviEntries("naviOrders")), "naviEntryId"));

        // A view locked by user-demo before navigator tries to lock it.
        DynamicEntity doc = save("View", "name", "locked");
        save("DocLock", "docId", doc.getId(), "userId", "user-demo");
        LockDocWorkerAction lock = new LockDocWorkerAction(doc);
        lock.execute();
        // The lock attempt reports failure, because user-demo already holds the lock.
        assertFalse(lock.isResult());
        // Unlocking as navigator leaves user-demo's lock in place.
        new UnlockDocWorkerAction(doc).execute();
        assertEquals("user-demo", DocLockManager.getDocLock(doc.getId()).getString("userId"));
    }

    private static void send(String type, DateTime issuedOn, String... payloads) throws Exception {
        // Payloads are positional: as the assertions read them, the first is the recipient user id
        // and the second is the title.
        Command command = new Command();
        command.setCommandType(type);
        command.setIssuedOn(issuedOn);
        command.setPayloads(Arrays.asList(payloads));
        NonTransactedCommandProducer.getInstance().send(command);
    }

    @Test
    public void receivesAndShowsInstantNotificationsOldestFirst() throws Exception {
        // Issued out of time order, so showing oldest first must put sooner before later.
        send("instantNotification", new DateTime("2030-01-02 08:00:00"), userId, "later", "second");
        send("instantNotification", new DateTime("2030-01-01 08:00:00"), userId, "sooner", "first");
        // Has a blank recipient; receiving stores no notification for it, as the assertNull on
        // nobody checks.
        send("instantNotification", null, " ", "nobody", "skipped");
        // Turns the waiting instantNotification commands into InstantNotification records.
        ActionDispatcher.execute(new ReceiveInstantNotification());

        List<String> shown = new ArrayList<String>();
        // Three calls for two notifications: each call returns the oldest one not yet shown and
        // marks it shown, so the third call gets null.
        for (int i = 0; i < 3; i++) {
            GetInstantNotification get = new GetInstantNotification(userId);
            ActionDispatcher.execute(get);
            DynamicEntity notification = (DynamicEntity) get.getResultValue("docEntity");
            shown.add(notification == null ? null : notification.getString("title"));
        }
        assertEquals(Arrays.asList("sooner", "later", null), shown);
        assertTrue(DynamicEntityModel.findUniqueEntityBy("InstantNotification", "title", "sooner", false)
                .getBoolean("shown"));
        assertNull(DynamicEntityModel.findUniqueEntityBy("InstantNotification", "title", "nobody", false));
        // A blank user id also yields no notification.
        GetInstantNotification blank = new GetInstantNotification(" ");
        ActionDispatcher.execute(blank);
        assertNull(blank.getResultValue("docEntity"));
    }

    @Test
    public void takesTheWaitingNonTransactedCommandsOfAType() throws Exception {
        // A command type no other test sends, so exactly these two are expected.
        send("naviTest", null, "a");
        send("naviTest", null, "b");
        GetNonTransactedCommand get = new GetNonTransactedCommand("naviTest");
        // Returns the waiting commands of the type in send order: a, then b.
        ActionDispatcher.execute(get);
        List<String> payloads = new ArrayList<String>();
        for (Command command : (List<Command>) get.getResultValue("resultSet")) {
            payloads.add(command.getPayloads().get(0));
        }
        assertEquals(Arrays.asList("a", "b"), payloads);
        // The first retrieval consumed them, so asking again gets an empty list.
        get = new GetNonTransactedCommand("naviTest");
        ActionDispatcher.execute(get);
        assertEquals(Arrays.asList(), get.getResultValue("resultSet"));
    }
}
