package re.notifica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import re.notifica.database.NotificareDatabase;
import re.notifica.database.entity.PassEntity;
import re.notifica.passbook.Passbook;

public class LaunchTest extends NotificareTestCase {

    @Test
    public void launchLoadsTheStoredWallet() throws Exception {
        launch();
        Passbook generic = fetch(GENERIC);
        inBackground(() -> NotificareDatabase.getInstance(app).passDao().insert(PassEntity.from(generic)));
        NotificarePassbookManager manager = launch();
        await(() -> manager.ready);
        assertEquals(1, manager.getPasses().size());
        assertSame(Passbook.PassbookType.GENERIC, manager.getPass(GENERIC).getPassbookType());
    }
}
