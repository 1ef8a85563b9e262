/*
 * Checks that a notification counts as a wallet pass only when its type is the passbook type and
 * its single PKPass content holds a pass URL on the configured base URL. The helper builds each
 * case from JSON, so the type and URL vary independently.
 */
package re.notifica;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import re.notifica.model.NotificareNotification;

public class NotificationTest extends NotificareTestCase {

    @Test
    public void passNotificationIsRecognisedByTypeAndPassUrl() throws Exception {
        // The serial is upper-cased, so the check must accept the pass URL whatever the serial's
        // case.
        String url = stub.getBaseUrl() + "/pass/pkpass/" + BOARDING.toUpperCase();
        assertTrue(NotificarePassbookManager.isNotificarePassbook(notification(NotificareNotification.TYPE_PASSBOOK, url)));
        assertFalse(NotificarePassbookManager.isNotificarePassbook(notification(NotificareNotification.TYPE_URL, url)));
        // Replacing the dots in the base URL gives a URL on another host, which is rejected even
        // though the type is right.
        assertFalse(NotificarePassbookManager.isNotificarePassbook(notification(NotificareNotification.TYPE_PASSBOOK,
                stub.getBaseUrl().replace('.', 'x') + "/pass/pkpass/" + BOARDING)));
        // With no content there is no URL to match, and the check returns false instead of
        // throwing.
        assertFalse(NotificarePassbookManager.isNotificarePassbook(notification(NotificareNotification.TYPE_PASSBOOK, null)));
    }

    /** A notification whose one content holds the URL, or with no content when url is null. */
    private static NotificareNotification notification(String type, String url) throws Exception {
        JSONArray content = new JSONArray();
        if (url != null) {
            content.put(new JSONObject().put("type", "re.notifica.content.PKPass").put("data", url));
        }
        return new NotificareNotification(new JSONObject().put("_id", "n1").put("type", type).put("content", content));
    }
}
