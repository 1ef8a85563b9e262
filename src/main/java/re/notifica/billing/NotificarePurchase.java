/*
 * Turns the purchase JSON string into typed fields and also keeps the string itself. The
 * constructor parses once, so the fields and originalJson always describe the same purchase.
 */
package re.notifica.billing;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase made in the app store, built from the purchase's original JSON, which is kept as
 * is for storage.
 */
public class NotificarePurchase {
    public static final String KEY_ORDER_ID = "orderId";
    public static final String KEY_PRODUCT_ID = "productId";
    public static final String KEY_PURCHASE_TIME = "purchaseTime";

    public String orderId;
    public String originalJson;
    public String productId;
    public Date purchaseTime;

    /**
     * orderId, productId and purchaseTime (milliseconds since the epoch) are required and throw
     * JSONException when missing.
     */
    public NotificarePurchase(String originalJson) throws JSONException {
        JSONObject json = new JSONObject(originalJson);

        // Stored exactly as passed rather than re-serialised from json, so formatting and key
        // order survive.
        this.originalJson = originalJson;
        this.orderId = json.getString(KEY_ORDER_ID);
        this.productId = json.getString(KEY_PRODUCT_ID);
        // A purchaseTime of 1000 gives a Date one second after the epoch. If any key is missing,
        // the constructor throws and no instance is returned.
        this.purchaseTime = new Date(json.getLong(KEY_PURCHASE_TIME));
    }

    public String getOrderId() {
        return orderId;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getProductId() {
        return productId;
    }

    public Date getPurchaseTime() {
        return purchaseTime;
    }
}
