/*
 * A dialog with two wheels for choosing a finish time: a date wheel listing "不限" followed by dates
 * from DateUtil, and an hour wheel whose half-hour labels are rebuilt from mHours whenever the
 * date changes. setDateTime reads the current hour, builds the 今天/明天/后天 hour lists and seeds
 * strDate and strTime. onCreate then builds the lists, places both wheels on those seeded values
 * and attaches listeners. The listeners keep strDate, strTime, dataIndex and hoursIndex in step
 * with the wheels and enlarge the selected text, and the confirm button hands those four values to
 * the OnDateTimeListener.
 */
package com.teldelor.weixiao.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.utils.DateUtil;
import com.teldelor.weixiao.widget.wheelView.adapters.AbstractWheelTextAdapter;
import com.teldelor.weixiao.widget.wheelView.views.OnWheelChangedListener;
import com.teldelor.weixiao.widget.wheelView.views.OnWheelScrollListener;
import com.teldelor.weixiao.widget.wheelView.views.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FinishTimeDialog extends Dialog implements android.view.View.OnClickListener {

	private DateTimeTextAdapter dateAdapter;
	private DateTimeTextAdapter timeAdapter;//主要是这个，时分
	private DateTimeTextAdapter fenzhongAdapter;
	/**
	 * Keys that initDache fills in mTimesDatasMap; the date wheel's own list comes from mDataTime
	 * instead.
	 */
	private String[] mDateDatas = { "今天", "明天", "后天" };
	/**
	 * Maps a date label to an array whose length decides how many mHours labels initTimes shows;
	 * the array's own contents are never displayed.
	 */
	private Map<String, String[]> mTimesDatasMap = new HashMap<String, String[]>();
	private Map<String, String[]> mFenzhongDatasMap = new HashMap<String, String[]>();
	// 日期
	private ArrayList<String> arrDate = new ArrayList<String>();
	// 时间
	private ArrayList<String> arrTime = new ArrayList<String>();
	// 分钟
	private ArrayList<String> arrFenzhong = new ArrayList<String>();

	private View lyChangeDate;
	private View lyChangeTime;
	private TextView btnSure;
	private TextView btnCancel;

	private Context context;

	private WheelView wvDate;
	private WheelView wvTime;
	private WheelView wvFenzhong;
	

	/**
	 * Defaults to "不限", which maps to an empty array, so the hour wheel starts empty unless
	 * setDateTime supplies a date that is in the list.
	 */
	private String strDate = "不限";
	private String strTime = "";
	private String strFengzhong="0";//分钟默认为0

	/**
	 * Text sizes given to each adapter; setTextviewSize uses the same 24 and 14 as literals.
	 */
	private int maxsize = 24;
	private int minsize = 14;

	/**
	 * Wheel positions of the date and hour selections, reported with the labels on confirm.
	 */
	private  int dataIndex=0;
	private int hoursIndex=0;
	
	public FinishTimeDialog(Context context) {
		super(context, R.style.ShareDialog);
		this.context = context;
	}
	private String[] mHours;
	private String[] mFenzhong;
	private int mDay;
	private int mMonth;
	private ArrayList<String> mDataTime;
	private int mCurrHour;
	//初始化分钟
	private void initFenzhong(){
		mFenzhong=new String[6];
		for(int i=0;i<6;i++){
			mFenzhong[i]=""+i*10;;
		}
	}
	private Calendar calendar = Calendar.getInstance();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_myinfo_changeaddress);

		wvDate = (WheelView) findViewById(R.id.wv_address_province);
		wvTime = (WheelView) findViewById(R.id.wv_address_city);
		wvFenzhong=(WheelView) findViewById(R.id.wv_address_fenzhong);
		wvFenzhong.setVisibility(View.GONE);//分钟我们就让他不见了
		lyChangeDate = findViewById(R.id.ly_myinfo_changeaddress);//第一个布局
		lyChangeTime = findViewById(R.id.ly_myinfo_changeaddress_child);//第二个布局
		btnSure = (TextView) findViewById(R.id.btn_myinfo_sure);
		btnCancel = (TextView) findViewById(R.id.btn_myinfo_cancel);

		lyChangeDate.setOnClickListener(this);
		lyChangeTime.setOnClickListener(this);
		btnSure.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		
		// Order matters: initDaches needs mHours from initHour and mDataTime from initDates, and
		// initDate must run before getDateItem reads arrDate.
		initHour();
		// 日期
		initDates();
		//这个日期数据联动数据，时－分
		initDaches();
		// 设置日期数据
		initDate();
		// getDateItem may reset strDate to "不限" when it is not in the list, which is why it runs
		// before initTimes looks up strDate below.
		dateAdapter = new DateTimeTextAdapter(context, arrDate, getDateItem(strDate), maxsize, minsize);
		wvDate.setVisibleItems(5);
		wvDate.setViewAdapter(dateAdapter);
		wvDate.setCurrentItem(getDateItem(strDate));
		
		// 设置时间数据
		initTimes(mTimesDatasMap.get(strDate));
		// getTimeItem clears strTime and returns 0 when the time is not in arrTime.
		timeAdapter = new DateTimeTextAdapter(context, arrTime, getTimeItem(strTime), maxsize, minsize);
		wvTime.setVisibleItems(5);
		wvTime.setViewAdapter(timeAdapter);
		wvTime.setCurrentItem(getTimeItem(strTime));
		
		
		
		// Choosing a date rebuilds arrTime for that date and replaces the hour adapter, putting
		// the hour wheel back on its first item; initTimes also moves strTime to the first label
		// if the old one is gone.
		wvDate.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String currentText = (String) dateAdapter.getItemText(wheel.getCurrentItem());
				strDate = currentText;
				dataIndex=wheel.getCurrentItem();
				setTextviewSize(currentText, dateAdapter);
				String[] hours = mTimesDatasMap.get(currentText);
				initTimes(hours);
				timeAdapter = new DateTimeTextAdapter(context, arrTime, 0, maxsize, minsize);
				wvTime.setVisibleItems(5);
				wvTime.setViewAdapter(timeAdapter);
				wvTime.setCurrentItem(0);
			}
		});

		wvDate.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				String currentText = (String) dateAdapter.getItemText(wheel.getCurrentItem());
				setTextviewSize(currentText, dateAdapter);
			}
		});

		wvTime.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				String currentText = (String) timeAdapter.getItemText(wheel.getCurrentItem());
				strTime = currentText;
				hoursIndex=wheel.getCurrentItem();
				setTextviewSize(currentText, timeAdapter);
			}
		});
		wvTime.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				String currentText = (String) timeAdapter.getItemText(wheel.getCurrentItem());
				setTextviewSize(currentText, timeAdapter);
			}
		});
	}
	
	/**
	 * 修改被选中原来的大小
	 * @param curriteItemText
	 * @param adapter
	 */
	public void setTextviewSize(String curriteItemText, DateTimeTextAdapter adapter) {  
        // Every text view held by the adapter is set to 24 if its text equals the selected label
        // and to 14 otherwise.
        ArrayList<View> arrayList = adapter.getTestViews();  
        int size = arrayList.size();  
        for (int i = 0; i < size; i++) {  
            TextView textvew = (TextView) arrayList.get(i);  
            String currentText = textvew.getText().toString();  
            if (curriteItemText.equals(currentText)) {  
                textvew.setTextSize(24);  
            } else {  
                textvew.setTextSize(14);  
            }  
        }  
    } 
	/**
	 * 设置接口调用
	 */
	public void setDateTimeListener(OnDateTimeListener listener) {
		onDateTimeCListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Confirm reports the current selection and then dismisses; cancel and a tap on the outer
		// layout just dismiss; a tap on the inner layout returns early, so the dialog stays open.
		if (v == btnSure) {
			if (onDateTimeCListener != null) {
				onDateTimeCListener.onClick(strDate, strTime,dataIndex,hoursIndex);
			}
		} else if (v == btnCancel) {

		} else if (v == lyChangeTime) {
			return;
		}
		dismiss();
	}

	/**
	 * Builds hour lists for 今天, 明天 and 后天. Today runs from "现在" through the remaining hours, e.g.
	 * with mCurrHour 21 the array is "现在", "22", "23"; the other two days hold "1" to "24". Each
	 * hour label is also mapped to minute choices in mFenzhongDatasMap, with "现在" getting none.
	 * mCurrHour must already be set.
	 */
	private void initDache() {
		String[] mCitiesDatas;
		for (int j=0;j<mDateDatas.length;j++) {
			if(j==0){
				mCitiesDatas =new String[24 - mCurrHour] ;
				for (int i=0;i<mCitiesDatas.length;i++){
					if(i==0){
						
					mCitiesDatas[i]="现在";
					mFenzhongDatasMap.put(mCitiesDatas[i], new String[] {});;
					}else{
						mCitiesDatas[i]=(mCurrHour+i)+"";
						mFenzhongDatasMap.put(mCitiesDatas[i], mFenzhong);
					}
				}
			}else{
				mCitiesDatas =new String[24] ;
					for (int i=0;i<24;i++){
						mCitiesDatas[i]=(i+1)+"";
						mFenzhongDatasMap.put(mCitiesDatas[i], mFenzhong);
						
					}
				}
			
			mTimesDatasMap.put(mDateDatas[j], mCitiesDatas);
			}
		
	}

	/**
	 * Gives "不限" (index 0) an empty hour list and every real date the 47-entry mHours array.
	 */
	private void initDaches() {
		for (int i=0;i<mDataTime.size();i++){
			if(i==0){
				mTimesDatasMap.put(mDataTime.get(i), new String[]{});	
				}else{
					mTimesDatasMap.put(mDataTime.get(i), mHours);
				}
			}
	}

	public void initDate() {
		// arrDate and mDataTime become the same list object, not a copy.
		arrDate = mDataTime;
	}

	/**
	 * 根据日期设置时间列表
	 * @param times
	 */
	public void initTimes(String[] times) {

		// Only the length of times is used: arrTime gets the first times.length labels of mHours,
		// so a real date (47 entries) shows every half hour and "不限" (0 entries) shows none. A
		// null array, for a date missing from the map, also empties the list.
		if (times != null) {
			arrTime.clear();
			int length = times.length;
			if (length > 0) {
				for (int i=0; i<length;i++) {
					arrTime.add(mHours[i]);
				}	
			}
		} else {
			String[] mTimesDatas = mTimesDatasMap.get("不限");
			arrTime.clear();
		
		}

		// On an empty list strTime keeps its old value.
		if (arrTime != null && arrTime.size() > 0 && !arrTime.contains(strTime)) {
			strTime = arrTime.get(0);
		}
	}
