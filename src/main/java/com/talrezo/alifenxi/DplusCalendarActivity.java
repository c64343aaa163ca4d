/*
 * Lets the user pick a start and an end day on a calendar and stores them as the current range in
 * StatusManager. The slots start from DataTools offsets 6 and 0, each shown as a day label and a
 * month-and-year label. isSelFirst decides which slot a tapped day fills. Each tap fills that slot
 * and moves the highlight to the other, and buttonStart and buttonEnd pick a slot directly. The
 * confirm button copies both days to StatusManager, sets needUpdateDplus and closes the screen;
 * the back button closes it without writing anything.
 */
package com.talrezo.alifenxi;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrezo.dailydata.BaseActivity;
import com.talrezo.dailydata.R;
import com.talrezo.dailydata.utils.DataTools;
import com.talrezo.dailydata.view.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DplusCalendarActivity extends BaseActivity {
	// 日历
    private CalendarView calendar;
    private ImageButton calendarLeft;
    private ImageButton calendarRight;
    private TextView calendarCenter;
    /**
     * Day labels of the start and end slots.
     */
    private TextView txtstartDate,txtendDate;
    /**
     * Month and year labels, shown on two lines with the month first.
     */
    private TextView txtstartMonth,txtendMonth;
    
    /**
     * Start with the default range the labels show (six days ago to today); a tapped day replaces
     * the day of its slot.
     */
    private String strStartDay,strEndDay;
	
	private ImageView topLeftBack;
	private Button btnSure;
	private TextView item_title;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before initView, whose findViewById calls need this layout in place.
		setContentView(R.layout.calendar_activity);

		initView();
	}
	
	private void initView()
	{
		 // 按钮
		topLeftBack = (ImageView)findViewById(R.id.topLeftImageBack);
		topLeftBack.setVisibility(View.VISIBLE);
		// Leaves StatusManager unchanged, so the range that was set before stays in effect.
		topLeftBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finishDataActivity();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		btnSure = (Button)findViewById(R.id.topRightMessageClear);
		btnSure.setText(R.string.event_sure);
		btnSure.setVisibility(View.VISIBLE);
		btnSure.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// Each slot holds its default day until a day is tapped for it, so the range shown
				// is the range confirmed.
				if(strStartDay != null && strStartDay.length() > 0
						&& strEndDay != null && strEndDay.length() > 0){
					// The flag is set together with both days. If either slot is empty, nothing is
					// written and the screen stays open.
					StatusManager.needUpdateDplus = true;
					StatusManager.curent_start_day = strStartDay;
					StatusManager.curent_end_day = strEndDay;

					finishDataActivity();
					overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				}

			}
		});

		item_title = (TextView)findViewById(R.id.topTextTitle);
		item_title.setText("设置日期");

		calendar = (CalendarView) findViewById(R.id.calendar);
        calendar.setVisibility(View.VISIBLE);
        
        calendarLeft = (ImageButton) this.findViewById(R.id.calendarLeft);
		calendarCenter = (TextView) this.findViewById(R.id.calendarCenter);
		calendarRight = (ImageButton) this.findViewById(R.id.calendarRight);

		// Only the first two dash-separated parts are shown, so the header reads year-month.
		String [] ya = calendar.getYearAndmonth().split("-");
		calendarCenter.setText(ya[0] + "-" + ya[1]);

		// clickLeftMonth and clickRightMonth move the calendar one month and return the new month
		// in the same dash form, which refreshes the header.
		calendarLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String [] ya = calendar.clickLeftMonth().split("-");
				calendarCenter.setText(ya[0] + "-" + ya[1]);
			}
		});
		calendarRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String [] ya = calendar.clickRightMonth().split("-");
				calendarCenter.setText(ya[0] + "-" + ya[1]);
			}
		});
		calendar.setOnItemClickListener(new calendarItemClickListener());

		txtstartDate = (TextView) this.findViewById(R.id.txtstartd);

		// Parts 0, 1 and 2 are shown as year, month and day, and the same days are the range kept
		// until a day is tapped.
		String [] dateBegin = DataTools.getTimeArr(6);
		strStartDay = DataTools.getTime(6);
		txtstartDate.setText(dateBegin[2] + "日" );
		
		txtstartMonth = (TextView) this.findViewById(R.id.txtstartd_month);
		txtstartMonth.setText(dateBegin[1] + "月" + '\n' + dateBegin[0] + "年");

		txtendDate = (TextView)this.findViewById(R.id.txtend_day);
		txtendMonth = (TextView)this.findViewById(R.id.txtend_month);
		
		String [] dateEnd = DataTools.getTimeArr(0);
		strEndDay = DataTools.getTime(0);
		txtendDate.setText(dateEnd[2] + "日" );
		txtendMonth.setText(dateEnd[1] + "月" + '\n' + dateEnd[0] + "年");


		// The start slot is highlighted first, which matches the initial isSelFirst value of true.
		txtstartDate.setTextColor(getResources().getColor(R.color.CalendarSelColor));
		txtstartMonth.setTextColor(getResources().getColor(R.color.CalendarSelColor));
		txtendDate.setTextColor(getResources().getColor(R.color.CalendarUnSelColor));
		txtendMonth.setTextColor(getResources().getColor(R.color.CalendarUnSelColor));
	}

    
	/**
	 * True means the next tapped day fills the start slot, and false means it fills the end slot.
	 */
	public boolean isSelFirst = true;
	/**
	 * Selects the start slot for the next tap and moves the highlight to it, without changing
	 * either day.
	 */
	public void buttonStart(View view) {
		isSelFirst = true;
		txtstartDate.setTextColor(getResources().getColor(R.color.CalendarSelColor));
		txtstartMonth.setTextColor(getResources().getColor(R.color.CalendarSelColor));
		
		txtendDate.setTextColor(getResources().getColor(R.color.CalendarUnSelColor));
		txtendMonth.setTextColor(getResources().getColor(R.color.CalendarUnSelColor));
	}
	/**
	 * Selects the end slot for the next tap and moves the highlight to it, without changing either
	 * day.
	 */
	public void buttonEnd(View view){
		isSelFirst = false;
		txtstartDate.setTextColor(getResources().getColor(R.color.CalendarUnSelColor));
		txtstartMonth.setTextColor(getResources().getColor(R.color.CalendarUnSelColor));
		
		txtendDate.setTextColor(getResources().getColor(R.color.CalendarSelColor));
		txtendMonth.setTextColor(getResources().getColor(R.color.CalendarSelColor));
	}
	
	class calendarItemClickListener implements CalendarView.OnItemClickListener {

		public void OnItemClick(Date date) {
			// The yyyy-MM-dd pattern makes split("-") give year, month and day at indexes 0, 1 and
			// 2. The same string is stored as the slot's day.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			String day = sdf.format(date);
			// Filling the start slot switches to the end slot, so two taps in a row set a whole
			// range.
			if(isSelFirst){ //起始
				String[] ya = day.split("-");
				txtstartDate.setText(ya[2] + "日" );
				txtstartMonth.setText(ya[1] + "月"+'\n' + ya[0] + "年");
				isSelFirst = false;

				txtstartDate.setTextColor(getResources().getColor(R.color.CalendarUnSelColor));
				txtstartMonth.setTextColor(getResources().getColor(R.color.CalendarUnSelColor));
				
				txtendDate.setTextColor(getResources().getColor(R.color.CalendarSelColor));
				txtendMonth.setTextColor(getResources().getColor(R.color.CalendarSelColor));

				strStartDay = day;
			}else{ //结束
				// Filling the end slot switches back to the start slot, so a third tap begins a
				// new range.
				isSelFirst = true;
				String[] ya = day.split("-");
				txtendDate.setText(ya[2] + "日");
				txtendMonth.setText(ya[1] + "月"+'\n' + ya[0] + "年");

				txtstartDate.setTextColor(getResources().getColor(R.color.CalendarSelColor));
				txtstartMonth.setTextColor(getResources().getColor(R.color.CalendarSelColor));

				txtendDate.setTextColor(getResources().getColor(R.color.CalendarUnSelColor));
				txtendMonth.setTextColor(getResources().getColor(R.color.CalendarUnSelColor));
				
				// No check compares this day with strStartDay, so the end day is stored even if it
				// falls before the start day.
				strEndDay = day;
			}

		}
	}
}
