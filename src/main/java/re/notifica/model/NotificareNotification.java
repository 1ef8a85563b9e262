package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.ISODateFormatter;
import re.notifica.util.Log;

/**
 * 
 * Notification model
 * 
 *
 */
public class NotificareNotification implements Parcelable {

	public static String TAG = NotificareNotification.class.getSimpleName();

	public static SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	public static String NOTIFICATION_ID_KEY = "notificationId";
	public static String TIME_KEY = "time";
	public static String TYPE_KEY = "type";
	public static String TAGS_KEY = "tags";
	public static String SEGMENTS_KEY = "segments";
	public static String MESSAGE_KEY = "message";
	public static String TITLE_KEY = "title";
	public static String SUBTITLE_KEY = "subtitle";
	public static String GROUP_KEY = "group";
	public static String PUSH_KEY = "push";
	public static String SOUND_KEY = "sound";
	public static String EXTRA_KEY = "extra";
	public static String ACTION_CATEGORY_KEY = "actionCategory";
	public static String CONTENT_KEY = "content";
	public static String ACTIONS_KEY = "actions";
	public static String ATTACHMENTS_KEY = "attachments";
	public static String PARTIAL_KEY = "partial";

	/**
	 * Any new type constant must also be added to hasKnownType, or notifications of that type
	 * report an unknown type.
	 */
	public static String TYPE_NONE = "re.notifica.notification.None";
	public static String TYPE_ALERT = "re.notifica.notification.Alert";
	public static String TYPE_WEBVIEW = "re.notifica.notification.WebView";
	public static String TYPE_URL = "re.notifica.notification.URL";
	public static String TYPE_URL_SCHEME = "re.notifica.notification.URLScheme";
	public static String TYPE_IMAGE = "re.notifica.notification.Image";
	public static String TYPE_VIDEO = "re.notifica.notification.Video";
	public static String TYPE_MAP = "re.notifica.notification.Map";
	public static String TYPE_RATE = "re.notifica.notification.Rate";
	public static String TYPE_FORM = "re.notifica.notification.Form";
	public static String TYPE_PASSBOOK = "re.notifica.notification.Passbook";
	public static String TYPE_STORE = "re.notifica.notification.Store";

	public String notificationId;
	public Boolean partial;
	public Date time;
	public ArrayList<String> tags;
	public ArrayList<String> segments;
	public Boolean push;
	public String message;
	public String type;
	public String title;
	public String subtitle;
	public String group;
	public String sound;
	public String actionCategory;
	public Map<String, String> extra;
	public ArrayList<NotificareContent> content;
	public ArrayList<NotificareAction> actions;
	public ArrayList<NotificareAttachment> attachments;

	public NotificareNotification(JSONObject jsonObject) throws JSONException {
		populate(jsonObject);
	}

    /**
     * Test the equality of this Notification to the provided object.
     * @param object The object to compare.
     * @return true if the notificationId of the provided object belongs to this notification and false otherwise.
     */
	@Override
	public boolean equals(Object object) {
		// Equality and hashCode both use only the notification ID; keep them in step.
		if (this == object) {
			return true;
		}

		if (object instanceof NotificareNotification) {
			NotificareNotification otherNotification = (NotificareNotification) object;
			return (getNotificationId().equals(otherNotification
					.getNotificationId()));
		}

		return false;
	}

	/**
	 * Gets the action category for this notification.
	 *
	 * @return the action category.
	 */
	public String getActionCategory() {
		return actionCategory;
	}

	/**
	 * Gets the actions that are configured for this notification.
	 *
	 * @return A possibly empty collection of NotificareAction objects.
	 */
	public ArrayList<NotificareAction> getActions() {
		return actions;
	}

	/**
	 * Gets the attachments that are configured for this notification.
	 *
	 * @return A possibly empty collection of NotificareAttachment objects.
	 */
	public ArrayList<NotificareAttachment> getAttachments() {
		return attachments;
	}

	/**
	 * Gets the collection of contents in this notification.
     *
	 * @return A possibly empty collection of NotificareContent objects.
	 */
	public ArrayList<NotificareContent> getContent() {
		return content;
	}

	/**
	 * Gets all content of type specified in parameter for this notification.
	 *
	 * @param type The type of content that we are looking for.
	 * @return A possible empty collection of NotificareContent objects.
	 */
	public ArrayList<NotificareContent> getContent(String type) {
		ArrayList<NotificareContent> contents = new ArrayList<NotificareContent>();
		// Types are matched by exact string equality; no matches yields an empty list, not null.
		for (NotificareContent c : this.content) {
			if (c.getType().equals(type)) {
				contents.add(c);
			}
		}
		return contents;
	}

