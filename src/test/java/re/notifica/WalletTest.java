/*
 * Exercises the passbook manager's wallet against the push API stub, with the helpers inherited
 * from NotificareTestCase. Each test starts the library with launch(), sometimes after editing
 * pass files under data, since the stub reads them on every request. Calls are checked three ways:
 * by the manager's result or error, by the stub's request log and bodies, and by what the manager
 * keeps afterwards. The private helpers wait on a Result, so every assertion runs after the
 * callback has arrived.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import re.notifica.passbook.Passbook;

public class WalletTest extends NotificareTestCase {

    /**
     * Matches the stub's five-segment registration route, as logged with the decoded path; it
     * reads the device id when called, so use it after launch.
     */
    private String registration(String serial) {
        return "/pass/registration/" + Notificare.shared().getDeviceId() + "/forserial/" + serial;
    }

    private String body(String request) {
        // indexOf finds the first matching request, so for repeated requests this is the first
        // body; if no request matches, get(-1) throws.
        return stub.getBodies().get(stub.getRequests().indexOf(request));
    }

    /**
     * Null when the fetch succeeded; only the error is kept.
     */
    private NotificareError fetchError(String serial) {
        Result<Passbook> result = new Result<>();
        Notificare.shared().getPassbookManager().fetchPassbook(serial, result);
        result.await();
        return result.error;
    }

    private Result<Boolean> remove(Passbook pass) {
        Result<Boolean> result = new Result<>();
        Notificare.shared().getPassbookManager().removePass(pass, result);
        result.await();
        return result;
    }

    @Test
    public void fetchGivesThePassWithItsTemplateStyle() {
        launch();
        Passbook pass = fetch(BOARDING);
        assertEquals(BOARDING, pass.getSerialNumber());
        assertSame(Passbook.PassbookType.BOARDING_PASS, pass.getPassbookType());
    }

    @Test
    public void fetchFailuresReachOnError() throws Exception {
        launch();
        // Cuts the coupon file off mid-object, so parsing its pass fails.
        Files.writeString(new File(data, "passes/" + COUPON + ".json").toPath(), "{\"pass\": {");
        // The boarding fetch below is expected to fail once this template file is gone.
        new File(data, "templates/6650a1b2c3d4e5f601000001.json").delete();
        // No pass file exists for this serial, so the stub answers 404.
        assertNotNull(fetchError("unknown"));
        assertNotNull(fetchError(COUPON));
        assertNotNull(fetchError(BOARDING));
    }

    @Test
    public void addPassStoresRegistersAndHoldsIt() throws Exception {
        change(GENERIC, "2099-06-01T07:00+02:00", inHours(1));
        NotificarePassbookManager manager = launch();
        Passbook generic = fetch(GENERIC);
        assertTrue(add(generic).value);
        assertEquals("generic", row(GENERIC).getType());
        // With no service manager set, the registration body names GCM as the transport.
        assertEquals("{\"transport\":\"GCM\"}", body("POST " + registration(GENERIC)));
        assertSame(generic, manager.getPass(GENERIC));
        // The observable list is filled asynchronously, so wait for a value before checking what
        // it contains.
        await(() -> manager.getObservablePasses().getValue() != null);
        assertTrue(manager.getObservablePasses().getValue().contains(generic));
        assertEquals(List.of(true), relevance(GENERIC));

        // The transport in the registration body follows the service manager; finally resets it,
        // so later adds go back to GCM.
        Notificare.shared().setServiceManager(() -> "HMS");
        try {
            add(fetch(COUPON));
        } finally {
            Notificare.shared().setServiceManager(null);
        }
        assertEquals("{\"transport\":\"HMS\"}", body("POST " + registration(COUPON)));
    }

    @Test
    public void addingANewerVersionUpdatesThePass() throws Exception {
        NotificarePassbookManager manager = launch();
        add(fetch(BOARDING));
        // Only the pass's own lastUpdated changes to a later date; the gate, seat and flight lines
        // below change its fields.
        change(BOARDING, "2024-05-01T10:00:00.000Z", "2024-06-01T10:00:00.000Z");
        change(BOARDING, "\"A12\"", "\"B7\"");
        change(BOARDING, "\"14C\"", "\"15A\"");
        change(BOARDING, "\"EX 1234\"", "\"EX 1240\"");
        Passbook newer = fetch(BOARDING);
        assertTrue(add(newer).value);
        // Only the gate and seat changes produce messages; the flight number change adds none.
        assertEquals(List.of("Gate changed to B7", "Your seat is now 15A"), updates());
        assertTrue(row(BOARDING).getPassJSON().toString().contains("B7"));
        // Two registration POSTs, one for each add, so an update registers the pass again.
        assertEquals(2, stub.getRequests().stream().filter(("POST " + registration(BOARDING))::equals).count());
        assertSame(newer, manager.getPass(BOARDING));
        // The newer instance replaces the old one rather than standing beside it.
        assertSame(newer, manager.getPasses().iterator().next());

        // an equal date, then an older one: nothing changes
        change(BOARDING, "\"B7\"", "\"C1\"");
        Passbook same = fetch(BOARDING);
        change(BOARDING, "2024-06-01T10:00:00.000Z", "2024-04-01T10:00:00.000Z");
        Passbook older = fetch(BOARDING);
        int requests = stub.getRequests().size();
        assertTrue(add(same).value);
        assertTrue(add(older).value);
        // Neither an equal nor an older lastUpdated sends a request, though both adds still report
        // true.
        assertEquals(requests, stub.getRequests().size());
        assertEquals(2, updates().size());
        assertSame(newer, manager.getPass(BOARDING));
    }

    @Test
    public void removePassDeletesAndUnregistersIt() throws Exception {
        // The '#' has to be percent-encoded in the request path; the stub logs decoded paths, so
        // the DELETE check uses the raw serial.
        String serial = "gym#4";
        Files.writeString(new File(data, "passes/" + serial + ".json").toPath(),
                Files.readString(new File(data, "passes/" + GENERIC + ".json").toPath()).replace(GENERIC, serial));
        NotificarePassbookManager manager = launch();
        Passbook pass = fetch(serial);
        add(pass);
        // Count before removal: removing adds exactly one entry, false, at this index.
        int relevance = relevance(serial).size();
        assertTrue(remove(pass).value);
        assertNull(row(serial));
        assertTrue(requested("DELETE " + registration(serial)));
        assertNull(manager.getPass(serial));
        assertTrue(manager.getPasses().isEmpty());
        assertEquals(relevance + 1, relevance(serial).size());
        assertFalse(relevance(serial).get(relevance));

        // The coupon was never added, so removing it fails and no DELETE is sent.
        assertNotNull(remove(fetch(COUPON)).error);
        assertFalse(requested("DELETE " + registration(COUPON)));
    }

    @Test
    public void pushApiFailuresReachOnError() {
        NotificarePassbookManager manager = launch();
        Passbook generic = fetch(GENERIC);
        // A wrong secret makes the stub answer 401 to every JSON call, so both the fetch and the
        // add fail and nothing is held.
        Notificare.shared().setApplicationSecret("wrong");
        assertNotNull(fetchError(COUPON));
        assertNotNull(add(generic).error);
        assertNull(manager.getPass(GENERIC));

        Notificare.shared().setApplicationSecret("secret");
        // With the server stopped, a fetch fails even though the credentials are right again.
        stub.stop();
        assertNotNull(fetchError(COUPON));
    }
}