//需要设置年月日的小时以及分钟
	public void setDateTime(String date, String hours,String minute) {
		// Captures the current hour so today's list starts from it; initDache depends on this
		// value.
		mCurrHour = calendar.get(Calendar.HOUR_OF_DAY);
		initDache();
		// Null or empty arguments keep the existing defaults.
		if (date != null && date.length() > 0) {
			strDate = date;
		}
		if (hours != null && hours.length() > 0) {
			strTime = hours;
		}
		if (minute != null && minute.length() > 0) {
			strFengzhong = minute;
		}

	}
	
	private void initDates() {
		
		mDataTime = DateUtil.getDateArray(8, 1, "MM月dd日");
		// Putting "不限" first makes it position 0, the fallback that getDateItem returns.
		mDataTime.add(0, "不限");

	}

	/**
	 * 初始化天数每0.5小时的具体对应时间
	 */
	private void initHour() {
		// Labels alternate half-hours: even i gives i/2 + ":30以前" and odd i gives (i+1)/2 +
		// ":00以前", so 0 → "0:30以前", 1 → "1:00以前", 46 → "23:30以前".
		mHours = new String[47];
		for (int i=0; i<mHours.length; i++) {
			if (i%2==0) {
				mHours[i] = (i/2)+":30以前";
			}else {
				mHours[i] = (i+1)/2+":00以前";
			}
		}
	}
	
	 
	/**
	 * 日期时间列表
	 */
	private class DateTimeTextAdapter extends AbstractWheelTextAdapter {
		ArrayList<String> list;

		protected DateTimeTextAdapter(Context context, ArrayList<String> list, int currentItem, int maxsize,
				int minsize) {
			super(context, R.layout.item_birth_year, 0, currentItem, maxsize, minsize);
			this.list = list;
			setItemTextResource(R.id.tempValue);
		}

		@Override
		public View getItem(int index, View cachedView, ViewGroup parent) {
			View view = super.getItem(index, cachedView, parent);
			return view;
		}

		@Override
		public int getItemsCount() {
			return list.size();
		}

		@Override
		protected CharSequence getItemText(int index) {

			// An index past the end is clamped to the last item; on an empty list the method
			// returns "" without reading the list.
			if (index > list.size() - 1) {
				if (list.size() > 0) {
					index = (list.size() - 1);
				} else {
					index = list.size();
				}
			}

		
			
			return list.size()==0?"":(""+list.get(index));
		}
	}
