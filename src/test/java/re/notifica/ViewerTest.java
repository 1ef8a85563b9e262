/*
 * Drives PassbookActivity under Robolectric. The manager's open call starts the viewer with a
 * pass, fetched or taken from the wallet, and a pass URL intent is fetched and shown; the viewer
 * frame then holds a front, back, web or error fragment. Each test checks that fragment's texts,
 * barcode image and options menu, and the menu actions that add or remove the pass over the
 * network and in the database. Helpers build activities from intents, drain the main looper, find
 * the shown child fragment and collect visible texts.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import re.notifica.database.NotificareDatabase;
import re.notifica.database.entity.PassEntity;
import re.notifica.passbook.Passbook;
import re.notifica.ui.PassbookActivity;
import re.notifica.ui.PassbookViewerBackFragment;
import re.notifica.ui.PassbookViewerErrorFragment;
import re.notifica.ui.PassbookViewerFragment;
import re.notifica.ui.PassbookViewerFrontFragment;
import re.notifica.ui.PassbookViewerWebFragment;

public class ViewerTest extends NotificareTestCase {
    /**
     * Extra carrying the Passbook parcel, read from started intents and set by withPass.
     */
    private static final String EXTRA = "re.notifica.intent.extra.Passbook";

    @Test
    public void openStartsTheViewerWithThePass() {
        NotificarePassbookManager manager = launch();
        // A pass that is not in the wallet is fetched by serial before the viewer starts; one
        // already in the wallet opens without a request, as the unchanged request count shows.
        manager.open(COUPON);
        Intent started = started();
        assertEquals(PassbookActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(COUPON, ((Passbook) started.getParcelableExtra(EXTRA)).getSerialNumber());
        assertTrue(requested("GET /pass/forserial/" + COUPON));

        assertTrue(add(fetch(GENERIC)).value);
        int requests = stub.getRequests().size();
        manager.open(GENERIC);
        started = shadowOf(app).getNextStartedActivity();
        assertEquals(GENERIC, ((Passbook) started.getParcelableExtra(EXTRA)).getSerialNumber());
        assertEquals(requests, stub.getRequests().size());
    }

    @Test
    public void passUrlInTheIntentIsFetchedAndShown() {
        launch();
        // Legacy mode is switched on here and in every test that expects the native front or back
        // fragments.
        Notificare.shared().setPassbookLegacyMode(true);
        // A pass URL ending in the ticket serial; the viewer fetches the pass by that serial, as
        // the request check below shows.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stub.getBaseUrl() + "/pass/pkpass/" + TICKET));
        ActivityController<PassbookActivity> controller = Robolectric.buildActivity(PassbookActivity.class, intent).create().start();
        // The pass may arrive before the window, and with it the menu, is shown.
        await(() -> shown(controller.get()) instanceof PassbookViewerFrontFragment);
        // Once the pass is shown, the activity completes its lifecycle, and the menu then offers
        // adding the pass.
        PassbookActivity activity = controller.postCreate(null).resume().visible().get();
        idle();
        assertTrue(requested("GET /pass/forserial/" + TICKET));
        assertTrue(texts(shown(activity).getView()).contains("Summer Concert"));
        assertEquals("Wallet Example", activity.getTitle().toString());
        assertMenu(activity, true);
    }

    @Test
    public void passArrivingAfterTheViewerStoppedOrClosed() {
        launch();
        Notificare.shared().setPassbookLegacyMode(true);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(stub.getBaseUrl() + "/pass/pkpass/" + TICKET));
        // The first viewer is destroyed before its fetch completes, and the test only waits for
        // the request, so a result arriving after destruction must not break anything.
        Robolectric.buildActivity(PassbookActivity.class, intent).create().start().stop().destroy();
        await(() -> requested("GET /pass/forserial/" + TICKET));
        ActivityController<PassbookActivity> stopped = Robolectric.buildActivity(PassbookActivity.class, intent).create().start();
        // The second viewer saves its state and stops, and the pass arrives while it is stopped;
        // after restart the front still shows the pass's texts.
        stopped.postCreate(null).resume().pause().saveInstanceState(new Bundle()).stop();
        await(() -> shown(stopped.get()) instanceof PassbookViewerFrontFragment);
        stopped.restart().start().resume().visible();
        idle();
        assertTrue(texts(shown(stopped.get()).getView()).contains("Summer Concert"));
    }

    @Test
    public void frontOfEachStyle() {
        NotificarePassbookManager manager = launch();
        Notificare.shared().setPassbookLegacyMode(true);
        // serial, barcode format in the image URL, barcode message, caption, then the texts shown
        String[][] styles = {
                {BOARDING, "pdf417", "EXAIR-1234-14C", "EX1234 14C", "Example Air", "A12", "LIS", "AMS", "Ana Silva", "14C", "17:20", "EX 1234"},
                {COUPON, "qr", "COUPON-SPRING-20", "COUPON-SPRING-20", "Example Shop", "30 June", "20% off", "All shoes", "Lisbon Downtown"},
                {TICKET, "aztec", "TICKET-0003-B12", null, "Example Arena", "15 July", "Summer Concert", "B12", "3"},
                {GENERIC, "code128", "GYM-0004-AS", "GYM 0004", "Example Gym", "Gold", "Ana Silva", "2021", "Lisbon Centre"},
                {STORE_CARD, "qr", "CARD-0005-7781", "7781", "Example Coffee", "120", "25.00 EUR", "Ana Silva", "Regular"}};
        // Columns 0 to 3 drive the open call, the barcode request and the caption check; columns
        // from 4 on are texts that must be visible on the front.
        for (String[] style : styles) {
            manager.open(style[0]);
            PassbookActivity activity = show(started());
            View front = shown(activity).getView();
            List<String> texts = texts(front);
            for (int i = 4; i < style.length; i++) {
                assertTrue(style[0] + " " + style[i], texts.contains(style[i]));
            }
            ImageView barcode = front.findViewById(R.id.barcode);
            // The barcode image loads asynchronously from the barcode URL, so the test waits for
            // the drawable before checking the request.
            await(() -> barcode.getDrawable() != null);
            assertTrue(requested("GET /pass/barcode/" + style[1] + "/" + style[2]));
            TextView caption = front.findViewById(R.id.barcodeText);
            // A null caption means the caption view must be hidden, as for the ticket.
            assertEquals(style[3] != null, caption.isShown());
            if (style[3] != null) {
                assertEquals(style[3], caption.getText().toString());
            }
            if (style[0].equals(BOARDING)) {
                ImageView transit = front.findViewById(R.id.transitType);
                assertEquals(R.drawable.notificare_passbook_boarding_plane, shadowOf(transit.getDrawable()).getCreatedFromResId());
            }
        }
    }

    @Test
    public void expiredPassShowsTheExpiredCaption() throws Exception {
        NotificarePassbookManager manager = launch();
        Notificare.shared().setPassbookLegacyMode(true);
        // An expiration date in the past is inserted at the start of the served pass data.
        change(GENERIC, "\"data\": {", "\"data\": {\"expirationDate\": \"2020-01-01T00:00+00:00\", ");
        manager.open(GENERIC);
        View front = shown(show(started())).getView();
        assertEquals(app.getString(R.string.notificare_passbook_expired_pass), ((TextView) front.findViewById(R.id.barcodeText)).getText().toString());
        ImageView barcode = front.findViewById(R.id.barcode);
        await(() -> barcode.getDrawable() != null);
        // An expired pass keeps its barcode but draws it at alpha 127, about half opacity, with
        // the expired caption in place of the barcode text.
        assertEquals(127, barcode.getImageAlpha());
    }

    @Test
    public void passWithNoBarcodesShowsItsFront() throws Exception {
        NotificarePassbookManager manager = launch();
        Notificare.shared().setPassbookLegacyMode(true);
        // An empty barcodes array placed before the barcode object leaves the front with no
        // barcode view at all, while its texts still show.
        change(TICKET, "\"barcode\": {", "\"barcodes\": [], \"barcode\": {");
        manager.open(TICKET);
        View front = shown(show(started())).getView();
        assertTrue(texts(front).contains("Summer Concert"));
        assertNull(front.findViewById(R.id.barcode));
    }

    @Test
    public void backFieldsAndBackAgain() {
        launch();
        Notificare.shared().setPassbookLegacyMode(true);
        PassbookActivity activity = show(withPass(fetch(BOARDING)));
        // The swap to the back fragment happens when the looper is drained, hence the idle before
        // the check.
        shown(activity).getView().findViewById(R.id.goToBackFields).performClick();
        idle();
        assertTrue(shown(activity) instanceof PassbookViewerBackFragment);
        List<String> texts = texts(shown(activity).getView());
        assertTrue(texts.contains("Terms"));
        assertTrue(texts.contains("Boarding closes 20 minutes before departure."));
        shown(activity).getView().findViewById(R.id.goToFrontView).performClick();
        idle();
        assertTrue(shown(activity) instanceof PassbookViewerFrontFragment);

        // Home leaves the back fields first and only then closes the viewer.
        shown(activity).getView().findViewById(R.id.goToBackFields).performClick();
        idle();
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idle();
        assertTrue(shown(activity) instanceof PassbookViewerFrontFragment);
        assertFalse(activity.isFinishing());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorViewWhenThereIsNoPassToShow() throws Exception {
        NotificarePassbookManager manager = launch();
        Notificare.shared().setPassbookLegacyMode(true);
        // An unknown serial still starts the viewer, just without a pass extra.
        manager.open("unknown");
        Intent noPass = started();
        assertNull(noPass.getParcelableExtra(EXTRA));
        // The coupon's colour is replaced with text that is not a colour, so even a fetched coupon
        // cannot be shown.
        change(COUPON, "rgb(255, 255, 255)", "no colour");
        String unknownUuid = "00000000-0000-4000-8000-000000000000";
        // Four failing inputs: no pass in the intent, a pass URL with an id the server has no pass
        // for, an address on port 1 that the test expects to be unreachable, and the coupon with
        // the broken colour. Each must end in the error fragment with both wallet actions hidden.
        Intent[] intents = {noPass,
                new Intent(Intent.ACTION_VIEW, Uri.parse(stub.getBaseUrl() + "/pass/pkpass/" + unknownUuid)),
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:1/pass/pkpass/" + BOARDING)),
                withPass(fetch(COUPON))};
        for (Intent intent : intents) {
            PassbookActivity activity = show(intent);
            await(() -> shown(activity) instanceof PassbookViewerErrorFragment);
            assertEquals(app.getString(R.string.notificare_passbook_error_showing_pass), ((TextView) shown(activity).getView()).getText().toString());
            Menu menu = shadowOf(activity).getOptionsMenu();
            assertFalse(menu.findItem(R.id.action_add_to_wallet).isVisible());
            assertFalse(menu.findItem(R.id.action_remove_from_wallet).isVisible());
        }
    }

    @Test
    public void webPassInAWebView() throws Exception {
        launch();
        // A top-level barcode string in the served JSON makes the viewer load the pass in a web
        // view whose URL ends with that barcode.
        change(STORE_CARD, "\"data\": {", "\"barcode\": \"WEBCODE\", \"data\": {");
        Intent[] intents = {withPass(fetch(STORE_CARD)),
                new Intent(Intent.ACTION_VIEW, Uri.parse(stub.getBaseUrl() + "/pass/pkpass/" + STORE_CARD))};
        for (Intent intent : intents) {
            PassbookActivity activity = show(intent);
            await(() -> shown(activity) instanceof PassbookViewerWebFragment);
            WebView webView = ((PassbookViewerWebFragment) shown(activity)).webView;
            // A pass in the intent and a pass URL both end in the same loaded URL.
            assertEquals("http://127.0.0.1/web/#/6650a1b2c3d4e5f600000001/WEBCODE", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void menuAddsOrRemovesThePassAndCloses() throws Exception {
        NotificarePassbookManager manager = launch();
        Passbook pass = fetch(COUPON);
        PassbookActivity activity = show(withPass(pass));
        assertMenu(activity, true);
        // Adding registers the pass by device id and serial, writes one row and finishes the
        // viewer.
        shadowOf(activity).clickMenuItem(R.id.action_add_to_wallet);
        await(activity::isFinishing);
        assertEquals(1, rows().size());
        assertTrue(requested("POST /pass/registration/" + Notificare.shared().getDeviceId() + "/forserial/" + COUPON));
        assertTrue(manager.isInWallet(pass));

        PassbookActivity again = show(withPass(pass));
        // Once the pass is in the wallet the menu offers removal, which deletes the registration
        // and the row.
        assertMenu(again, false);
        shadowOf(again).clickMenuItem(R.id.action_remove_from_wallet);
        await(again::isFinishing);
        assertEquals(0, rows().size());
        assertTrue(requested("DELETE /pass/registration/" + Notificare.shared().getDeviceId() + "/forserial/" + COUPON));
        assertFalse(manager.isInWallet(pass));
    }

    @Test
    public void failedAddOrRemoveShowsTheErrorDialog() {
        NotificarePassbookManager manager = launch();
        assertTrue(add(fetch(GENERIC)).value);
        PassbookActivity adding = show(withPass(fetch(COUPON)));
        PassbookActivity removing = show(withPass(manager.getPass(GENERIC)));
        // Both viewers are shown before the server stops, so their menus are built; each menu
        // action then fails on the network.
        stub.stop();
        assertDialog(adding, R.id.action_add_to_wallet, R.string.notificare_passbook_error_adding_pass);
        assertDialog(removing, R.id.action_remove_from_wallet, R.string.notificare_passbook_error_removing_pass);
    }

    /** Selecting the item shows the error dialog with the message, and its button closes the viewer. */
    private void assertDialog(PassbookActivity activity, int item, int message) {
        // Counting the shown dialogs first lets the wait detect the new one.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(activity).clickMenuItem(item);
        await(() -> ShadowDialog.getShownDialogs().size() > dialogs);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.isFinishing());
        // The viewer stays open while the dialog shows and finishes once its positive button is
        // clicked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    private void assertMenu(PassbookActivity activity, boolean add) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Exactly one of the add and remove actions is visible at a time.
        assertEquals(add, menu.findItem(R.id.action_add_to_wallet).isVisible());
        assertEquals(!add, menu.findItem(R.id.action_remove_from_wallet).isVisible());
    }

    private List<PassEntity> rows() throws Exception {
        return inBackground(() -> NotificareDatabase.getInstance(app).passDao().getPasses());
    }

    private Intent withPass(Passbook pass) {
        return new Intent(app, PassbookActivity.class).putExtra(EXTRA, pass);
    }

    private Intent started() {
        // The viewer may be started from a later callback, so the wait polls until an intent is
        // queued, then takes it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    private static PassbookActivity show(Intent intent) {
        // setup runs create, start, postCreate, resume and visible; draining the looper then runs
        // posted fragment work.
        PassbookActivity activity = Robolectric.buildActivity(PassbookActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The child in the viewer's frame: front, back, web or error. */
    private static Fragment shown(PassbookActivity activity) {
        // The viewer fragment sits in android.R.id.content and the shown page is its child, so the
        // search goes through the child fragment manager.
        PassbookViewerFragment viewer = (PassbookViewerFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return viewer.getChildFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** The texts of the TextViews on screen under the view. */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // TextViews that are not shown are skipped, so a hidden caption adds nothing; every
        // ViewGroup is searched recursively in child order.
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
