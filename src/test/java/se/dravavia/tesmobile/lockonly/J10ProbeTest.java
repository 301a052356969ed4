package se.dravavia.tesmobile.lockonly;

import android.bluetooth.BluetoothAdapter;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;

import lockstub.LockRange;
import lockstub.StandInLock;
import se.dravavia.tesmobile.AppTestBase;
import se.dravavia.tesmobile.R;
import se.dravavia.tesmobile.core.MainActivity;
import se.dravavia.tesmobile.util.Base64;

@Config(shadows = { lockstub.LockDeviceShadow.class, lockstub.LockAdapterShadow.class })
public class J10ProbeTest extends AppTestBase {
	@After
	public void out() { LockRange.clear(); }

	@Override
	protected String seed(String xml) {
		return xml.replace("Planning ActionReg", "Planning");
	}

	@Test
	public void ace() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
		org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
		StandInLock flat = LockRange.add(new StandInLock("18:E2:88:CC:DD:EE", "Flat door", StandInLock.ACE, Base64.decode("guwePAqpHjOUJAHT204CeA==")));
		MainActivity main = login("anna", "anna123", 0);
		host.waitFor(10000, () -> host.screen().contains("Olle Strand"));
		ListView lv = (ListView) main.findViewById(R.id.userlist);
		org.robolectric.Shadows.shadowOf(lv).performItemClick(3);
		host.serve();
		System.out.println("SCREEN2 " + host.screen());
		main.findViewById(R.id.centerImage).performClick();
		host.serve();
		System.out.println("SCREEN3 " + host.screen());
		for (int i = 0; i < 30 && flat.isLocked(); i++) { host.advance(1000); host.waitFor(200, () -> false); System.out.println("T " + i + " " + host.screen()); }
		host.waitFor(3000, () -> false);
		System.out.println("SCREEN4 " + host.screen() + " locked=" + flat.isLocked());
		for (int i = 0; i < 30; i++) { host.advance(1000); host.waitFor(100, () -> false); }
		System.out.println("SCREEN5 " + host.screen() + " locked=" + flat.isLocked());
		for (String l : server.lines()) System.out.println("SRV " + l);
	}

	@Test
	public void probe() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
		StandInLock front = LockRange.add(new StandInLock("00:02:5B:3C:4D:5E", "Front door", StandInLock.CLASSIC, Base64.decode("jvvo1CYpFrswh7BjkjEyCQ==")));
		MainActivity main = login("anna", "anna123", 0);
		host.waitFor(10000, () -> host.screen().contains("Karin Lund"));
		System.out.println("SCREEN1 " + host.screen());
		ListView lv = (ListView) main.findViewById(R.id.userlist);
		org.robolectric.Shadows.shadowOf(lv).performItemClick(1);
		host.serve();
		System.out.println("SCREEN2 " + host.screen());
		for (Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
		main.findViewById(R.id.centerImage).performClick();
		host.serve();
		System.out.println("SCREEN3 " + host.screen());
		host.waitFor(30000, () -> !front.isLocked());
		host.waitFor(3000, () -> false);
		System.out.println("SCREEN4 " + host.screen() + " locked=" + front.isLocked());
		android.app.AlertDialog d = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		host.serve();
		System.out.println("SCREEN5 " + host.screen());
		long t0 = System.currentTimeMillis();
		host.waitFor(120000, () -> "H1793_NEC2.2.0_1".equals(front.firmwareVersion()));
		System.out.println("FW " + front.firmwareVersion() + " after " + (System.currentTimeMillis() - t0));
		host.waitFor(60000, () -> server.lines().stream().anyMatch(l -> l.contains("FirmwareUpgradeReport")));
		host.waitFor(2000, () -> false);
		System.out.println("SCREEN6 " + host.screen() + " after " + (System.currentTimeMillis() - t0));
		for (String l : server.lines()) System.out.println("SRV " + l);
	}
}
