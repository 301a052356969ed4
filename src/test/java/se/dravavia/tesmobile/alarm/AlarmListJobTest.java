package se.dravavia.tesmobile.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

import se.dravavia.tesmobile.R;

/** Alarm list and take: the home screen of an alarm-only team. */
public class AlarmListJobTest extends AlarmJobTestBase {

	@Test
	public void theListShowsUnhandledAlarmsFromTheDatabaseAndTakesOne() throws Exception {
		loginBo();
		console("alarm C3 3 Door open", "ack of push 1000000");
		console("alarm C3 2 Fall in the hall", "ack of push 1000001");
		// Away to the alarm history and back: the list reads the unhandled alarms from the database.
		drawer(host.app.getString(R.string.alarm_history));
		host.top().onBackPressed();
		assertTrue(host.screen(), host.waitFor(10000, () -> rows().getChildCount() == 2));
		assertTrue(host.screen(), host.screen().indexOf("Fall in the hall") < host.screen().indexOf("Door open"));
		assertNotEquals(bar(0), bar(1));

		take("Fall in the hall");
		assertTrue(dialogShown(R.string.dialog_alarm_requesting));
		assertTrue(serverSaid("post AlarmHandling from bo: AlarmCode=A1003 AlarmNr=2 Status=Accepted"));
		assertTrue(host.screen(), host.screen().contains("Fall in the hall"));
		assertTrue(host.waitFor(10000, () -> "Assigned".equals(stored("2").status)));
	}

	private RecyclerView rows() {
		return (RecyclerView) host.top().findViewById(R.id.alarmlist);
	}

	/** The colour of a row's priority bar. */
	private int bar(int row) {
		return ((GradientDrawable) rows().getChildAt(row).findViewById(R.id.verticalSeperator).getBackground())
				.getColor().getDefaultColor();
	}
}
