/*
 * Declares the read-only view of an incoming push message that the library builds notifications
 * from. Because it extends Parcelable, an implementation can travel in an Intent or a Bundle.
 */
package re.notifica.model;

import android.os.Parcelable;

import java.util.Map;

/**
 * A push message as the library reads it, whatever transport delivered it. Notifications and
 * inbox items are built from it.
 */
public interface NotificareRemoteMessage extends Parcelable {

    String getActionCategory();

    String getAlert();

    String getAlertSubtitle();

    String getAlertTitle();

    NotificareAttachment getAttachment();

    String getCollapseKey();

    /**
     * Epoch milliseconds; 0 or less means the inbox item does not expire.
     */
    long getExpires();

    Map<String, String> getExtra();

    String getId();

    String getInboxItemId();

    String getLightsColor();

    int getLightsOff();

    int getLightsOn();

    String getMessageId();

    String getNotificationChannel();

    String getNotificationGroup();

    String getNotificationId();

    String getNotificationType();

    /**
     * These are boxed Booleans, so an implementation may return null, and unboxing null in a
     * condition throws NullPointerException.
     */
    Boolean getPresentation();

    /**
     * Epoch milliseconds.
     */
    long getSentTime();

    String getSound();

    String getSystemType();

    int getTtl();

    Boolean getVisible();

    Boolean isSystem();

    Boolean shouldNotify();
}
