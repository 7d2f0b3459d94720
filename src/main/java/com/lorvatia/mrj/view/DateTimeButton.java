/*
 * A button that opens a date and time picker dialog and shows the chosen moment as "yyyy-MM-dd
 * HH:mm", rounded to a whole or half hour. The shared Calendar time seeds the pickers and is
 * updated live by their listeners. On confirm it is set once more from the pickers. updateLabel
 * formats it through getDateString, copies the text to an optional second button and passes it to
 * the ICallBack. setDate parses a string in the same pattern into time and runs the same path.
 */
package com.lorvatia.mrj.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.lorvatia.meirongjie.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DateTimeButton extends Button{

	private Button dataView;
	
	public DateTimeButton(Context context) {
		super(context);
		init();
	}
	
	public DateTimeButton(Context context,AttributeSet attrs){
		super(context,attrs);
		init();
	}
	
	/**
	 * Keeps a second button to copy the label into. init is not run here, so this instance gets no
	 * click listener, and the dialog opens only when dateTimePickerDialog is called directly.
	 */
	public DateTimeButton(Context context,Button btn_datetime){
		super(context);
		this.dataView=btn_datetime;
	}
	
	
	public AlertDialog dateTimePickerDialog() {
		LinearLayout dateTimeLayout = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.layout_date_time, null);
		dateTimeLayout.findViewById(R.id.tv_no).requestFocus();
		datePicker = (DatePicker) dateTimeLayout.findViewById(R.id.DatePicker);
		timePicker = (TimePicker) dateTimeLayout.findViewById(R.id.TimePicker);
		// setOnClickListener replaces any earlier listener, so calling init again on each open
		// does not stack listeners.
		if(dataView==null){
			init();
		}
		
		timePicker.setIs24HourView(true);
		
		TimePicker.OnTimeChangedListener timeListener=new TimePicker.OnTimeChangedListener() {
			
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					time.set(Calendar.HOUR_OF_DAY,hourOfDay);
					time.set(Calendar.MINUTE, minute);
			}
		};
		timePicker.setOnTimeChangedListener(timeListener);
		 
		DatePicker.OnDateChangedListener dateListener=new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				time.set(Calendar.YEAR, year);
				time.set(Calendar.MONTH, monthOfYear);
				time.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			}
		};
		
		// The pickers start from time, so reopening the dialog shows the last rounded value
		// instead of the current moment.
		datePicker.init(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH),
				dateListener);
		timePicker.setCurrentHour(time.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(time.get(Calendar.MINUTE));
		dialog = new AlertDialog.Builder(getContext()).setTitle("设置日期时间").setView(dateTimeLayout)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Re-reads both pickers on confirm, so time matches what they display
						// whatever the change listeners did.
						time.set(Calendar.YEAR, datePicker.getYear());
						time.set(Calendar.MONTH, datePicker.getMonth());
						time.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
						time.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
						time.set(Calendar.MINUTE, timePicker.getCurrentMinute());
						updateLabel();
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();

		return dialog;
	}

	/**
	 * Used both for output and for parsing in setDate. A string that does not match makes parse
	 * throw before setTime, so time stays unchanged and only the stack trace is printed.
	 */
	public static final SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd HH:mm");;
	public Calendar time=Calendar.getInstance(Locale.CHINA);
	String TAG="DateTimeButton";
	private DatePicker datePicker;
	private TimePicker timePicker;
	private AlertDialog dialog;
	private Context context;

	
	private void init(){

		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
	            AlertDialog d=dateTimePickerDialog();
	            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
		});
	}
	
	public void updateLabel(){
		// getDateString rounds time and toasts a past time once; its null clears the label back to
		// the hint and tells the callback that no time is chosen.
		String datestr=getDateString();
		if(dataView!=null){
			dataView.setText(datestr);
		}
		setText(datestr);
		setTextColor(getResources().getColor(R.color.black_dark));
		notifyCallBack(datestr);
	}
		
	public String getDateString(){
		//时间调整到整点或半点
		String datestr=null;
		int minute=time.get(Calendar.MINUTE);
		// Rounding examples: 10:15 becomes 10:00, 10:16 becomes 10:30, 10:44 becomes 10:30 and
		// 10:45 becomes 11:00. At 23:45 the hour is set to 24, which a lenient Calendar rolls into
		// 0:00 of the next day. time keeps the rounded value even when the result is rejected
		// below.
		if(minute<=15){
			time.set(Calendar.MINUTE, 0);		
		}else if(minute>15&&minute<45){
			time.set(Calendar.MINUTE, 30);
		}else if (minute>=45) {				
			time.set(Calendar.MINUTE, 0);
			time.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY)+1);
		}
		//判断时间是否合法
		Long nowTimeLong=System.currentTimeMillis();
		// The chosen time must be at least one minute (60,000 ms) after now; otherwise a toast is
		// shown and null is returned.
		if(time.getTime().getTime()<nowTimeLong+1*60*1000){
			Toast.makeText(getContext(), "选中的时间不合法！", Toast.LENGTH_LONG).show();
		}else {
			datestr=format.format(time.getTime());
		}
		return datestr;
	}
	
	public void setDate(String datestr){
		try {
			time.setTime(format.parse(datestr));
			updateLabel();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	//回调机制
		private ICallBack callBack;
		
		/**
		 * Only one callback is held; setting a new one replaces the old, and null stops
		 * notifications.
		 */
		public void setCallBack(ICallBack callBack){
			this.callBack=callBack;
		}
		
		public interface ICallBack{
			void postExec(String time);
		}
		
		//回调执行方法
		public void notifyCallBack(String time){
			if(callBack!=null){
				callBack.postExec(time);
			}
		}
	
}
