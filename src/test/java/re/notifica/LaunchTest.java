/*
 * Checks what the passbook manager does at launch: it loads stored passes from the database,
 * leaves out rows it can't rebuild, restores types, broadcasts relevance, and asks the push API
 * for registrations changed since the last refresh. Each test edits the stub's copied data or the
 * database between a first launch, needed so that fetch can reach the API, and a second launch
 * whose results are checked.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import re.notifica.database.NotificareDatabase;
import re.notifica.database.dao.PassDao;
import re.notifica.database.entity.PassEntity;
import re.notifica.passbook.Passbook;

public class LaunchTest extends NotificareTestCase {

    @Test
    public void launchLoadsTheStoredWallet() throws Exception {
        // Puts the generic pass's relevant date an hour ahead, so the pass is relevant at launch.
        change(GENERIC, "2099-06-01T07:00+02:00", inHours(1));
        // Gives the ticket an expiration date in the past, so it loads but is not active.
        change(TICKET, "\"relevantDate\"", "\"expirationDate\": \"2020-01-01T00:00+00:00\", \"relevantDate\"");
        launch();
        Passbook generic = fetch(GENERIC);
        Passbook ticket = fetch(TICKET);
        Passbook coupon = fetch(COUPON);
        PassEntity untyped = PassEntity.from(coupon);
        // Stored with an empty type; the assertions expect the coupon to load anyway and its row
        // to get its type back.
        untyped.setType("");
        PassEntity noTemplate = PassEntity.from(fetch(STORE_CARD));
        noTemplate.setType("");
        // Removes a template file from the data copy; the store card row, also untyped, is the one
        // the assertions expect to be left out.
        new File(data, "templates/6650a1b2c3d4e5f601000005.json").delete();
        PassDao dao = NotificareDatabase.getInstance(app).passDao();
        // Summing the insert results gives the lambda a value to return, which the Callable taken
        // by inBackground needs.
        inBackground(() -> dao.insert(PassEntity.from(generic)) + dao.insert(PassEntity.from(ticket)) + dao.insert(untyped) + dao.insert(noTemplate));

        NotificarePassbookManager manager = launch();
        await(() -> manager.ready);
        assertEquals(Set.of(generic, ticket, coupon), manager.getPasses());
        assertSame(Passbook.PassbookType.GENERIC, manager.getPass(GENERIC).getPassbookType());
        assertSame(Passbook.PassbookType.COUPON, manager.getPass(COUPON).getPassbookType());
        assertNull(manager.getPass(STORE_CARD));
        await(() -> manager.getObservablePasses().getValue() != null);
        assertEquals(manager.getPasses(), manager.getObservablePasses().getValue());
        await(() -> "coupon".equals(row(COUPON).getType()));
        // The expired ticket is loaded but kept out of the active set, and its only relevance
        // broadcast is false.
        assertFalse(manager.activePasses.contains(ticket));
        assertEquals(List.of(false), relevance(TICKET));
        assertEquals(List.of(true), relevance(GENERIC));
        await(() -> requested("GET /pass/registration/" + Notificare.shared().getDeviceId()));
    }

    @Test
    public void launchWithAnEmptyWalletIsReadyAndRefreshes() {
        NotificarePassbookManager manager = launch();
        await(() -> manager.ready && requested("GET /pass/registration/" + Notificare.shared().getDeviceId()));
        await(() -> manager.getObservablePasses().getValue() != null);
        assertTrue(manager.getObservablePasses().getValue().isEmpty());
    }

    @Test
    public void refreshUpdatesThePassesChangedSinceTheLastRefresh() throws Exception {
        NotificarePassbookManager manager = launch();
        add(fetch(GENERIC));
        // Both edits go into the stub's next answer for this pass, so refresh sees a changed pass
        // whose header now reads Platinum.
        change(GENERIC, "2024-05-01T10:00:00.000Z", "2099-06-01T10:00:00.000Z");
        change(GENERIC, "\"Gold\"", "\"Platinum\"");
        manager.refresh();
        await(() -> !updates().isEmpty());
        assertEquals(List.of("You are now Platinum"), updates());
        assertEquals("Platinum", manager.getPass(GENERIC).getHeaderFields().get(0).getValue());

        // Read before relaunching, so the request check below uses the value that the first
        // refresh stored.
        String since = Notificare.shared().loadPassesLastUpdated();
        NotificarePassbookManager relaunched = launch();
        await(() -> relaunched.ready);
        assertEquals("Platinum", relaunched.getPass(GENERIC).getHeaderFields().get(0).getValue());
        await(() -> requested("GET /pass/registration/" + Notificare.shared().getDeviceId() + "?passesUpdatedSince=" + since));
    }
}
