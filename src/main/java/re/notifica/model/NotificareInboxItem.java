package re.notifica.model;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import re.notifica.util.ISODateFormatter;

/**
 * 
 * Inbox item model
 * 
 *
 */
public class NotificareInboxItem implements Parcelable {

	public static final String TAG = NotificareInboxItem.class
			.getSimpleName();

	public static SimpleDateFormat dateFormatter = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

	public static String ITEM_ID_KEY = "item_id";
	public static String NOTIFICATION_KEY = "notification";
	public static String STATUS_KEY = "status";
	public static String TIMESTAMP_KEY = "timestamp";
	public static String EXPIRES_KEY = "expires";
	public static String VISIBLE_KEY = "visible";

	public String itemId;
	public NotificareNotification notification;
	public Date timestamp;
	public Date expires;
	public Boolean visible;
	public Boolean status;

	/**
	 * Creates a new inbox item model for the given notification, set to the
	 * current time and current status
	 * 
	 * @param notification Notification including it's ID and {@link re.notifica.model.NotificareNotification} object
	 * @param status The read status for the notification
	 */
	public NotificareInboxItem(NotificareNotification notification,
			Boolean status) {
		// Delegates to the full constructor with no item ID, so the current time is used and
		// visible defaults to true.
		this(null, notification, status, null);
	}

	/**
	 * Creates a new inbox item model for the given notification, set to the
	 * given time (or the current time if null) and current status.
	 * 
	 * @param notification Notification including it's ID and {@link re.notifica.model.NotificareNotification} object
	 * @param status The read status for the notification
	 * @param timestamp Creation date for the notification in the inbox
	 */
	public NotificareInboxItem(NotificareNotification notification,
			Boolean status, Date timestamp) {
		this(null, notification, status, timestamp);
	}

	/**
	 * Creates a new inbox item model with a custom ID provided, set to the
	 * current time
	 * 
	 * @param itemId Inbox item ID
	 * @param notification Notification including it's ID and {@link re.notifica.model.NotificareNotification} object
	 * @param status Boolean indicating whether this notification was read or not
	 */
	public NotificareInboxItem(String itemId, NotificareNotification notification,
			Boolean status) {
		this(itemId, notification, status, null);
	}

	/**
	 * Creates a new inbox item model with a custom ID and date provided.
	 * 
	 * @param itemId Inbox item ID
	 * @param notification Notification including it's ID and {@link re.notifica.model.NotificareNotification} object
	 * @param status Boolean indicating whether this notification was read or not
	 * @param timestamp Creation date for the notification in the inbox
	 */
	public NotificareInboxItem(String itemId, NotificareNotification notification,
			Boolean status, Date timestamp) {
		// Visible defaults to true here, matching the JSON constructor's default when "visible" is
		// absent.
		this(itemId, notification, status, timestamp, true);
	}

	/**
	 * Creates a new inbox item model with a custom ID and date provided.
	 * 
	 * @param itemId Inbox item ID
	 * @param notification Notification including it's ID and {@link re.notifica.model.NotificareNotification} object
	 * @param status Boolean indicating whether this notification was read or not
	 * @param timestamp Creation date for the notification in the inbox
	 * @param visible Boolean indicating whether this notification should be displayed in the inbox or not
	 */
	public NotificareInboxItem(String itemId, NotificareNotification notification,
							   Boolean status, Date timestamp, Boolean visible) {
		this(itemId, notification, status, timestamp, visible, null);
	}

	/**
	 * Creates a new inbox item model with a custom ID and date provided.
	 *
	 * @param itemId Inbox item ID
	 * @param notification Notification including it's ID and {@link re.notifica.model.NotificareNotification} object
	 * @param visible Boolean indicating whether this notification should be displayed in the inbox or not
	 * @param status Boolean indicating whether this notification was read or not
	 * @param timestamp Creation date for the notification in the inbox
	 * @param expires The expiration date for the notification in the inbox
	 */
	public NotificareInboxItem(String itemId, NotificareNotification notification,
			Boolean status, Date timestamp, Boolean visible, Date expires) {
		this.itemId = itemId;
		this.notification = notification;
		this.status = status;
		// A null timestamp is replaced by the current time, so these constructors never leave
		// timestamp null; writeToParcel relies on that.
		if (timestamp != null) {
			this.timestamp = timestamp;
		} else {
			this.timestamp = new Date();
		}
		this.expires = expires;
		this.visible = visible;
	}

	/**
	 * Creates a new inbox item model from a given {@link NotificareRemoteMessage}
	 * 
	 * @param remoteMessage The remote message to generate an inbox item from
	 */
	public NotificareInboxItem(NotificareRemoteMessage remoteMessage) {
		this.itemId = remoteMessage.getInboxItemId();
		this.status = false;
		// Sent time is taken as epoch milliseconds.
		this.timestamp = new Date(remoteMessage.getSentTime());
		// An expiry of zero or less means the item does not expire and is stored as null.
		if (remoteMessage.getExpires() > 0) {
			this.expires = new Date(remoteMessage.getExpires());
		}else {
			this.expires = null;
		}
		this.visible = remoteMessage.getVisible();

		this.notification = new NotificareNotification(remoteMessage);
	}

