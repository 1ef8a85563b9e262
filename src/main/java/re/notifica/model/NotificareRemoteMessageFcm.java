/*
 * Wraps a Firebase Cloud Messaging RemoteMessage into typed notification fields when its data map
 * marks notificare as the sender. from() applies that sender check and returns null otherwise. The
 * RemoteMessage constructor copies the envelope values, then walks every data key. Known
 * snake_case keys are parsed into fields, x-sender is dropped, and all other keys are kept as
 * strings in extra. writeToParcel and the Parcel constructor carry the same fields through one
 * Bundle under the camelCase key constants, with extra as a nested Bundle.
 */
package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificareRemoteMessageFcm implements NotificareRemoteMessage {

    /**
     * Bundle keys for the Parcel format only. The FCM data map uses different, snake_case names,
     * which the RemoteMessage constructor handles.
     */
    public static String SENT_TIME_KEY = "sentTime";
    public static String COLLAPSE_KEY_KEY = "collapseKey";
    public static String TTL_KEY = "ttl";
    public static String MESSAGE_ID_KEY = "messageId";
    public static String EXTRA_KEY = "extra";
    public static String SYSTEM_KEY = "system";
    public static String SYSTEM_TYPE_KEY = "systemType";
    public static String NOTIFY_KEY = "notify";
    public static String ALERT_KEY = "alert";
    public static String ALERT_TITLE_KEY = "alertTitle";
    public static String ALERT_SUBTITLE_KEY = "alertSubtitle";
    public static String ID_KEY = "id";
    public static String INBOX_ITEM_ID_KEY = "inboxItemid";
    public static String INBOX_ITEM_VISIBLE_KEY = "inboxItemVisible";
    public static String INBOX_ITEM_EXPIRES_KEY = "inboxItemExpires";
    public static String NOTIFICATION_ID_KEY = "notificationId";
    public static String NOTIFICATION_TYPE_KEY = "notificationType";
    public static String ATTACHMENT_KEY = "attachment";
    public static String SOUND_KEY = "sound";
    public static String LIGHTS_COLOR_KEY = "lightsColor";
    public static String LIGHTS_ON_KEY = "lightsOn";
    public static String LIGHTS_OFF_KEY = "lightsOff";
    public static String ACTION_CATEGORY_KEY = "actionCategory";
    public static String NOTIFICATION_GROUP_KEY = "notificationGroup";
    public static String NOTIFICATION_CHANNEL_KEY = "notificationChannel";
    public static String PRESENTATION_KEY = "presentation";

    public long sentTime;
    public String collapseKey;
    public int ttl;
    public String messageId;
    public Map<String, String> extra;
    /**
     * Defaults apply when a key is absent from the data map: system, notify and presentation are
     * false and visible is true. Numeric fields stay 0 and strings stay null.
     */
    public Boolean system = false;
    public String systemType;
    public Boolean notify = false;
    public String alert;
    public String alertTitle;
    public String alertSubtitle;
    public String id;
    public String inboxItemId;
    public Boolean visible = true;
    public long expires;
    public String notificationId;
    public String notificationType;
    public NotificareAttachment attachment;
    public String sound;
    public String lightsColor;
    public int lightsOn;
    public int lightsOff;
    public String actionCategory;
    public String notificationGroup;
    public String notificationChannel;
    public Boolean presentation = false;

    /**
     * Returns null for messages from any other sender, so callers must check the result before
     * using it.
     */
    public static NotificareRemoteMessageFcm from(RemoteMessage notification) {
        if (NotificareRemoteMessageFcm.isMessageFromNotificare(notification)) {
            return new NotificareRemoteMessageFcm(notification);
        }

        return null;
    }

    @Override
    public String getActionCategory() {
        return this.actionCategory;
    }

    @Override
    public String getAlert() {
        return this.alert;
    }

    @Override
    public String getAlertSubtitle() {
        return this.alertSubtitle;
    }

    @Override
    public String getAlertTitle() {
        return this.alertTitle;
    }

    @Override
    public NotificareAttachment getAttachment() {
        return this.attachment;
    }

    @Override
    public String getCollapseKey() {
        return this.collapseKey;
    }

    @Override
    public long getExpires() {
        return this.expires;
    }

    @Override
    public Map<String, String> getExtra() {
        return this.extra;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getInboxItemId() {
        return this.inboxItemId;
    }

    @Override
    public String getLightsColor() {
        return this.lightsColor;
    }

    @Override
    public int getLightsOff() {
        return this.lightsOff;
    }

    @Override
    public int getLightsOn() {
        return this.lightsOn;
    }

    @Override
    public String getMessageId() {
        return this.messageId;
    }

    @Override
    public String getNotificationChannel() {
        return this.notificationChannel;
    }

    @Override
    public String getNotificationGroup() {
        return this.notificationGroup;
    }

    @Override
    public String getNotificationId() {
        return this.notificationId;
    }

    @Override
    public String getNotificationType() {
        return this.notificationType;
    }

    @Override
    public Boolean getPresentation() {
        return this.presentation;
    }

    @Override
    public long getSentTime() {
        return this.sentTime;
    }

    @Override
    public String getSound() {
        return this.sound;
    }

    @Override
    public String getSystemType() {
        return this.systemType;
    }

    @Override
    public int getTtl() {
        return this.ttl;
    }

    @Override
    public Boolean getVisible() {
        return this.visible;
    }

    @Override
    public Boolean isSystem() {
        return this.system;
    }

    @Override
    public Boolean shouldNotify() {
        return this.notify;
    }

    public static Boolean isMessageFromNotificare(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // The match is exact and case-sensitive. A message whose x-sender is Notificare, or that
        // has no x-sender key, is rejected.
        return data.containsKey("x-sender") && data.get("x-sender").equals("notificare");
    }

    /**
     * sentTime, collapseKey, ttl and messageId come from the RemoteMessage envelope. All other
     * values come from its data map, whose values are strings, so booleans and numbers are parsed
     * below.
     */
    public NotificareRemoteMessageFcm(RemoteMessage message) {
        Map<String, String> data = message.getData();

        // Created before the loop because the default branch fills it. It stays empty when every
        // data key is recognised.
        this.extra = new HashMap<String, String>();

        // Generic remoteMessage related values.
        this.sentTime = message.getSentTime();
        this.collapseKey = message.getCollapseKey();
        this.ttl = message.getTtl();
        this.messageId = message.getMessageId();

        for (String key : data.keySet()) {
            switch (key) {
                case "system":
                    // Boolean.parseBoolean returns true only for true in any letter case, so a
                    // value of 1 leaves system false. The same holds for inbox_item_visible and
                    // presentation.
                    this.system = Boolean.parseBoolean(data.get("system"));
                    break;

                case "systemType":
                    this.systemType = data.get("systemType");
                    break;

                case "notify":
                    // Unlike system, notify also accepts 1. The values 1, true and TRUE give true,
                    // while 0 or yes give false.
                    this.notify = data.get("notify").equals("1")
                            || Boolean.parseBoolean(data.get("notify"));
                    break;

                case "alert":
                    this.alert = data.get("alert");
                    break;

                case "alert_title":
                    this.alertTitle = data.get("alert_title");
                    break;

                case "alert_subtitle":
                    this.alertSubtitle = data.get("alert_subtitle");
                    break;

                case "id":
                    this.id = data.get("id");
                    break;

                case "inbox_item_id":
                    this.inboxItemId = data.get("inbox_item_id");
                    break;

                case "inbox_item_visible":
                    // Any explicit value other than true hides the item and overrides the true
                    // default; for example, 0 gives false.
                    this.visible = Boolean.parseBoolean(data.get("inbox_item_visible"));
                    break;

                case "inbox_item_expires":
                    try {
                        // An unparsable value such as 12ab is ignored and leaves expires at 0.
                        this.expires = Long.parseLong(data.get("inbox_item_expires"));
                    } catch (NumberFormatException ignored) {
                    }
                    break;

                case "notification_id":
                    this.notificationId = data.get("notification_id");
                    break;

                case "notification_type":
                    this.notificationType = data.get("notification_type");
                    break;

                case "attachment":
                    try {
                        // Malformed JSON, or an object the NotificareAttachment constructor
                        // rejects with JSONException, leaves attachment null without failing the
                        // whole message.
                        this.attachment = new NotificareAttachment(new JSONObject(data.get("attachment")));
                    } catch (JSONException ignored) {
                    }
                    break;

                case "sound":
                    this.sound = data.get("sound");
                    break;

                case "lights_color":
                    this.lightsColor = data.get("lights_color");
                    break;

                case "lights_on":
                    try {
                        // Non-numeric light timings leave the field at 0, here and for lights_off:
                        // 500ms is skipped while 500 is stored.
                        this.lightsOn = Integer.parseInt(data.get("lights_on"));
                    } catch (NumberFormatException ignored) {
                    }
                    break;

                case "lights_off":
                    try {
                        this.lightsOff = Integer.parseInt(data.get("lights_off"));
                    } catch (NumberFormatException ignored) {
                    }
                    break;

                case "action_category":
                    this.actionCategory = data.get("action_category");
                    break;

                case "notification_group":
                    this.notificationGroup = data.get("notification_group");
                    break;

                case "notification_channel":
                    this.notificationChannel = data.get("notification_channel");
                    break;

                case "presentation":
                    this.presentation = Boolean.parseBoolean(data.get("presentation"));
                    break;

                // This key is consumed by the sender check, so it is kept out of extra.
                case "x-sender":
                    break;

                default:
                    // Any unrecognised key is copied unchanged, and this is how custom payload
                    // data reaches getExtra.
                    extra.put(key, data.get(key));
                    break;
            }
        }
    }

    //PARCELABLE IMPLEMENTATION
    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        // Every field is written into one Bundle and must be read back under the same key in the
        // Parcel constructor. A new field has to be added in both places.
        Bundle bundle = new Bundle();

        bundle.putLong(SENT_TIME_KEY, this.getSentTime());
        bundle.putString(COLLAPSE_KEY_KEY, this.getCollapseKey());
        bundle.putInt(TTL_KEY, this.getTtl());
        bundle.putString(MESSAGE_ID_KEY, this.getMessageId());
        // extra is flattened into a nested Bundle of strings. An empty Bundle is stored even when
        // extra is null, so the reader always finds one.
        Bundle extraBundle = new Bundle();
        if (this.getExtra() != null) {
            for (String key : this.getExtra().keySet()) {
                extraBundle.putString(key, this.getExtra().get(key));
            }
        }
        bundle.putBundle(EXTRA_KEY, extraBundle);
        bundle.putBoolean(SYSTEM_KEY, this.isSystem());
        bundle.putString(SYSTEM_TYPE_KEY, this.getSystemType());
        bundle.putBoolean(NOTIFY_KEY, this.shouldNotify());
        bundle.putString(ALERT_KEY, this.getAlert());
        bundle.putString(ALERT_TITLE_KEY, this.getAlertTitle());
        bundle.putString(ALERT_SUBTITLE_KEY, this.getAlertSubtitle());
        bundle.putString(ID_KEY, this.getId());
        bundle.putString(INBOX_ITEM_ID_KEY, this.getInboxItemId());
        bundle.putBoolean(INBOX_ITEM_VISIBLE_KEY, this.getVisible());
        bundle.putLong(INBOX_ITEM_EXPIRES_KEY, this.getExpires());
        bundle.putString(NOTIFICATION_ID_KEY, this.getNotificationId());
        bundle.putString(NOTIFICATION_TYPE_KEY, this.getNotificationType());
        // Stored as a Parcelable, so it needs the class loader that the Parcel constructor passes
        // to readBundle to come back.
        bundle.putParcelable(ATTACHMENT_KEY, this.getAttachment());
        bundle.putString(SOUND_KEY, this.getSound());
        bundle.putString(LIGHTS_COLOR_KEY, this.getLightsColor());
        bundle.putInt(LIGHTS_ON_KEY, this.getLightsOn());
        bundle.putInt(LIGHTS_OFF_KEY, this.getLightsOff());
        bundle.putString(ACTION_CATEGORY_KEY, this.getActionCategory());
        bundle.putString(NOTIFICATION_GROUP_KEY, this.getNotificationGroup());
        bundle.putString(NOTIFICATION_CHANNEL_KEY, this.getNotificationChannel());
        bundle.putBoolean(PRESENTATION_KEY, this.getPresentation());

        out.writeBundle(bundle);
    }

    /**
     * Android calls this to rebuild instances from a Parcel, and it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<NotificareRemoteMessageFcm> CREATOR = new Parcelable.Creator<NotificareRemoteMessageFcm>() {
        @Override
        public NotificareRemoteMessageFcm createFromParcel(Parcel parcel) {
            return new NotificareRemoteMessageFcm(parcel);
        }

        @Override
        public NotificareRemoteMessageFcm[] newArray(int i) {
            return new NotificareRemoteMessageFcm[i];
        }
    };

    public NotificareRemoteMessageFcm(Parcel in) {
        // The class's loader lets the Bundle rebuild the attachment Parcelable. Missing keys read
        // as null, 0 or false.
        Bundle bundle = in.readBundle(NotificareRemoteMessageFcm.class.getClassLoader());

        this.sentTime = bundle.getLong(SENT_TIME_KEY);
        this.collapseKey = bundle.getString(COLLAPSE_KEY_KEY);
        this.ttl = bundle.getInt(TTL_KEY);
        this.messageId = bundle.getString(MESSAGE_ID_KEY);
        this.extra = new HashMap<String, String>();
        // The null check covers a Bundle that lacks the extra entry. extra then stays an empty
        // map, as it does after the RemoteMessage constructor when no keys are unknown.
        Bundle extraBundle = bundle.getBundle(EXTRA_KEY);
        if (extraBundle != null) {
            for (String key : extraBundle.keySet()) {
                this.extra.put(key, extraBundle.getString(key));
            }
        }
        this.system = bundle.getBoolean(SYSTEM_KEY);
        this.systemType = bundle.getString(SYSTEM_TYPE_KEY);
        this.notify = bundle.getBoolean(NOTIFY_KEY);
        this.alert = bundle.getString(ALERT_KEY);
        this.alertTitle = bundle.getString(ALERT_TITLE_KEY);
        this.alertSubtitle = bundle.getString(ALERT_SUBTITLE_KEY);
        this.id = bundle.getString(ID_KEY);
        this.inboxItemId = bundle.getString(INBOX_ITEM_ID_KEY);
        // Defaults to true, like the field initialiser, so a Bundle without this key still reports
        // the item as visible. The other Booleans default to false.
        this.visible = bundle.getBoolean(INBOX_ITEM_VISIBLE_KEY, true);
        this.expires = bundle.getLong(INBOX_ITEM_EXPIRES_KEY);
        this.notificationId = bundle.getString(NOTIFICATION_ID_KEY);
        this.notificationType = bundle.getString(NOTIFICATION_TYPE_KEY);
        this.attachment = bundle.getParcelable(ATTACHMENT_KEY);
        this.sound = bundle.getString(SOUND_KEY);
        this.lightsColor = bundle.getString(LIGHTS_COLOR_KEY);
        this.lightsOn = bundle.getInt(LIGHTS_ON_KEY);
        this.lightsOff = bundle.getInt(LIGHTS_OFF_KEY);
        this.actionCategory = bundle.getString(ACTION_CATEGORY_KEY);
        this.notificationGroup = bundle.getString(NOTIFICATION_GROUP_KEY);
        this.notificationChannel = bundle.getString(NOTIFICATION_CHANNEL_KEY);
        this.presentation = bundle.getBoolean(PRESENTATION_KEY);
    }
}