	/**
	 * Gets the extra data of key-value pairs for this notification.
	 *
	 * @return A possibly empty map of extra data.
	 */
	public Map<String, String> getExtra() {
		return extra;
	}

	/**
	 * Gets the group property attached with the notification message.
	 *
	 * @return The name of the group.
	 */
	public String getGroup() {
		return group;
	}

	/**
	 * Gets the message of this notification.
	 *
	 * @return The message of this notification.
	 */
	public String getMessage() {
		return message;
	}

	public String getNotificationId() {
		return notificationId;
	}

	/**
	 * Returns push or silent notification.
	 *
	 * @return true if a push should be sent out, or false if this is a silent push.
	 */
	public Boolean getPush() {
		return push;
	}

	/**
	 * Gets the segments for this notification.
	 *
	 * @return A possibly empty collection of strings with the segments.
	 */
	public ArrayList<String> getSegments() {
		return segments;
	}

	/**
	 * Gets the sound
	 *
	 * @return the sound
	 */
	public String getSound() {
		return sound;
	}

	/**
	 * Gets the subtitle for this notification.
	 *
	 * @return A string with the subtitle or null.
	 */
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * Gets the tags for this notification.
	 *
	 * @return A possibly empty collection of strings with the tags attached to this notification.
	 */
	public ArrayList<String> getTags() {
		return tags;
	}

	/**
	 * Gets the time of this notification.
	 *
	 * @return The date in when this notification was sent.
	 */
	public Date getTime() {
		return time;
	}

	/**
	 * Gets the title for this notification.
	 *
	 * @return A string containing the title of the notification.
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the notification type.
	 *
	 * @return A string with the type for this notification.
	 */
	public String getType() {
		return type;
	}

    /**
     * Validates whether the notification type is known or not.
     *
     * @return true if this notification type is known, false otherwise.
     */
    public Boolean hasKnownType() {
        // type is never null after populate or the remote message constructor, since both default
        // it to the alert type.
        return (type.equals(TYPE_NONE) || type.equals(TYPE_ALERT)
                || type.equals(TYPE_WEBVIEW) || type.equals(TYPE_URL)
                || type.equals(TYPE_URL_SCHEME) || type.equals(TYPE_IMAGE)
                || type.equals(TYPE_VIDEO) || type.equals(TYPE_MAP)
                || type.equals(TYPE_RATE) || type.equals(TYPE_FORM)
                || type.equals(TYPE_PASSBOOK) || type.equals(TYPE_STORE));
    }

	@Override
	public int hashCode() {
		return (getNotificationId().hashCode());
	}

    /**
     * Gets the indicator if this notification is partial
     *
     * @return true if this notification is partial, false otherwise.
     */
    public Boolean isPartial() {
        return partial;
    }

	public void populate(JSONObject jsonObject) throws JSONException {
		// Only "_id" is required; every other field gets a default.
		if (jsonObject.isNull("_id")) {
			throw new JSONException("invalid notification json value");
		}

		notificationId = jsonObject.getString("_id");

		try {
			// An unparseable time is logged and replaced by the current time.
			time = ISODateFormatter.parse(jsonObject.optString("time"));
		} catch (ParseException e) {
			Log.e(TAG, "error parsing date from JSON", e);
			time = new Date();
		}

		type = jsonObject.optString("type", TYPE_ALERT);

		// After populate tags, segments, extra, content, actions and attachments are never null,
		// only empty.
		tags = new ArrayList<String>();
		JSONArray tagsArray = jsonObject.optJSONArray("tags");
		if (tagsArray != null) {
			for (int i = 0; i < tagsArray.length(); i++) {
				tags.add(tagsArray.getString(i));
			}
		}

		segments = new ArrayList<String>();
		JSONArray segmentsArray = jsonObject.optJSONArray("segments");
		if (segmentsArray != null) {
			for (int i = 0; i < segmentsArray.length(); i++) {
				segments.add(segmentsArray.getString(i));
			}
		}

		// An absent message becomes an empty string rather than null, unlike title, subtitle,
		// group and sound.
		message = jsonObject.optString("message");

		// The isNull check leaves the field null for both a missing key and an explicit JSON null.
		if (!jsonObject.isNull("title")) {
			title = jsonObject.optString("title", null);
		}

		if (!jsonObject.isNull("subtitle")) {
			subtitle = jsonObject.optString("subtitle", null);
		}

		if (!jsonObject.isNull("group")) {
			group = jsonObject.optString("group", null);
		}

		// Push defaults to true, so a message counts as silent only when "push" is explicitly
		// false.
		push = jsonObject.optBoolean("push", true);

		if (!jsonObject.isNull("sound")) {
			sound = jsonObject.optString("sound", null);
		}

		// Extra values are stored as strings, so nested values end up in string form.
		extra = new HashMap<String, String>();

		JSONObject extraObject = jsonObject.optJSONObject("extra");
		if (extraObject != null) {
			Iterator<String> keys = extraObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String value = extraObject.getString(key);
				extra.put(key, value);
			}
		}

