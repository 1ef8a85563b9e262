/*
 * Holds one inbox entry in a flat, field-per-column shape so it can be stored and read back. The
 * static from method copies a NotificareInboxItem into a new entity, and toInboxItem builds an
 * equivalent NotificareInboxItem again. Fields are public and also reachable through plain getters
 * and setters.
 */
package re.notifica.database.entity;

import java.util.Date;

import re.notifica.model.NotificareInboxItem;
import re.notifica.model.NotificareNotification;

public class InboxItemEntity {

    /**
     * Filled from the notification's id rather than from the inbox item id, so two inbox items
     * carrying the same notification get the same value here.
     */
    public String id;
    public String itemId;
    public NotificareNotification notification;
    public Boolean status;
    public Date timestamp;
    public Date expires;
    /**
     * Starts as true, but from always overwrites it with the source item's visible value.
     */
    public Boolean visible = true;

    /**
     * Copies every stored value from the source item; the source's notification must be non-null,
     * because its id is read first.
     */
    public static InboxItemEntity from(NotificareInboxItem inboxItem) {
        InboxItemEntity entity = new InboxItemEntity();
        entity.setId(inboxItem.getNotification().getNotificationId());
        entity.setItemId(inboxItem.getItemId());
        entity.setNotification(inboxItem.getNotification());
        entity.setStatus(inboxItem.getStatus());
        entity.setTimestamp(inboxItem.getTimestamp());

        // When the source has no expiry, expires keeps its default of null.
        if (inboxItem.getExpires() != null) {
            entity.setExpires(inboxItem.getExpires());
        }

        entity.setVisible(inboxItem.getVisible());

        return entity;
    }

    public Date getExpires() {
        return expires;
    }

    public String getId() {
        return id;
    }

    public String getItemId() {
        return itemId;
    }

    public NotificareNotification getNotification() {
        return notification;
    }

    public Boolean getStatus() {
        return status;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setNotification(NotificareNotification notification) {
        this.notification = notification;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    /**
     * Passes values to the NotificareInboxItem constructor in the order item id, notification,
     * status, timestamp, visible, expires; id is not passed, since it comes from the notification.
     */
    public NotificareInboxItem toInboxItem() {
        return new NotificareInboxItem(
                getItemId(),
                getNotification(),
                getStatus(),
                getTimestamp(),
                getVisible(),
                getExpires()
        );
    }
}
