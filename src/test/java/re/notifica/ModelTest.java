/*
 * Checks the model classes against JSON and Parcel round trips. Each test builds an object from a
 * literal or a sample pass, compares a reflective dump of it with a dump of its JSON or of its
 * parcelled copy, and asserts the getters that convert values. dump is the shared yardstick, and
 * parcel writes and reads one object through a real Parcel under Robolectric. The literals use
 * single quotes, which org.json accepts.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import re.notifica.database.entity.InboxItemEntity;
import re.notifica.model.NotificareApplicationInfo;
import re.notifica.model.NotificareAsset;
import re.notifica.model.NotificareDevice;
import re.notifica.model.NotificareDynamicLink;
import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;
import re.notifica.model.NotificareRegion;
import re.notifica.model.NotificareRegionSession;
import re.notifica.model.NotificareRemoteMessageFcm;
import re.notifica.passbook.Passbook;
import re.notifica.passbook.PassbookBarcode;
import re.notifica.passbook.PassbookField;
import re.notifica.util.ISODateFormatter;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    /**
     * Reads the file relative to the working directory; a missing serial throws
     * NoSuchFileException.
     */
    static JSONObject sample(String serial) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/data/passes", serial + ".json"))));
    }

    static <T extends Parcelable> T parcel(T value, Parcelable.Creator<T> creator) {
        // Parcel.obtain reuses pooled parcels, so the parcel is recycled once the copy exists.
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // Writing leaves the position at the end; without rewinding, the creator would read past
        // the data.
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Every public field, JSON with sorted keys, numbers as doubles: equal dumps mean nothing was lost. */
    static String dump(Object o) throws Exception {
        // JSONObject and JSONArray are first turned into a Map and a List, so a JSON dump and an
        // object dump go through the same branches below.
        if (o instanceof JSONObject) {
            Map<String, Object> map = new TreeMap<>();
            for (Iterator<String> keys = ((JSONObject) o).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, ((JSONObject) o).get(key));
            }
            o = map;
        } else if (o instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                list.add(((JSONArray) o).get(i));
            }
            o = list;
        }
        StringBuilder s = new StringBuilder();
        if (o instanceof Map) {
            // Copying into a TreeMap orders the keys by name, so key order in the source never
            // matters: {b=1, a=2} dumps as {a=2.0;b=1.0;}.
            for (Map.Entry<?, ?> e : new TreeMap<>((Map<?, ?>) o).entrySet()) {
                s.append(e.getKey()).append('=').append(dump(e.getValue())).append(';');
            }
            return "{" + s + "}";
        } else if (o instanceof Collection) {
            for (Object item : (Collection<?>) o) {
                s.append(dump(item)).append(';');
            }
            return "[" + s + "]";
        } else if (o instanceof Number) {
            // Widening to double makes an int 1 from JSON and a double 1.0 from a getter both dump
            // as 1.0.
            return String.valueOf(((Number) o).doubleValue());
        } else if (o instanceof Date) {
            // Dates are compared by epoch milliseconds, so two Date objects for the same instant
            // match.
            return "@" + ((Date) o).getTime();
        } else if (o instanceof int[]) {
            return Arrays.toString((int[]) o);
        } else if (o == null || o instanceof String || o instanceof Boolean || o instanceof Enum || o == JSONObject.NULL) {
            return String.valueOf(o);
        }
        // Any other object is walked through its public instance fields only, so private state is
        // not compared; each field's value is dumped recursively.
        for (Field field : o.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                s.append(field.getName()).append('=').append(dump(field.get(o))).append(';');
            }
        }
        // The simple class name is kept, so two different types with the same fields still dump
        // differently.
        return o.getClass().getSimpleName() + "{" + s + "}";
    }

    @Test
    public void notificationWithContentAttachmentsAndActions() throws Exception {
        JSONObject json = new JSONObject("{'_id':'n1','notificationId':'n1','time':'2024-05-01T10:00:00.000Z',"
                + "'type':'re.notifica.notification.Passbook','tags':['t'],'segments':['s'],'message':'Your pass',"
                + "'title':'Title','subtitle':'Sub','group':'g','push':false,'sound':'ding','extra':{'k':'v'},'actionCategory':'cat',"
                + "'content':[{'type':'re.notifica.content.PKPass','data':'https://x/pass/forwarder/1'},{'type':'re.notifica.content.JSON','data':{'a':[1.5]}}],"
                + "'actions':[{'type':'re.notifica.action.Browser','label':'Open','target':'https://x','keyboard':true,'camera':false}],"
                + "'attachments':[{'mimeType':'image/png','uri':'https://x/i.png'}],'partial':false}");
        NotificareNotification notification = new NotificareNotification(json);
        // Equal dumps mean toJSONObject writes back every key it read, including the nested
        // content, actions and attachments.
        assertEquals(dump(json), dump(notification.toJSONObject()));
        // Compares the object before and after a parcel rather than against JSON, so fields that
        // toJSONObject leaves out are still checked here.
        assertEquals(dump(notification), dump(parcel(notification, NotificareNotification.CREATOR)));
        // A PKPass content entry keeps its data as the URL string.
        assertEquals("https://x/pass/forwarder/1", notification.getContent().get(0).getData());
        assertEquals("https://x", notification.getActions().get(0).getTarget());
    }

    @Test
    public void inboxItemFullAndPartialAndItsEntity() throws Exception {
        NotificareInboxItem item = new NotificareInboxItem(new JSONObject("{'_id':'i1','opened':true,'time':'2024-05-01T10:00:00.000Z',"
                + "'expires':'2024-06-01T00:00:00.000Z','visible':false,'notification':{'_id':'n1','message':'Hi','attachments':[{'uri':'https://x/a.png'}]}}"));
        assertEquals("i1", item.getItemId());
        // The JSON key opened is read into the status flag.
        assertTrue(item.getStatus());
        assertFalse(item.getVisible());
        assertEquals(ISODateFormatter.parse("2024-06-01T00:00:00.000Z"), item.getExpires());
        // The item's attachment comes from the nested notification's attachments.
        assertEquals("https://x/a.png", item.getAttachment().uri);
        assertEquals(dump(item), dump(parcel(item, NotificareInboxItem.CREATOR)));

        InboxItemEntity entity = InboxItemEntity.from(item);
        // The entity's id is the notification id, not the inbox item id i1.
        assertEquals("n1", entity.getId());
        // Converting back from the entity must give an item whose dump equals the original's.
        assertEquals(dump(item), dump(entity.toInboxItem()));

        // Here notification is a bare id string, and message, attachment and extra sit on the item
        // itself.
        NotificareInboxItem partial = new NotificareInboxItem(new JSONObject("{'_id':'i2','opened':false,'time':'2024-05-01T10:00:00.000Z',"
                + "'notification':'n2','message':'Hello','attachment':{'uri':'https://x/b.png'},'extra':{'k':'v'}}"));
        assertEquals("n2", partial.getNotification().getNotificationId());
        // From the id alone, the item builds a notification marked partial.
        assertTrue(partial.getNotification().isPartial());
        assertEquals("Hello", partial.getMessage());
        assertEquals("https://x/b.png", partial.getAttachment().uri);
        assertEquals("v", partial.getExtra().get("k"));
        // With no expires key, the date is left null.
        assertNull(partial.getExpires());
        assertEquals(dump(partial), dump(parcel(partial, NotificareInboxItem.CREATOR)));

        // Equal items, as equals judges by the notification, share a hash.
        NotificareInboxItem again = new NotificareInboxItem("i3", item.getNotification(), false);
        // again has id i3 and a false status, yet it equals item because both hold the same
        // notification.
        assertEquals(item, again);
        // A set of the two has a single element only if hashCode agrees with equals.
        assertEquals(1, new HashSet<>(Arrays.asList(item, again)).size());
    }

    @Test
    public void deviceApplicationInfoAssetAndDynamicLink() throws Exception {
        JSONObject deviceJson = new JSONObject("{'deviceID':'d1','userID':'u1','userName':'Ana','osVersion':'15','appVersion':'1.0',"
                + "'sdkVersion':'2.0','transport':'GCM','deviceString':'tok','timeZoneOffset':1.5,'language':'pt','region':'PT',"
                + "'latitude':38.5,'longitude':-9.5,'country':'Portugal','lastActive':'2024-05-01T10:00:00.123Z','allowedUI':false,"
                + "'locationServicesAuthStatus':'always','bluetoothEnabled':true}");
        NotificareDevice device = new NotificareDevice(deviceJson);
        // Covers the fractional offset 1.5 and the milliseconds in lastActive, which must both
        // come back through toJSONObject.
        assertEquals(dump(deviceJson), dump(device.toJSONObject()));
        assertEquals(dump(device), dump(parcel(device, NotificareDevice.CREATOR)));
        // put returns the same object, so deviceJson itself now has region set to JSON null, which
        // must read as null rather than as the text null.
        assertNull(new NotificareDevice(deviceJson.put("region", JSONObject.NULL)).getRegion());

        JSONObject infoJson = new JSONObject("{'_id':'a1','name':'Wallet','regionConfig':{'proximityUUID':'28348214-e062-494c-ba05-5ca434d74520'},"
                + "'inboxConfig':{'useInbox':true,'autoBadge':false},'services':{'passbook':true,'inbox':false},"
                + "'actionCategories':[{'name':'cat','actions':[]}],'userDataFields':[{'key':'k','label':'L','type':'text'}]}");
        NotificareApplicationInfo info = new NotificareApplicationInfo(infoJson);
        assertEquals(dump(infoJson), dump(info.toJSONObject()));
        // Reads the services object, where passbook is true and inbox is false.
        assertTrue(info.hasServiceEnabled("passbook"));
        assertFalse(info.hasServiceEnabled("inbox"));
        assertEquals(dump(info), dump(parcel(info, NotificareApplicationInfo.CREATOR)));

        JSONObject assetJson = new JSONObject("{'title':'Doc','description':'A file','extra':{'a':'b'},'key':'k1',"
                + "'button':{'label':'Open','action':'https://x'},'metaData':{'contentLength':1024,'contentType':'application/pdf','originalFileName':'doc.pdf'}}");
        NotificareAsset asset = new NotificareAsset(assetJson);
        // contentLength 1024 comes back as a number, and dump compares it as 1024.0.
        assertEquals(dump(assetJson), dump(asset.toJSONObject()));
        assertEquals(dump(asset), dump(parcel(asset, NotificareAsset.CREATOR)));

        JSONObject linkJson = new JSONObject("{'target':'https://x/route'}");
        NotificareDynamicLink link = new NotificareDynamicLink(linkJson);
        assertEquals(dump(linkJson), dump(link.toJSONObject()));
        // Only the target is checked after the parcel.
        assertEquals("https://x/route", parcel(link, NotificareDynamicLink.CREATOR).getTarget());
    }

    @Test
    public void regionsRoundTripAndContainPoints() throws Exception {
        JSONObject circleJson = new JSONObject("{'_id':'r1','name':'Shop','geometry':{'type':'Point','coordinates':[-9.1427,38.7435]},"
                + "'distance':100.0,'major':7,'timezone':'Europe/Lisbon'}");
        // Coordinates are longitude then latitude, as in GeoJSON, and contains takes its arguments
        // in the same order.
        NotificareRegion circle = new NotificareRegion(circleJson);
        assertEquals(dump(circleJson), dump(circle.toJSONObject()));
        assertEquals(dump(circle), dump(parcel(circle, NotificareRegion.CREATOR)));
        // One degree of latitude is about 111.2 km, so 0.0008 degrees north is about 89 m, inside
        // the 100 m distance, while 0.0010 degrees is about 111 m, outside it.
        assertTrue(circle.contains(-9.1427, 38.7435 + 0.0008));
        assertFalse(circle.contains(-9.1427, 38.7435 + 0.0010));

        JSONObject polygonJson = new JSONObject("{'_id':'r2','name':'Park','geometry':{'type':'Point','coordinates':[-9.15,38.75]},"
                + "'advancedGeometry':{'type':'Polygon','coordinates':[[[-9.2,38.7],[-9.1,38.7],[-9.1,38.72],[-9.2,38.8],[-9.2,38.7]]]},"
                + "'distance':10.0,'major':0,'timezone':'UTC'}");
        // The region is parcelled before any check, so the polygon must survive the parcel for the
        // assertions below to pass.
        NotificareRegion polygon = parcel(new NotificareRegion(polygonJson), NotificareRegion.CREATOR);
        assertEquals(dump(polygonJson), dump(polygon.toJSONObject()));
        // This point is nearly 5 km from the center, far beyond the 10 m distance, so only the
        // polygon can count it as inside. At longitude -9.19 the sloped edge from (-9.1, 38.72) to
        // (-9.2, 38.8) is at latitude 38.792, above 38.78.
        assertTrue(polygon.contains(-9.19, 38.78));
        // At longitude -9.11 the sloped edge is at latitude 38.728, below 38.78, so this point is
        // outside.
        assertFalse(polygon.contains(-9.11, 38.78));
        // Longitude -9.25 is west of the polygon's westmost edge at -9.2.
        assertFalse(polygon.contains(-9.25, 38.75));

        NotificareRegionSession session = new NotificareRegionSession(circle);
        Location location = new Location("gps");
        location.setLatitude(38.7);
        location.setLongitude(-9.1);
        session.addLocation(location);
        // The null location is skipped, so only one entry reaches the JSON.
        session.addLocation(null);
        JSONObject sessionJson = session.toJSON();
        assertEquals("r1", sessionJson.getString("region"));
        assertEquals(1, sessionJson.getJSONArray("locations").length());
        assertEquals(38.7, sessionJson.getJSONArray("locations").getJSONObject(0).getDouble("latitude"), 0);
        assertTrue(sessionJson.getDouble("length") >= 0);
    }

    @Test
    public void remoteMessageBecomesMessageAndInboxItem() throws Exception {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app@fcm.googleapis.com").setMessageId("m1").setTtl(60).setCollapseKey("ck")
                .addData("google.sent_time", "1714557600000").addData("x-sender", "notificare").addData("system", "false")
                .addData("notify", "1").addData("alert", "Gate changed").addData("alert_title", "Flight").addData("id", "p1")
                .addData("inbox_item_id", "i1").addData("inbox_item_visible", "false").addData("inbox_item_expires", "1717200000000")
                .addData("notification_id", "n1").addData("notification_type", "re.notifica.notification.Alert")
                .addData("attachment", "{'uri':'https://x/a.png','mimeType':'image/png'}").addData("lights_on", "500")
                .addData("notification_channel", "ch").addData("presentation", "true").addData("custom", "v");
        // Parsed from the data payload: numeric strings such as lights_on 500 become numbers, and
        // google.sent_time gives the sent time.
        NotificareRemoteMessageFcm message = NotificareRemoteMessageFcm.from(builder.build());
        assertEquals(1714557600000L, message.getSentTime());
        assertEquals("m1", message.getMessageId());
        assertEquals(60, message.getTtl());
        assertTrue(message.shouldNotify());
        assertEquals("Flight", message.getAlertTitle());
        assertEquals(500, message.getLightsOn());
        assertEquals("https://x/a.png", message.getAttachment().uri);
        // Every recognised key is consumed, leaving only custom in the extra map.
        assertEquals("{custom=v}", message.getExtra().toString());
        assertEquals(dump(message), dump(parcel(message, NotificareRemoteMessageFcm.CREATOR)));

        // The inbox fields come from the inbox_item_ keys, and the expiry string is taken as epoch
        // milliseconds as it stands.
        NotificareInboxItem item = new NotificareInboxItem(message);
        assertEquals("i1", item.getItemId());
        assertEquals(new Date(1717200000000L), item.getExpires());
        assertFalse(item.getVisible());
        assertEquals("n1", item.getNotification().getNotificationId());
        assertEquals("Gate changed", item.getMessage());
        // The mime type comes from the attachment JSON, which is carried as a string in the data.
        assertEquals("image/png", item.getAttachment().mimeType);

        // A payload holding only an alert is not taken as a message of this kind, so from returns
        // null.
        assertNull(NotificareRemoteMessageFcm.from(new RemoteMessage.Builder("app@fcm.googleapis.com").addData("alert", "x").build()));
    }

    @Test
    public void passbookAndItsPartsSurviveAParcel() throws Exception {
        JSONObject json = sample(NotificareTestCase.BOARDING);
        // Adds keys the sample does not have, so that NFC, barcodes, images and the other optional
        // fields all go through the parcel.
        JSONObject more = new JSONObject("{'nfc':{'message':'m','encryptionPublicKey':'k'},'webServiceURL':'https://ws','authenticationToken':'t',"
                + "'associatedStoreIdentifiers':[1,2],'userInfo':{'a':'b'},'maxDistance':50.5,'expirationDate':'2099-01-01T00:00Z',"
                + "'groupingIdentifier':'grp','icon':'i.png','background':'b.png','thumbnail':'t.png','strip':'s.png','suppressStripShine':true,"
                + "'barcodes':[{'format':'PKBarcodeFormatQR','message':'Q','messageEncoding':'utf-8','altText':true}]}");
        JSONObject data = json.getJSONObject("pass").getJSONObject("data");
        // Merged into pass.data, where the Passbook constructor reads the pass fields from.
        for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, more.get(key));
        }
        Passbook pass = new Passbook(json);
        // The type string is set directly and read back unchanged below.
        pass.setPassbookType("boarding");

        assertEquals(ISODateFormatter.parse("2024-05-01T10:00:00.000Z"), pass.getDate());
        assertEquals(Passbook.TransitType.PKTransitTypeAir, pass.getTransitType());
        // Beacon minor values come back as Short.
        assertEquals(Short.valueOf((short) 12), pass.getBeacons().get(0).getMinor());
        assertEquals(-9.1342, pass.getLocations().get(0).getLongitude(), 0);
        assertEquals(PassbookBarcode.Format.PKBarcodeFormatQR, pass.getBarcodes().get(0).getFormat());
        // With altText true, the barcode's message serves as its alt text.
        assertEquals("Q", pass.getBarcodes().get(0).getAltText());
        assertEquals(PassbookField.TextAlignment.PKTextAlignmentRight, pass.getAuxiliaryFields().get(1).getTextAlignment());
        assertEquals("boarding", pass.getPassbookTypeString());
        // The whole pass, with every field set above, must dump the same after a parcel.
        assertEquals(dump(pass), dump(parcel(pass, Passbook.CREATOR)));
    }
}