		if (!jsonObject.isNull("actionCategory")) {
			actionCategory = jsonObject
					.optString("actionCategory", null);
		}

		content = new ArrayList<NotificareContent>();
		JSONArray contentArray = jsonObject.optJSONArray("content");
		if (contentArray != null) {
			for (int i = 0; i < contentArray.length(); i++) {
				// getJSONObject throws if an element is not an object, which aborts the whole
				// populate call; the same applies to actions and attachments.
				content.add(new NotificareContent(contentArray
						.getJSONObject(i)));
			}
		}

		actions = new ArrayList<NotificareAction>();
		JSONArray actionsArray = jsonObject.optJSONArray("actions");
		if (actionsArray != null) {
			for (int i = 0; i < actionsArray.length(); i++) {
				actions.add(new NotificareAction(actionsArray
						.getJSONObject(i)));
			}
		}

		attachments = new ArrayList<NotificareAttachment>();
		JSONArray attachmentsArray = jsonObject
				.optJSONArray("attachments");
		if (attachmentsArray != null) {
			for (int i = 0; i < attachmentsArray.length(); i++) {
				attachments.add(new NotificareAttachment(attachmentsArray
						.getJSONObject(i)));
			}
		}

		// A missing "partial" flag means a complete notification.
		partial = jsonObject.optBoolean("partial", false);
	}

	/**
	 * Builds a JSON representation of this Notification object.
	 *
     * @return A {@link JSONObject} that represents this notification.
	 * @throws JSONException
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject obj = new JSONObject();

		obj.put("_id", getNotificationId());
		// The ID is written under "_id", which populate reads back, and also under
		// "notificationId".
		obj.put("notificationId", getNotificationId());
		// Requires a non-null time; populate and both constructors always set one.
		obj.put("time", ISODateFormatter.format(getTime()));
		obj.put("type", getType());
		obj.put("tags", new JSONArray(getTags()));
		obj.put("segments", new JSONArray(getSegments()));
		obj.put("message", getMessage());
		// JSONObject.put with a null value removes the key, so a null title, subtitle, group,
		// sound or action category is left out and populate reads it back as null.
		obj.put("title", getTitle());
		obj.put("subtitle", getSubtitle());
		obj.put("group", getGroup());
		obj.put("push", getPush());
		obj.put("sound", getSound());
		obj.put("extra", new JSONObject(getExtra()));
		obj.put("actionCategory", getActionCategory());

		JSONArray contentArray = new JSONArray();
		for (NotificareContent nc : getContent()) {
			contentArray.put(nc.toJSONObject());
		}
		obj.put("content", contentArray);

		JSONArray actionArray = new JSONArray();
		for (NotificareAction na : getActions()) {
			actionArray.put(na.toJSONObject());
		}
		obj.put("actions", actionArray);

		JSONArray attachmentsArray = new JSONArray();
		for (NotificareAttachment na : getAttachments()) {
			attachmentsArray.put(na.toJSONObject());
		}
		obj.put("attachments", attachmentsArray);

		// Writing the flag back keeps a partial notification partial when it is parsed again.
		obj.put("partial", isPartial());

		return obj;
	}

	/**
	 * Creates a new notification model by parcelling a provided Parcel
	 * 
	 * @param in The parcel
	 */
	public NotificareNotification(Parcel in) {
		// Unlike the inbox item, a null bundle is not checked here.
		Bundle bundle = in.readBundle(NotificareNotification.class
				.getClassLoader());

		notificationId = bundle.getString(NOTIFICATION_ID_KEY);

		try {
			// Time travels as a formatted string; if it cannot be parsed back, the current time is
			// used.
			time = ISODateFormatter.parse(bundle.getString(TIME_KEY));
		} catch (ParseException e) {
			Log.e(TAG, "error parsing date", e);
			time = new Date();
		}

		type = bundle.getString(TYPE_KEY);
		tags = bundle.getStringArrayList(TAGS_KEY);
		segments = bundle.getStringArrayList(SEGMENTS_KEY);
		message = bundle.getString(MESSAGE_KEY);
		title = bundle.getString(TITLE_KEY);
		subtitle = bundle.getString(SUBTITLE_KEY);
		group = bundle.getString(GROUP_KEY);
		// getBoolean returns false when the key is missing; the same holds for partial below.
		push = bundle.getBoolean(PUSH_KEY);
		sound = bundle.getString(SOUND_KEY);

		extra = new HashMap<String, String>();
		Bundle extraBundle = bundle.getBundle(EXTRA_KEY);
		if (extraBundle != null)
			for (String extraKey : extraBundle.keySet()) {
				extra.put(extraKey, extraBundle.getString(extraKey));
			}

		actionCategory = bundle.getString(ACTION_CATEGORY_KEY);
		// These lists are null if their keys are missing from the bundle.
		content = bundle.getParcelableArrayList(CONTENT_KEY);
		actions = bundle.getParcelableArrayList(ACTIONS_KEY);
		attachments = bundle.getParcelableArrayList(ATTACHMENTS_KEY);
		partial = bundle.getBoolean(PARTIAL_KEY);
	}

	/**
	 * Creates a new notification model
	 * 
	 */
	public NotificareNotification(NotificareRemoteMessage remoteMessage) {
		// A remote message carries only alert fields, so tags, segments, content and actions stay
		// empty and the result is marked partial.
		notificationId = remoteMessage.getNotificationId();
		time = new Date(remoteMessage.getSentTime());
		// A missing type falls back to the alert type, the same default populate uses.
		type = (remoteMessage.getNotificationType() != null) ? remoteMessage
				.getNotificationType() : TYPE_ALERT;
		tags = new ArrayList<String>();
		segments = new ArrayList<String>();
		message = remoteMessage.getAlert();

		if (remoteMessage.getAlertTitle() != null) {
			this.title = remoteMessage.getAlertTitle();
		}

		if (remoteMessage.getAlertSubtitle() != null) {
			this.subtitle = remoteMessage.getAlertSubtitle();
		}

		group = remoteMessage.getNotificationGroup();
		push = true;
		// The map is taken directly from the remote message.
		extra = remoteMessage.getExtra();
		content = new ArrayList<NotificareContent>();
		actions = new ArrayList<NotificareAction>();
		attachments = new ArrayList<NotificareAttachment>();

		if (remoteMessage.getAttachment() != null) {
			attachments.add(remoteMessage.getAttachment());
		}

		partial = true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		Bundle bundle = new Bundle();
		bundle.putString(NOTIFICATION_ID_KEY, getNotificationId());
		bundle.putString(TIME_KEY,
				ISODateFormatter.format(getTime()));
		bundle.putString(TYPE_KEY, getType());
		bundle.putStringArrayList(TAGS_KEY, tags);
		bundle.putStringArrayList(SEGMENTS_KEY, segments);
		bundle.putString(MESSAGE_KEY, getMessage());
		bundle.putString(TITLE_KEY, getTitle());
		bundle.putString(SUBTITLE_KEY, getSubtitle());
		bundle.putString(GROUP_KEY, getGroup());
		// putBoolean unboxes push, so push must be non-null; the same holds for partial below.
		bundle.putBoolean(PUSH_KEY, getPush());
		bundle.putString(SOUND_KEY, getSound());

		// Extras travel as a nested Bundle of strings; a null map is written as an empty bundle
		// and read back as an empty map.
		Bundle extraBundle = new Bundle();
		if (getExtra() != null)
			for (String extraKey : getExtra().keySet()) {
				extraBundle.putString(extraKey, getExtra().get(extraKey));
			}
		bundle.putBundle(EXTRA_KEY, extraBundle);

		bundle.putString(ACTION_CATEGORY_KEY, getActionCategory());
		bundle.putParcelableArrayList(CONTENT_KEY, getContent());
		bundle.putParcelableArrayList(ACTIONS_KEY, getActions());
		bundle.putParcelableArrayList(ATTACHMENTS_KEY, getAttachments());
		bundle.putBoolean(PARTIAL_KEY, isPartial());

		parcel.writeBundle(bundle);
	}

	/**
	 * Android finds this field by name to rebuild notifications from a Parcel, including those
	 * nested in an inbox item.
	 */
	public static final Parcelable.Creator<NotificareNotification> CREATOR = new Parcelable.Creator<NotificareNotification>() {
		public NotificareNotification createFromParcel(Parcel in) {
			return new NotificareNotification(in);
		}

		public NotificareNotification[] newArray(int size) {
			return new NotificareNotification[size];
		}
	};
}