/**
 * 获取日期在列表中的位置
 * @param date
 * @return
 */
	public int getDateItem(String date) {
		// Returns the position of date in arrDate. If it is absent, strDate is reset to "不限" and
		// that entry's position is returned, which is 0 because initDates inserts it first.
		int size = arrDate.size();
		int provinceIndex = 0;
		boolean noprovince = true;
		for (int i = 0; i < size; i++) {
			if (date.equals(arrDate.get(i))) {
				noprovince = false;
				break;
			}
			provinceIndex++;
		}
		if (noprovince) {
			strDate = "不限";
			provinceIndex = arrDate.indexOf("不限");
		}
		return provinceIndex;
	}
/**
 * 获取时间在列表中的位置
 * @param time
 * @return
 */
	public int getTimeItem(String time) {
		// Same lookup over arrTime; a missing time clears strTime and falls back to position 0.
		int size = arrTime.size();
		int cityIndex = 0;
		boolean nocity = true;
		for (int i = 0; i < size; i++) {System.out.println(arrTime.get(i));
			if (time.equals(arrTime.get(i))) {
				nocity = false;
				break;
			}
			cityIndex++;
		}
		if (nocity) {
			strTime = "";
			cityIndex = 0;
		}
		return cityIndex;
	}
	
	private OnDateTimeListener onDateTimeCListener;

	public interface OnDateTimeListener {
		public void onClick(String date, String time,int dateIndex,int hourIndex);
	}

}
