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

@Config(shadows = { lockstub.LockDeviceShadow.class, lockstub.LockAdapterShadow.class })
public class J10ProbeTest extends AppTestBase {
	@After
	public void out() { LockRange.clear(); }

	@Test
	public void probe() throws Exception {
		BluetoothAdapter.getDefaultAdapter().enable();
		MainActivity main = login("anna", "anna123", 0);
		host.waitFor(10000, () -> host.screen().contains("Karin Lund"));
		System.out.println("SCREEN1 " + host.screen());
		for (Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
		ListView lv = (ListView) main.findViewById(R.id.userlist);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println("ITEM " + i + " " + lv.getAdapter().getItem(i));
		org.robolectric.Shadows.shadowOf(lv).performItemClick(1);
		host.serve();
		System.out.println("SCREEN2 " + host.screen());
		for (Fragment f : main.getSupportFragmentManager().getFragments()) System.out.println("FRAG " + f);
	}
}
