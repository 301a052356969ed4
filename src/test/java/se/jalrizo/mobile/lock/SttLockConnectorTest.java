/*
 * Opens a real SttLockConnector link under Robolectric, where no lock answers, and runs a login
 * with an unlock. The command must fail with LockException code 135 rather than hang. The
 * 60-second JUnit timeout fails the test if it never returns.
 */
package se.jalrizo.mobile.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.jalrizo.mobile.commonlock.LockConnection;
import se.jalrizo.mobile.commonlock.LockException;
import se.jalrizo.mobile.lock.commands.LockCommandsTest;
import se.jalrizo.mobile.lock.commands.LoginCommand;
import se.jalrizo.mobile.lock.commands.UnlockCommand;

/**
 * A lock that never answers, over the connector's own Bluetooth link (Robolectric's socket).
 */
@RunWith(RobolectricTestRunner.class)
public class SttLockConnectorTest {

	@Test(timeout = 60000)
	public void silentLockEndsTheLoginWithTimeoutCode135() throws Exception {
		LockConnection connection = SttLockConnector.getInstance().open("18:E2:88:01:02:03", 1000, 300, false);
		try {
			new LoginCommand(LockCommandsTest.TBDN, LockCommandsTest.PHONE, new UnlockCommand(), 1)
					.execute(LockCommandsTest.TBDN, connection);
			// Reached only if the login returned without throwing.
			fail();
		} catch (LockException e) {
			assertEquals(135, e.getCode());
		}
	}
}