	/**
	 * Creates a new inbox item model from a given {@link JSONObject}
	 * 
	 * @param inboxObject JSON object to parse an Inbox object from
	 * @throws JSONException
	 */
	public NotificareInboxItem(JSONObject inboxObject) throws JSONException {
		// isNull is true both for a missing key and an explicit JSON null, so either one rejects
		// the item.
		if (inboxObject.isNull("_id") || inboxObject.isNull("notification")) {
			throw new JSONException("invalid inbox item json value");
		}

		itemId = inboxObject.getString("_id");
		// getBoolean throws JSONException when "opened" is missing, so the read status is
		// effectively required.
		status = inboxObject.getBoolean("opened");

		try {
			// A time that fails to parse falls back to the current time instead of rejecting the
			// item.
			timestamp = ISODateFormatter.parse(inboxObject.optString("time"));
		} catch (ParseException e) {
			timestamp = new Date();
		}

		try {
			// An expiry that fails to parse is stored as null, which means no expiry.
			this.expires = ISODateFormatter.parse(inboxObject.optString("expires"));
		} catch (ParseException e) {
			this.expires = null;
		}

		// A missing "visible" flag defaults to true, the same default the Java constructors use.
		this.visible = inboxObject.optBoolean("visible", true);

		try {
			notification = new NotificareNotification(
					inboxObject.getJSONObject("notification"));
		} catch (JSONException e) {
			// The notification is only given by its ID, so build a partial
			// notification from the fields of the inbox item itself
			JSONObject notificationObject = new JSONObject();
			// Here "notification" holds the ID as a string, so getString succeeds where
			// getJSONObject failed.
			notificationObject.put("_id",
					inboxObject.getString("notification"));
			// The partial notification takes the inbox item's own time, so this must run after
			// timestamp has been set above.
			notificationObject.put("time",
					ISODateFormatter.format(timestamp));
			notificationObject.put("message",
					inboxObject.optString("message"));

			if (!inboxObject.isNull("title")) {
				notificationObject.put("title",
						inboxObject.optString("title"));
			}

			if (!inboxObject.isNull("subtitle")) {
				notificationObject.put("subtitle",
						inboxObject.optString("subtitle"));
			}

			if (!inboxObject.isNull("attachment")) {
				JSONArray attachments = new JSONArray();
				// A single "attachment" is wrapped in a one-element "attachments" array, so
				// getAttachment() returns it as index 0.
				attachments.put(inboxObject.optJSONObject("attachment"));
				notificationObject.put("attachments", attachments);
			}

			if (!inboxObject.isNull("extra")) {
				notificationObject.put("extra",
						inboxObject.optJSONObject("extra"));
			}

			// Marks the notification as built from summary fields only; NotificareNotification
			// reads this flag back.
			notificationObject.put("partial", true);

			notification = new NotificareNotification(notificationObject);
		}
	}

	/**
	 * Creates a new inbox item model by parcelling a provided Parcel
	 * 
	 * @param in The parcel
	 */
	public NotificareInboxItem(Parcel in) {
		// The class loader lets the nested NotificareNotification parcelable be unmarshalled from
		// the bundle.
		Bundle bundle = in.readBundle(NotificareInboxItem.class.getClassLoader());

		// With no bundle every field stays null, including timestamp.
		if (bundle != null) {
			itemId = bundle.getString(ITEM_ID_KEY);
			notification = bundle.getParcelable(NOTIFICATION_KEY);
			// getBoolean returns false when the key is missing.
			status = bundle.getBoolean(STATUS_KEY);
			timestamp = new Date(bundle.getLong(TIMESTAMP_KEY));
			// expires is only written when set
			expires = bundle.containsKey(EXPIRES_KEY) ? new Date(bundle.getLong(EXPIRES_KEY)) : null;
            // Also false when the key is missing, unlike the true default in the constructors.
            visible = bundle.getBoolean(VISIBLE_KEY);
		}
	}

	/**
	 * Equality checker for Inbox items
	 * 
	 * @param o The object to check against
	 * @return The result of the equality check
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		if (o instanceof NotificareInboxItem) {
			NotificareInboxItem otherInboxItem = (NotificareInboxItem) o;
			// Equality depends only on the notification; an item without a notification is equal
			// only to itself, and the item IDs are not compared.
			return ((notification != null && otherInboxItem.notification != null) && notification
					.equals(otherInboxItem.notification));
		}

		return false;
	}

	/**
	 * Gets the hash code for this inbox item
	 * 
	 * @return a hash for the inbox item
	 */
	public int hashCode() {
		// Follows equals: the notification's hash, or the item ID for an item without one.
		if (notification == null && itemId != null) {
			return itemId.hashCode();
		}

		return (notification == null ? 0 : notification.hashCode());
	}

