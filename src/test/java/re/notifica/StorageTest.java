/*
 * Checks the DAOs for passes and purchases. Rows survive closing and reopening the database file,
 * inserting an existing key replaces that row, updates and deletes return how many rows they
 * touched, and the live queries deliver each new list to an observer. Entities are built from
 * sample passes and purchase JSON, DAO calls run through inBackground, and row lists are compared
 * as sorted dumps.
 */
package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static re.notifica.ModelTest.dump;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import re.notifica.billing.NotificarePurchase;
import re.notifica.database.NotificareDatabase;
import re.notifica.database.dao.PassDao;
import re.notifica.database.dao.PurchaseDao;
import re.notifica.database.entity.PassEntity;
import re.notifica.database.entity.PurchaseEntity;
import re.notifica.passbook.Passbook;

public class StorageTest extends NotificareTestCase {

    /**
     * The type is set on the pass before conversion, so the entity carries the given type string.
     */
    static PassEntity entity(String serial, String type) throws Exception {
        Passbook pass = new Passbook(ModelTest.sample(serial));
        pass.setPassbookType(type);
        return PassEntity.from(pass);
    }

    /** The rows' dumps in key order, since SELECT * gives no order. */
    static String rows(List<?> rows) throws Exception {
        List<String> dumps = new ArrayList<>();
        for (Object row : rows) {
            dumps.add(dump(row));
        }
        Collections.sort(dumps);
        return dumps.toString();
    }

    /**
     * The newest list an observer received, or null before the first delivery.
     */
    static <T> List<T> last(List<List<T>> values) {
        return values.isEmpty() ? null : values.get(values.size() - 1);
    }

    @Test
    public void passDaoKeepsPassesInAFile() throws Exception {
        PassEntity generic = entity(GENERIC, "generic");
        PassEntity boarding = entity(BOARDING, "boarding");
        // Setting maxDistance and an expiration timestamp lets the reopened rows show that both
        // values are stored; both are changed again later.
        boarding.setMaxDistance(50.5);
        boarding.setExpirationDateTimestamp(new Date(4070908800000L));
        PassDao first = NotificareDatabase.getInstance(app).passDao();
        // Inserts run off the main thread; adding the two results only gives the lambda a value to
        // return.
        inBackground(() -> first.insert(generic) + first.insert(boarding));

        // Closing the instance and clearing the singleton makes getInstance open the file again,
        // so the rows read next come from disk.
        NotificareDatabase.instance.close();
        NotificareDatabase.instance = null;
        assertTrue(app.getDatabasePath(NotificareDatabase.DATABASE_NAME).exists());
        PassDao dao = NotificareDatabase.getInstance(app).passDao();
        List<List<PassEntity>> live = new ArrayList<>();
        dao.getLivePasses().observeForever(live::add);
        // The live query delivers asynchronously, so the test waits for its first list.
        await(() -> last(live) != null);
        assertEquals(rows(Arrays.asList(generic, boarding)), rows(last(live)));

        // Inserting generic again with the same key replaces its row, as the two-row read below
        // shows.
        generic.setType("card");
        generic.setVoided(true);
        inBackground(() -> dao.insert(generic));
        boarding.setMaxDistance(null);
        boarding.setGroupingIdentifier("trip");
        // update returns 1 for an existing row and 0 for a pass that was never inserted, leaving
        // the table unchanged.
        assertEquals(1, (int) inBackground(() -> dao.update(boarding)));
        assertEquals(0, (int) inBackground(() -> dao.update(entity(COUPON, "coupon"))));
        assertEquals(rows(Arrays.asList(generic, boarding)), rows(inBackground(dao::getPasses)));

        assertEquals(1, (int) inBackground(() -> dao.delete(generic)));
        assertEquals(rows(Arrays.asList(boarding)), rows(inBackground(dao::getPasses)));
        // deleteAll returns the number of rows removed, one here, and the live query then delivers
        // an empty list.
        assertEquals(1, (int) inBackground(dao::deleteAll));
        await(() -> last(live).isEmpty());
    }

    @Test
    public void purchaseDaoKeepsPurchases() throws Exception {
        PurchaseDao dao = NotificareDatabase.getInstance(app).purchaseDao();
        List<List<PurchaseEntity>> live = new ArrayList<>();
        dao.getLivePurchases().observeForever(live::add);
        // The order id becomes the entity id, the product id is copied, the source JSON is kept
        // verbatim as the transaction JSON, and purchaseTime in milliseconds becomes the time.
        String json = "{\"orderId\":\"o1\",\"productId\":\"p1\",\"purchaseTime\":1714557600000}";
        PurchaseEntity first = PurchaseEntity.from(new NotificarePurchase(json));
        assertEquals("o1 p1 " + json + " 1714557600000", first.getId() + " " + first.getProductId() + " "
                + first.getTransactionJSON() + " " + first.getTime().getTime());
        PurchaseEntity second = PurchaseEntity.from(new NotificarePurchase("{\"orderId\":\"o2\",\"productId\":\"p2\",\"purchaseTime\":1}"));
        second.setVerified(true);
        inBackground(() -> dao.insert(first) + dao.insert(second));
        // Waits for a delivery holding both rows, since an earlier delivery may carry only the
        // first.
        await(() -> last(live) != null && last(live).size() == 2);
        assertEquals(rows(Arrays.asList(first, second)), rows(last(live)));

        first.setVerified(false);
        second.setProductId("p3");
        assertEquals(1, (int) inBackground(() -> dao.update(first)));
        // Re-inserting second with product id p3 replaces its row, so the read holds p3.
        inBackground(() -> dao.insert(second));
        assertEquals(rows(Arrays.asList(first, second)), rows(inBackground(dao::getPurchases)));

        // deletePurchases removes the listed rows and returns how many went, two here.
        assertEquals(2, (int) inBackground(() -> dao.deletePurchases(Arrays.asList(first, second))));
        inBackground(() -> dao.insert(first) + dao.insert(second));
        assertEquals(1, (int) inBackground(() -> dao.delete(second)));
        assertEquals(rows(Arrays.asList(first)), rows(inBackground(dao::getPurchases)));
        assertEquals(1, (int) inBackground(dao::deleteAll));
        await(() -> last(live).isEmpty());
    }
}
