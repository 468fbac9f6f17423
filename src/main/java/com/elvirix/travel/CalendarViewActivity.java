/*
 * Shows a single-date picker limited to a window of days in the current year and returns the
 * picked day as a "yyyy/MM/dd" string under the "date" extra. The window's month and day strings
 * arrive in the launching Intent's extras. onCreate turns that window and today's closing time
 * into TimesSquare min and max bounds, preselects a passed-in date when it fits, then attaches a
 * listener that returns the tapped date and finishes. A back press returns the last held date,
 * which may be null.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.squareup.timessquare.CalendarPickerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarViewActivity extends Activity {
	/**
	 * Result date as "yyyy/MM/dd"; set only by a preselected date that fits the window or by a
	 * tap, so it stays null when neither happened.
	 */
	private String mDate;
	private TextView mTxtViewTitle;
	private ImageButton mAppIcon;
	private final int mDateRequest = 101;
	private CalendarView mCalendarView;
	private CalendarPickerView calendar;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendar_view);
        
    	findTitleView("选择日期");
        
        // The caller must pass extras, since getExtras() returns null otherwise. The window bounds
        // are strings joined to the current year below, so a window cannot cross a year end.
        Bundle extras = getIntent().getExtras();
        String startMonth = extras.getString("startMonth");
    	String startDate = extras.getString("startDate");
    	String endMonth = extras.getString("endMonth");
        String endDate = extras.getString("endDate");
        String chosenDate = extras.getString("date");
        
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");

        Calendar cal = Calendar.getInstance();
        Calendar minDay = Calendar.getInstance();
        Calendar maxDay = Calendar.getInstance();
        
        calendar = (CalendarPickerView) findViewById(R.id.calendar_view);

        try {
	        Date minDate = dateFormat.parse(cal.get(Calendar.YEAR)+"/"+startMonth+"/"+startDate);
	        Date maxDate = dateFormat.parse(cal.get(Calendar.YEAR)+"/"+endMonth+"/"+endDate);
	        // Rebuilding today through the same format drops the time of day, so todayDate is
	        // midnight like minDate and maxDate and the day differences come out whole.
	        Date todayDate = dateFormat.parse(cal.get(Calendar.YEAR)+"/"+(cal.get(Calendar.MONTH)+1)+"/"+cal.get(Calendar.DATE));
	        
	        // Example: today is day 10 and maxDate is day 15, which gives 5; maxDay then becomes
	        // today plus 6, one past maxDate, because TimesSquare treats its max as exclusive.
	        long daysToMaxDate = (maxDate.getTime() - todayDate.getTime())/(24*3600*1000);
	        
		    if(todayDate.getTime() < minDate.getTime()) {
		    	long daysToMinDate = (minDate.getTime() - todayDate.getTime())/(24*3600*1000);
		        // minDay and maxDay start at the current instant, so adding whole days moves them
		        // to minDate and to one day past maxDate.
		        minDay.add(Calendar.DATE, (int) daysToMinDate);
			    maxDay.add(Calendar.DATE, (int) (daysToMaxDate+1));
			    
		    } else if((todayDate.getTime() >= minDate.getTime()) && (todayDate.getTime() <= maxDate.getTime())){
		    	// Today lies inside the window, and the last bookable time depends on the season;
		    	// the matching pair of extras must hold integer strings or parseInt throws.
		    	int closeHour;
		    	int closeMin;
		    	// Calendar.MONTH is zero-based, so 4 to 10 covers May through November.
		    	if(cal.get(Calendar.MONTH)>=4 && cal.get(Calendar.MONTH)<11){
		    		closeHour = Integer.parseInt(extras.getString("peakSeasonEndHour"));
		    		closeMin = Integer.parseInt(extras.getString("peakSeasonEndMin"));
		    	} else {
		    		closeHour = Integer.parseInt(extras.getString("shoulderSeasonEndHour"));
		    		closeMin = Integer.parseInt(extras.getString("shoulderSeasonEndMin"));
		    	}
		    	
		    	// past today's closing time: earliest selectable day is tomorrow
		    	if(cal.get(Calendar.HOUR_OF_DAY)>closeHour
		    			|| (cal.get(Calendar.HOUR_OF_DAY)==closeHour && cal.get(Calendar.MINUTE)>=closeMin)) {
		    		minDay.add(Calendar.DATE, 1);
		    	} else {
		    		// Adding zero leaves minDay at now, so today stays selectable.
		    		minDay.add(Calendar.DATE, 0);
		    	}
		        maxDay.add(Calendar.DATE, (int) (daysToMaxDate+1));
		    }
	        
	        // TimesSquare needs its max after its min. With no day left to sell (min and max on
	        // the same day) it gets the day after and a filter that refuses every day, so the
	        // month shows with no day to pick.
	        Calendar initMax = (Calendar) maxDay.clone();
	        // Days are compared as formatted strings, so clock time is ignored. When today is past
	        // maxDate, neither branch above ran and both bounds stay at now, so this case applies
	        // as well.
	        if (dateFormat.format(minDay.getTime()).equals(dateFormat.format(maxDay.getTime()))) {
	        	initMax.add(Calendar.DATE, 1);
	        	calendar.setDateSelectableFilter(new CalendarPickerView.DateSelectableFilter() {
	        		@Override
	        		public boolean isDateSelectable(Date date) {
	        			return false;
	        		}
	        	});
	        }
	        calendar.init(minDay.getTime(), initMax.getTime())
	            .inMode(CalendarPickerView.SelectionMode.SINGLE);
	        
	        // No date is picked yet when chosenDate is null; one picked before (maybe in another
	        // product's range) shows while it lies within the selectable days (TimesSquare refuses
	        // it otherwise).
	        if (chosenDate != null && chosenDate.compareTo(dateFormat.format(minDay.getTime())) >= 0
	        		&& chosenDate.compareTo(dateFormat.format(maxDay.getTime())) < 0) {
	        	// Strings compare in date order only because "yyyy/MM/dd" is zero-padded; the
	        	// strict upper bound mirrors the exclusive maxDay.
	        	calendar.selectDate(dateFormat.parse(chosenDate));
	        	mDate = chosenDate;
	        }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A tap ends the activity at once: the date goes back as the result and finish() follows,
        // so onDateUnselected has nothing to do.
        calendar.setOnDateSelectedListener(new CalendarPickerView.OnDateSelectedListener() {

    		@Override
    		public void onDateSelected(Date date) {
    			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
    			mDate = dateFormat.format(date);
   				Intent intent = new Intent();
   				intent.putExtra("date", mDate);
   				setResult(RESULT_OK, intent);
   				finish();
    		}
    		@Override
    		public void onDateUnselected(Date date) {
    		}
    	});
    }
	
	@Override
	public void onBackPressed(){
		Intent intent = new Intent();
		intent.putExtra("date", mDate);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}
	
	/**
	 * Sets the header text and turns the app icon into a back button.
	 */
	private void findTitleView(String title) {
		mTxtViewTitle = (TextView)findViewById(R.id.textTitle);
		mTxtViewTitle.setText(title);
		
		mAppIcon = (ImageButton)findViewById(R.id.appIcon);
		mAppIcon.setImageResource(R.drawable.icon_back);
		
		mAppIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
				// CLEAR_TOP finishes the activities above an existing MainActivity in the task,
				// this one included; no result is set on this path, so the caller sees
				// RESULT_CANCELED.
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
			}
		});
	}
}
