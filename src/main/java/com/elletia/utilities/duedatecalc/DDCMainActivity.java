/*
 * Computes pregnancy dates from the first day of the last menstrual period and a cycle length: the
 * due date, a fertile window, an assumed conception date, and the current week and trimester. The
 * first day comes from an inline DatePicker, a DatePickerDialog or stored state, and the cycle
 * length comes from a spinner. Every input change ends in CalculateDates, which rewrites all
 * result views. firstDay, firstDayGiven and cycleDuration are shared by the listeners and
 * lifecycle methods. They are saved both to the instance bundle and to default shared preferences,
 * then reloaded in onResume before restoreUI and CalculateDates run.
 */
package com.elletia.utilities.duedatecalc;

import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DDCMainActivity extends SherlockActivity {

	/**
	 * The keys below name the same values in the instance-state bundle and in default shared
	 * preferences.
	 */
	private static final String FIRST_DATE = "FIRST_DATE";

	private static final String FIRST_MONTH = "FIRST_MONTH";

	private static final String FIRST_YEAR = "FIRST_YEAR";

	private static final String FIRST_DAY_GIVEN = "FIRST_DAY_GIVEN";

	private static final String CYCLE_DUR = "CYCLE_DUR";

	
	private TextView tvFWFrom;

	private TextView tvFWTo;

	private TextView tvConceptionDate;

	private TextView tvDueDate;

	private TextView tvWeek;

	private TextView tvTrimester;

	private EditText edFirstDay;

	private GregorianCalendar firstDay;

	/**
	 * CalculateDates recomputes this from the spinner position on each run, so during a
	 * calculation the spinner is the source of truth.
	 */
	private int cycleDuration = 28;

	private DatePicker dpFirstDay;

	/**
	 * Becomes true once a date is picked in the inline picker or the dialog; while false, onResume
	 * replaces the stored day with today and restoreUI leaves the picker alone.
	 */
	private boolean firstDayGiven;

	/**
	 * These start as placeholders; setDefaults in onCreate overwrites them with today's day,
	 * zero-based month and year before anything reads them.
	 */
	private int DEFAULT_FIRST_DATE = 1;

	private int DEFAULT_FIRST_MONTH = 1;

	private int DEFAULT_FIRST_YEAR = 2011;

	private Spinner spCycleLength;
	
	/**
	 * Lets the spinner listener ignore its first selection callback.
	 */
	Boolean initialDisplay = true;

	private static final int MILLIS_PER_DAY = 86400000;

	private static final int SECOND_TRIMESTER_WEEK = 13;

	private static final int THIRD_TRIMESTER_WEEK = 26;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		edFirstDay = (EditText) findViewById(R.id.edFirstDay);
		tvFWFrom = (TextView) findViewById(R.id.tvFWFrom);
		tvFWTo = (TextView) findViewById(R.id.tvFWTo);
		tvConceptionDate = (TextView) findViewById(R.id.tvConceptionDate);
		tvDueDate = (TextView) findViewById(R.id.tvDueDate);
		tvWeek = (TextView) findViewById(R.id.tvWeek);
		tvTrimester = (TextView) findViewById(R.id.tvTrimester);
		spCycleLength = (Spinner) findViewById(R.id.spCycleLength);
		dpFirstDay = (DatePicker) findViewById(R.id.dpFirstDay);
		// setDefaults uses today's date as the default first day

		this.setDefaults();
		// Spinner for menstrual cycle duration
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.array_name, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCycleLength.setAdapter(adapter);
		// Position 6 stands for 28 days, matching cycleDuration's initial value; the mapping
		// throughout is days = position + 22.
		spCycleLength.setSelection(6);

		// Listener for spinner - do not calculate when initial display
		spCycleLength.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The first callback only clears the flag, so only later selections recalculate;
				// onResume calculates on its own.
				if (initialDisplay) {
					initialDisplay = false;
				} else {
					CalculateDates();					
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		// Holds the current instant for now; onResume replaces it with a calendar built from day,
		// month and year.
		firstDay = new GregorianCalendar();
		firstDay.setTime(new Date());
		// Every use of the inline picker is null-checked. When present, it starts on today and
		// reports changes to mDPWidgetListener.
		if (dpFirstDay != null) {
			dpFirstDay.init(firstDay.get(Calendar.YEAR), firstDay
					.get(Calendar.MONTH), firstDay.get(Calendar.DAY_OF_MONTH),
					mDPWidgetListener);
		}
	}

	// Click handler for the first day field, shows a date picker dialog
	public void dateClickHandler(View v) {
		// Seeds the dialog with the current first day; a confirmed date arrives in
		// mDPDialogListener.
		DatePickerDialog dialog = new DatePickerDialog(this, mDPDialogListener,
				firstDay.get(Calendar.YEAR), firstDay.get(Calendar.MONTH),
				firstDay.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}

	private void setDefaults() {
		GregorianCalendar defaultDay = new GregorianCalendar();
		defaultDay.setTime(new Date());
		// MONTH is zero-based, as the GregorianCalendar constructors and DatePicker expect.
		DEFAULT_FIRST_DATE = defaultDay.get(Calendar.DAY_OF_MONTH);
		DEFAULT_FIRST_MONTH = defaultDay.get(Calendar.MONTH);
		DEFAULT_FIRST_YEAR = defaultDay.get(Calendar.YEAR);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores the first day as separate day, month and year ints under the shared keys.
		savedInstanceState.putInt(FIRST_DATE, firstDay
				.get(Calendar.DAY_OF_MONTH));
		savedInstanceState.putInt(FIRST_MONTH, firstDay.get(Calendar.MONTH));
		savedInstanceState.putInt(FIRST_YEAR, firstDay.get(Calendar.YEAR));
		savedInstanceState.putBoolean(FIRST_DAY_GIVEN, firstDayGiven);
		savedInstanceState.putInt(CYCLE_DUR, cycleDuration);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Rebuilds the date only when all three parts were saved; otherwise the existing firstDay
		// is kept.
		if (savedInstanceState.containsKey(FIRST_DATE)
				&& savedInstanceState.containsKey(FIRST_MONTH)
				&& savedInstanceState.containsKey(FIRST_YEAR)) {
			int mDate = savedInstanceState.getInt(FIRST_DATE,
					DEFAULT_FIRST_DATE);
			int mMonth = savedInstanceState.getInt(FIRST_MONTH,
					DEFAULT_FIRST_MONTH);
			int mYear = savedInstanceState.getInt(FIRST_YEAR,
					DEFAULT_FIRST_YEAR);
			firstDay = new GregorianCalendar(mYear, mMonth, mDate);
		}
		if (savedInstanceState.containsKey(FIRST_DAY_GIVEN)) {
			firstDayGiven = savedInstanceState.getBoolean(FIRST_DAY_GIVEN,
					false);
		}
		if (savedInstanceState.containsKey(CYCLE_DUR)) {
			cycleDuration = savedInstanceState.getInt(CYCLE_DUR, 28);
		}
		// restoreUI sets the spinner position before CalculateDates reads it back into
		// cycleDuration.
		restoreUI();
		CalculateDates();
	}

	public void onPause() {
		super.onPause();

		// We need an Editor object to make preference changes.
		SharedPreferences uiState = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = uiState.edit();
		editor.putInt(FIRST_DATE, firstDay.get(Calendar.DAY_OF_MONTH));
		editor.putInt(FIRST_MONTH, firstDay.get(Calendar.MONTH));
		editor.putInt(FIRST_YEAR, firstDay.get(Calendar.YEAR));
		editor.putBoolean(FIRST_DAY_GIVEN, firstDayGiven);
		editor.putInt(CYCLE_DUR, cycleDuration);
		// commit writes synchronously, so the next onResume reads these values.
		editor.commit();
	}

	public void onResume() {
		super.onResume();

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		int mDate = settings.getInt(FIRST_DATE, DEFAULT_FIRST_DATE);
		int mMonth = settings.getInt(FIRST_MONTH, DEFAULT_FIRST_MONTH);
		int mYear = settings.getInt(FIRST_YEAR, DEFAULT_FIRST_YEAR);
		// The constructor gives local midnight of that day, so a first day of today yields a small
		// positive elapsed time and shows as 1 day.
		firstDay = new GregorianCalendar(mYear, mMonth, mDate);
		firstDayGiven = settings.getBoolean(FIRST_DAY_GIVEN, false);
		// Without a chosen date the stored day may be an earlier run's today, so today is used, as
		// the picker shows it.
		if (!firstDayGiven) {
			firstDay = new GregorianCalendar(DEFAULT_FIRST_YEAR, DEFAULT_FIRST_MONTH,
					DEFAULT_FIRST_DATE);
		}
		cycleDuration = settings.getInt(CYCLE_DUR, 28);
		// restoreUI must run first because CalculateDates rereads cycleDuration from the spinner
		// position.
		restoreUI();
		CalculateDates();
	}

	public void restoreUI() {
		// Inverse of the mapping in CalculateDates: a 30-day cycle selects position 8.
		spCycleLength.setSelection(cycleDuration - 28 + 6);
		// A date is pushed to the picker only when it was chosen by the user; otherwise the picker
		// keeps the today it got in onCreate.
		if (dpFirstDay != null && firstDayGiven) {
			dpFirstDay.updateDate(firstDay.get(Calendar.YEAR), firstDay
					.get(Calendar.MONTH), firstDay.get(Calendar.DAY_OF_MONTH));
		}
	}

	private DatePicker.OnDateChangedListener mDPWidgetListener = new DatePicker.OnDateChangedListener() {
		@Override
		public void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Any change in the inline picker marks the day as chosen and recalculates at once.
			firstDay = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			firstDayGiven = true;
			CalculateDates();
		}
	};

	private DatePickerDialog.OnDateSetListener mDPDialogListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker dPicker, int year, int monthOfYear,
				int dayOfMonth) {
			firstDay = new GregorianCalendar(year, monthOfYear, dayOfMonth);
			firstDayGiven = true;
			CalculateDates();
		}
		
	};

	private void CalculateDates() {

		// Maps position to days: position 6 gives 28 and position 8 gives 30.
		cycleDuration = spCycleLength.getSelectedItemPosition() + 28 - 6;
		if (edFirstDay != null) {
			edFirstDay.setText(FormatDate(firstDay));
		}
		// Each result works on a clone so that firstDay itself is never moved.
		GregorianCalendar calcDate = (GregorianCalendar) firstDay.clone();
		// Due date is Estimated delivery date 40 weeks after first day of last
		// menstruation
		calcDate.add(Calendar.WEEK_OF_YEAR, 40);
		tvDueDate.setText(FormatDate(calcDate));
		// FW window start = 4 days before ovulation
		GregorianCalendar fwFromDate = (GregorianCalendar) firstDay.clone();
		// Ovulation is taken as cycleDuration - 14 days after the first day. With a 28-day cycle,
		// the window runs from day +10 to day +17 and conception falls on day +14.
		fwFromDate.add(Calendar.DAY_OF_YEAR, cycleDuration - 18);
		tvFWFrom.setText(FormatDate(fwFromDate));
		// FW window end = 3 days after ovulation
		GregorianCalendar fwToDate = (GregorianCalendar) firstDay.clone();
		fwToDate.add(Calendar.DAY_OF_YEAR, cycleDuration - 11);
		tvFWTo.setText(FormatDate(fwToDate));
		// Conception date is assumed ovulation date
		GregorianCalendar conceptionDate = (GregorianCalendar) firstDay.clone();
		conceptionDate.add(Calendar.DAY_OF_YEAR, cycleDuration - 14);
		tvConceptionDate.setText(FormatDate(conceptionDate));

		// The conception calendar is reused to hold the current time once its label has been set.
		conceptionDate.setTime(new Date());

		long now_milli = conceptionDate.getTimeInMillis();
		long firstDay_milli = firstDay.getTimeInMillis();
		// Integer division truncates to whole weeks, and calcDays is the leftover day counted from
		// 1. For example, 10 elapsed days give 1 week and 10 % 7 + 1 = 4 days.
		int calcWeeks = (int) (((now_milli - firstDay_milli) / 1000) / (60 * 60 * 24 * 7));
		int calcDays = (int) (((now_milli - firstDay_milli) / 1000) / (60 * 60 * 24)) % 7 + 1;
		// When the first day is later than now, no elapsed time exists, so week and trimester show
		// "-". A first day of today shows 1 day.
		if (now_milli > firstDay_milli) {
			String strDay = getString(R.string.strDay);
			String strTrimester = getString(R.string.strTrimester);
			Resources res = getResources();
			// Both branches below overwrite this text with plural-aware strings.
			tvWeek.setText(String.format(strDay, calcWeeks, calcDays));
			if (calcWeeks > 0) {
				tvWeek.setText(new StringBuilder(res.getQuantityString(
						R.plurals.weeks, calcWeeks, calcWeeks)).append(", ")
						.append(
								res.getQuantityString(R.plurals.days, calcDays,
										calcDays)).toString());
			} else {
				tvWeek.setText(res.getQuantityString(R.plurals.days, calcDays,
								calcDays));
			}
			String trimNumber;
			// Weeks 0–12 are the first trimester, 13–25 the second, and 26 onward the third.
			if (calcWeeks < SECOND_TRIMESTER_WEEK) {
				trimNumber = getString(R.string.strFirst);
			} else if (calcWeeks < THIRD_TRIMESTER_WEEK) {
				trimNumber = getString(R.string.strSecond);
			} else {
				trimNumber = getString(R.string.strThird);
			}
			tvTrimester.setText(String.format(strTrimester, trimNumber));
		} else {
			tvWeek.setText("-");
			tvTrimester.setText("-");
		}
	}

	private String FormatDate(GregorianCalendar myCalendar) {
		// Uses the default date style in the device's default locale.
		DateFormat df = DateFormat.getDateInstance();
		return df.format(myCalendar.getTime());
	}
}