	/**
	 * Gets the first attached attachment to the notification
	 * 
	 * @return A {@link re.notifica.model.NotificareAttachment} or null 
	 */
	public NotificareAttachment getAttachment() {
		// Returns null when there is no notification or when the attachment list is null or empty.
		return (notification != null && notification.getAttachments() != null && notification
				.getAttachments().size() > 0) ? notification.getAttachments()
				.get(0) : null;
	}

	/**
	 * Gets the expiration date for this inbox item
	 * 
	 * @return a Date when this inbox item will expire
	 */
	public Date getExpires() {
		return (expires);
	}

	/**
	 * Gets the extra key-value pairs attached to the associated notification
	 * 
	 * @return A map (possibly empty) with string keys and string values, or null without a notification
	 */
	public Map<String, String> getExtra() {
		return (notification != null) ? notification.getExtra() : null;
	}

	/**
	 * Gets the group for this inbox item
	 * 
	 * @return the group
	 */
	public String getGroup() {
		return (notification != null) ? notification.getGroup() : null;
	}

	/**
	 * Gets this inbox item's ID
	 *
	 * @return the inbox item ID
	 */
	public String getItemId() {
		return itemId;
	}

	/**
	 * Gets the message that's attached to this notification
	 * 
	 * @return A string with the message of the notification
	 */
	public String getMessage() {
		return (notification != null) ? notification.getMessage() : null;
	}

	/**
	 * Gets this inbox item's notification
	 *
	 * @return a {@link re.notifica.model.NotificareNotification} for this inbox item
	 */
	public NotificareNotification getNotification() {
		return notification;
	}

	/**
	 * Gets this inbox item's read status
	 *
	 * @return this inbox item read status
	 */
	public Boolean getStatus() {
		return status;
	}

	/**
	 * Gets the subtitle for this inbox item
	 * 
	 * @return the subtitle
	 */
	public String getSubtitle() {
		return (notification != null) ? notification.getSubtitle() : null;
	}

	/**
	 * Gets the timestamp for this inbox item
	 *
	 * @return a Date with when this inbox item was received
	 */
	public Date getTimestamp() {
		return timestamp;
	}

	/**
	 * Gets the title for this inbox item
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return (notification != null) ? notification.getTitle() : null;
	}

	/**
	 * Gets the type for this inbox item's notification
	 * 
	 * @return a string with the inbox item type
	 */
	public String getType() {
		// Falls back to the alert type when there is no notification.
		return (notification != null) ? notification.getType()
				: NotificareNotification.TYPE_ALERT;
	}

    /**
     * Gets this inbox item's visible property
     *
     * @return this inbox item visible value
     */
    public Boolean getVisible() {
        return visible;
    }

	/**
	 * Describes the contents of the this parcelable
	 * 
	 * @return the parcelable content description
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Sets this inbox item's read status to the given value
	 * 
	 * @param status The new status      
	 */
	public void setStatus(Boolean status) {
		this.status = status;
	}

	/**
	 * Creates a Parcel for this inbox item
	 * 
	 * @param parcel The parcel to be created
	 * @param flags The creation flags
	 */
	public void writeToParcel(Parcel parcel, int flags) {
		Bundle bundle = new Bundle();
		bundle.putString(ITEM_ID_KEY, getItemId());
		bundle.putParcelable(NOTIFICATION_KEY, getNotification());
		// putBoolean takes a primitive, so a null status throws NullPointerException when unboxed;
		// the same holds for visible below.
		bundle.putBoolean(STATUS_KEY, getStatus());
		// Requires a non-null timestamp; all constructors except the Parcel one with a null bundle
		// guarantee it.
		bundle.putLong(TIMESTAMP_KEY, timestamp.getTime());
        
        // The key is written only when expires is set, so the reading constructor can tell an
        // absent expiry apart from a value of zero.
        if (expires != null) {
        	bundle.putLong(EXPIRES_KEY, expires.getTime());
        }

		bundle.putBoolean(VISIBLE_KEY, getVisible());

		parcel.writeBundle(bundle);
	}

	/**
	 * Parcelable creator from Android SDK
	 */
	public static final Parcelable.Creator<NotificareInboxItem> CREATOR = new Parcelable.Creator<NotificareInboxItem>() {
		// Android finds this field by name to rebuild items from a Parcel.
		public NotificareInboxItem createFromParcel(Parcel in) {
			return new NotificareInboxItem(in);
		}

		public NotificareInboxItem[] newArray(int size) {
			return new NotificareInboxItem[size];
		}
	};
}
