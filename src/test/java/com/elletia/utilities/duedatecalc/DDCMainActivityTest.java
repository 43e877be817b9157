/*
 * Tests DDCMainActivity under Robolectric by setting the first day through the click-opened date
 * dialog, the inline DatePicker or the cycle-length Spinner, then reading the resulting TextViews.
 * Expected values are built from midnight-based calendars offset in days or weeks, in the default
 * date format. The due date is always 40 weeks after the first day, while the fertile window and
 * conception day move with the cycle choice. Persistence is checked by recreating the activity and
 * by building a new one that reads shared preferences.
 */
package com.elletia.utilities.duedatecalc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DDCMainActivityTest {

	/**
	 * JUnit makes a new test instance per method, so each test gets a freshly created, started and
	 * resumed activity.
	 */
	private ActivityController<DDCMainActivity> controller = Robolectric
			.buildActivity(DDCMainActivity.class).setup();

	private DDCMainActivity activity = controller.get();

	/**
	 * Rebuilding from year, month and day drops the time of day, so offsets land on whole dates; a
	 * negative count gives a future day.
	 */
	private static GregorianCalendar daysAgo(int days) {
		Calendar now = new GregorianCalendar();
		GregorianCalendar day = new GregorianCalendar(now.get(Calendar.YEAR),
				now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		day.add(Calendar.DAY_OF_YEAR, -days);
		return day;
	}

	private static String format(Calendar first, int field, int amount) {
		// Cloning keeps the caller's calendar unchanged across the several offsets taken from it.
		Calendar day = (Calendar) first.clone();
		day.add(field, amount);
		return DateFormat.getDateInstance().format(day.getTime());
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void pick(Calendar day) {
		((DatePicker) activity.findViewById(R.id.dpFirstDay)).updateDate(day.get(Calendar.YEAR),
				day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
	}

	private void chooseCycle(int position) {
		((Spinner) activity.findViewById(R.id.spCycleLength)).setSelection(position);
		// Spinner selection reaches its listener through the main looper, so the results update
		// only after idling it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Checks every date shown for the first day, with the fertile window and conception days. */
	private void assertDates(Calendar first, int from, int to, int conception) {
		assertEquals(format(first, Calendar.DAY_OF_YEAR, 0), text(R.id.edFirstDay));
		// Forty weeks is 280 days, independent of the cycle length.
		assertEquals(format(first, Calendar.WEEK_OF_YEAR, 40), text(R.id.tvDueDate));
		assertEquals(format(first, Calendar.DAY_OF_YEAR, from), text(R.id.tvFWFrom));
		assertEquals(format(first, Calendar.DAY_OF_YEAR, to), text(R.id.tvFWTo));
		assertEquals(format(first, Calendar.DAY_OF_YEAR, conception), text(R.id.tvConceptionDate));
	}

	@Test
	public void launchShowsTodayAndItsResults() {
		assertNotNull(activity.getSupportActionBar());
		assertTrue(activity.getSupportActionBar().isShowing());
		// The default cycle puts the fertile window at days 10 to 17 and conception at day 14.
		assertDates(daysAgo(0), 10, 17, 14);
		// The first day itself counts as elapsed day one.
		assertEquals("1 day", text(R.id.tvWeek));
		// A first run on an earlier day, with no date picked, stored that day: today still counts.
		controller.pause().stop().destroy();
		GregorianCalendar yesterday = daysAgo(1);
		PreferenceManager.getDefaultSharedPreferences(activity).edit()
				.putInt("FIRST_DATE", yesterday.get(Calendar.DAY_OF_MONTH))
				.putInt("FIRST_MONTH", yesterday.get(Calendar.MONTH))
				.putInt("FIRST_YEAR", yesterday.get(Calendar.YEAR)).commit();
		// A separate controller starts cold, so only the stored preferences carry over.
		activity = Robolectric.buildActivity(DDCMainActivity.class).setup().get();
		assertDates(daysAgo(0), 10, 17, 14);
	}

	@Test
	public void dialogSetsTheFirstDay() {
		activity.findViewById(R.id.edFirstDay).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		GregorianCalendar today = daysAgo(0);
		// The dialog opens on the date currently shown, here today.
		assertEquals(today.get(Calendar.DAY_OF_MONTH), dialog.getDatePicker().getDayOfMonth());
		GregorianCalendar first = daysAgo(100);
		dialog.updateDate(first.get(Calendar.YEAR), first.get(Calendar.MONTH),
				first.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the dialog's date callback reach the activity before the views are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertDates(first, 10, 17, 14);
		// Hundred days is 14 weeks plus 2, and counting the first day gives 3.
		assertEquals("14 weeks, 3 days", text(R.id.tvWeek));
		assertEquals("Second trimester", text(R.id.tvTrimester));
	}

	@Test
	public void inlinePickerSetsTheFirstDay() {
		GregorianCalendar first = daysAgo(200);
		pick(first);
		assertDates(first, 10, 17, 14);
		// Two hundred days is 28 weeks plus 4, shown as 5 days.
		assertEquals("28 weeks, 5 days", text(R.id.tvWeek));
		assertEquals("Third trimester", text(R.id.tvTrimester));
	}

	@Test
	public void cycleLengthMovesTheWindowNotTheDueDate() {
		GregorianCalendar first = daysAgo(30);
		pick(first);
		chooseCycle(10);
		// Cycle position 10 moves every window value four days later but leaves the due date
		// alone.
		assertDates(first, 14, 21, 18);
	}

	@Test
	public void weekAndTrimesterFollowTheElapsedTime() {
		// Each pair straddles a boundary: 13 full weeks starts the second trimester and 26 the
		// third.
		int[] days = { 7, 12 * 7 + 6, 13 * 7, 25 * 7 + 6, 26 * 7 };
		String[] weeks = { "1 week, 1 day", "12 weeks, 7 days", "13 weeks, 1 day",
				"25 weeks, 7 days", "26 weeks, 1 day" };
		String[] trimesters = { "First", "First", "Second", "Second", "Third" };
		for (int i = 0; i < days.length; i++) {
			pick(daysAgo(days[i]));
			assertEquals(weeks[i], text(R.id.tvWeek));
			assertEquals(trimesters[i] + " trimester", text(R.id.tvTrimester));
		}
		// A first day in the future has no elapsed time, so both fields show a dash.
		pick(daysAgo(-1));
		assertEquals("-", text(R.id.tvWeek));
		assertEquals("-", text(R.id.tvTrimester));
	}

	@Test
	public void firstDayAndCycleSurviveRotationAndReopening() {
		GregorianCalendar first = daysAgo(50);
		pick(first);
		chooseCycle(10);
		// Recreate mimics a configuration change such as rotation.
		controller.recreate();
		activity = controller.get();
		assertDates(first, 14, 21, 18);
		controller.pause().stop().destroy();
		activity = Robolectric.buildActivity(DDCMainActivity.class).setup().get();
		assertDates(first, 14, 21, 18);
		// The inline picker is also restored, not just the text results.
		assertEquals(first.get(Calendar.DAY_OF_MONTH),
				((DatePicker) activity.findViewById(R.id.dpFirstDay)).getDayOfMonth());
	}
}
