/*
 * Records a completed purchase for storage. The static from method copies the order id, original
 * transaction JSON, purchase time and product id from a NotificarePurchase. The verified flag is
 * not set by from and stays null until setVerified is called.
 */
package re.notifica.database.entity;

import java.util.Date;

import re.notifica.billing.NotificarePurchase;

public class PurchaseEntity {

    /**
     * Holds the purchase's order id.
     */
    public String id;
    public String productId;
    public Date time;
    public String transactionJSON;
    /**
     * Null after from; only setVerified assigns it.
     */
    public Boolean verified;

    public static PurchaseEntity from(NotificarePurchase purchase) {
        PurchaseEntity entity = new PurchaseEntity();
        entity.setId(purchase.getOrderId());
        entity.setTransactionJSON(purchase.getOriginalJson());
        entity.setTime(purchase.getPurchaseTime());
        entity.setProductId(purchase.getProductId());
        return entity;
    }

    public String getId() {
        return id;
    }

    public String getProductId() {
        return productId;
    }

    public Date getTime() {
        return time;
    }

    public String getTransactionJSON() {
        return transactionJSON;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setTransactionJSON(String transactionJSON) {
        this.transactionJSON = transactionJSON;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }
}
