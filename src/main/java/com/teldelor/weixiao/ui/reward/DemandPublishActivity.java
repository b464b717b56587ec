/*
 * Composes and publishes a demand with a reward: its text, a tip, optional pictures, an address, a
 * deadline, a prepaid fee, the phone number and the current location. On create, the activity
 * builds the views and then requests an upload signature. It reads user info from the cache, or
 * from the server when none is cached, and sets up the photo upload manager. Each picked photo is
 * added to the shared Bimp lists and uploaded with that signature. The count field keeps the call
 * button disabled until every upload has ended. Publishing checks the text and phone, builds the
 * request, and handles the response, which is dispatched by URL, on the UI thread.
 */
package com.teldelor.weixiao.ui.reward;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldelor.weixiao.R;
import com.teldelor.weixiao.config.CacheType;
import com.teldelor.weixiao.config.Constant;
import com.teldelor.weixiao.config.RequesPath;
import com.teldelor.weixiao.event.InnerAndHttp;
import com.teldelor.weixiao.event.RequesCode;
import com.teldelor.weixiao.event.SomeDrawable;
import com.teldelor.weixiao.https.NetUtils;
import com.teldelor.weixiao.ui.LoginActivity;
import com.teldelor.weixiao.ui.base.BaseActivity;
import com.teldelor.weixiao.ui.menu.AddressListActivity;
import com.teldelor.weixiao.ui.reward.pics.Bimp;
import com.teldelor.weixiao.ui.reward.pics.FileUtils;
import com.teldelor.weixiao.ui.reward.pics.GridAdapter;
import com.teldelor.weixiao.ui.reward.pics.PhotoActivity;
import com.teldelor.weixiao.utils.CacheUtil;
import com.teldelor.weixiao.utils.CommonUtils;
import com.teldelor.weixiao.utils.DateUtil;
import com.teldelor.weixiao.utils.LocationUtil;
import com.teldelor.weixiao.utils.SetPublicParam;
import com.teldelor.weixiao.utils.T;
import com.teldelor.weixiao.widget.FinishTimeDialog;
import com.teldelor.weixiao.widget.MyGridviewView;
import com.teldelor.weixiao.widget.ios.AlertDialog;
import com.tencent.upload.Const;
import com.tencent.upload.UploadManager;
import com.tencent.upload.task.ITask;
import com.tencent.upload.task.IUploadTaskListener;
import com.tencent.upload.task.data.FileInfo;
import com.tencent.upload.task.impl.PhotoUploadTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.iwf.photopicker.utils.PhotoPickerIntent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布需求
 */
public class DemandPublishActivity extends BaseActivity implements RequesPath, Constant, CacheType {

	private ImageView iv_back, iv_isopen;
	private TextView tv_hujiao;
	private EditText et_demand_content,et_demand_money;
	private RelativeLayout rl_more_info;
	private Button btn_hujiao;
	/**
	 * Null or empty means no bound phone, so publishing opens the binding dialog instead. It is
	 * set from RequesCode, the user settings, or the binding result.
	 */
	private String phone;
	private ArrayList<String> picData;
	private NetUtils mNetUtils;
	/**
	 * Boxed so they stay null until handler receives a location fix; publishing writes them as
	 * strings.
	 */
	private Double longitude;
	private Double latitude;
	private TextView tv_content_number,tv_input_address,tv_finsh_time,tv_input_phone;
	private EditText et_input_money;
	private LinearLayout ll_other_info;
	private RelativeLayout rl_address,rl_finish_time;
	/**
	 * Deadline in seconds from showTime; 0 when the first date option was chosen or nothing was
	 * picked.
	 */
	private long finisTime;
	/**
	 * Raw user-settings JSON, taken from the cache or from the latest settings response.
	 */
	private String userInfo;

	//图片处理相关
	private MyGridviewView noScrollgridview;
	private GridAdapter adapter;
	private File cameraFile;
	private static final int TAKE_PICTURE = 0;
	/**
	 * Request codes for the address list and the phone binding screen; the photo picker uses 20
	 * instead.
	 */
	private static final int REQUESTCODE = 1;
	private static final int REQUESTPHONE = 2;
	public PublishSuccessDemand publishSuccessDemand;
	/**
	 * Signature from the server, passed to each upload task's setAuth when that task is built.
	 */
	private String tencentyunSign;
	private boolean isSignRetried=false;
	/**
	 * Stays true while a publish request is in flight, so repeated taps send only one request.
	 */
	private boolean isCommit=false;
	/**
	 * Number of uploads not yet ended; the call button is enabled only when this reaches zero or
	 * below.
	 */
	private int count=0;
	/** Paths whose upload has failed once; a second failure gives the picture up. */
	private HashSet<String> upLoadFailed=new HashSet<String>();
	/**
	 * Receives location results from LocationUtil as a list whose index 0 is latitude and index 1
	 * is longitude.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg!=null && msg.obj!=null){
				@SuppressWarnings("unchecked")
				List<Double> points = (List<Double>) msg.obj;
				latitude = points.get(0);
				longitude = points.get(1);
			}
		}
	};

	/**
	 * Both the call button and the title's finish text publish through fabuXuqiu.
	 */
	private View.OnClickListener mOnClickListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.rl_more_info:
				//打开或关闭更多选项
				openOrCloseOther();
				break;
			case R.id.btn_hujiao:
				//呼叫跑腿
				fabuXuqiu();
				break;
			case R.id.rl_address:
				//跳转到选择地址页面
				Intent intent = new Intent();
	    	    intent.setClass(DemandPublishActivity.this, AddressListActivity.class);
	    	    intent.putExtra("ISSELECT", true);
	    	    startActivityForResult(intent, REQUESTCODE);
				break;
			case R.id.rl_finish_time:
				//显示时间选择框
				showTime();
				break;
			case R.id.iv_back:
				//返回
				DemandPublishActivity.this.finish();
				// Bimp holds static picture state shared with the grid adapter, so it is cleared
				// here and the next publish screen starts with no pictures.
				Bimp.clearPicData();
				Bimp.bmp.clear();
				Bimp.drr.clear();
				Bimp.max = 0;
				FileUtils.deleteDir();
				break;
			case R.id.tv_finsh:
				fabuXuqiu();
				break;
			default:
				break;
			}
			
		}
	};
	
	private NetUtils.OnResponseNetFinishListener mOnResponseNetFinishListener = new NetUtils.OnResponseNetFinishListener() {
		
		@Override
		public void onResponseSucceed(final String result, final String requesUrl, int responeCode) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SomeDrawable.dismissProgress(DemandPublishActivity.this);
					if ("https://api.demand-app.example/demand/order/publish".equals(requesUrl)) {
						// Reset before parsing, so any reply, success or error, lets the user
						// publish again.
						isCommit=false;
						try {
							JSONObject jo=new JSONObject(result);
							if(jo.optInt("code")==0){
								jo=jo.optJSONObject("data");
								if(jo!=null){
									JSONObject jsonObject=jo.optJSONObject("demand");
									if(jsonObject!=null){
										publishSuccessDemand=new PublishSuccessDemand();
										publishSuccessDemand.demand_order_no=jsonObject.optString("demand_order_no");
										publishSuccessDemand.uid=jsonObject.optString("uid");
										publishSuccessDemand.createtime=jsonObject.optString("createtime");
										publishSuccessDemand.status=jsonObject.optString("status");
										publishSuccessDemand.tip_fee=jsonObject.optString("tip_fee");
										publishSuccessDemand.prepaid_fee=jsonObject.optString("prepaid_fee");
									}
									// target_url is read and opened even when the data object
									// holds no demand.
									String target_url=jo.optString("target_url");
									InnerAndHttp.innerOrHttp(DemandPublishActivity.this, target_url);
								}
							}else{
								T.showCenter(jo.optString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if("https://api.demand-app.example/user/setting/tencentyun-app-sign".equals(requesUrl)){
						try {
							JSONObject jsonObject=new JSONObject(result);
							int code=jsonObject.optInt("code");
							if(code==0){
								JSONObject jo=jsonObject.optJSONObject("data");
								// Later uploads pick up this value, because upLoadImg reads
								// tencentyunSign when it builds each task.
								tencentyunSign=jo.optString("sign");
							}else{
								T.showCenter(jsonObject.optString("msg"));
								// asked again once only, so a lasting refusal does not repeat
								if(!isSignRetried){
									isSignRetried=true;
									mNetUtils.requestHttpClient("https://api.demand-app.example/user/setting/tencentyun-app-sign", SetPublicParam.getInstance().setSomeParam(DemandPublishActivity.this,RequesCode.getToken()));
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else if("https://api.demand-app.example/user/setting".equals(requesUrl)){
						// Kept raw so this same text can be parsed again and is what the cache
						// holds.
						parseUserInfo(result);
						userInfo=result;
					}
				}
			});
		}
		
		@Override
		public void onResponseFailure(String result, String requesUrl, int responeCode) {
			// Failure only hides the progress dialog and lets a failed publish be sent again. No
			// message is shown and nothing is retried.
			SomeDrawable.dismissProgress(DemandPublishActivity.this);
			if("https://api.demand-app.example/demand/order/publish".equals(requesUrl)){
				isCommit=false;
			}
		}
	};

	//绑定手机号
	private void confirPhone(){
		// The bind button opens LoginActivity with a binding flag. The new number comes back in
		// onActivityResult under REQUESTPHONE. The other button only closes the dialog.
		new AlertDialog(this).builder().setTitle("绑定手机号")
				.setMsg("为了方便对方联系您，发布悬赏任务需要先绑定手机号")
				.setPositiveButton("去绑定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(DemandPublishActivity.this, LoginActivity.class);
						intent.putExtra("bingp_hone",true);
						startActivityForResult(intent, REQUESTPHONE);
					}
				}).setNegativeButton("再看看", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		}).show();

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent( event );
	}

	private void parseUserInfo(String result){
		// The raw response is cached only when its code is 0. If "code" is missing, getInt throws
		// and the phone is left as it was.
		try {
			JSONObject jsonObject=new JSONObject(result);
			int code=jsonObject.getInt("code");
			if(code==0){
				CacheUtil.putString(this, "huowuweixiaoUserInfo", result);
				JSONObject jo=jsonObject.optJSONObject("data");
				if(jo!=null){
					JSONObject joInfo=jo.optJSONObject("account");
					if(joInfo!=null){
						// optString returns an empty string when phone is missing, and setPhone
						// treats that the same as no phone.
						phone=joInfo.optString("phone");
						setPhone();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
    private void setPhone(){
    	// With no phone, a hint in the main color prompts binding; with a phone, the number is
    	// shown in gray.
    	if(phone==null || TextUtils.isEmpty(phone)){
			tv_input_phone.setHint("请绑定手机");
			tv_input_phone.setTextColor(getResources().getColor(R.color.colorMain));
		}else{
			tv_input_phone.setText(phone);
			tv_input_phone.setTextColor(getResources().getColor(R.color.colorGray));
		}
	}

	/**
	 * 腾讯云
	 */
	private UploadManager mFileUploadManager = null;
	/**
	 * Upload callbacks are posted here so their view updates and count changes run on the main
	 * thread.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	PhotoUploadTask imgUploadTask=null;
	/**
	 * Must run before any upLoadImg call; onCreate calls it, and uploads start only after photos
	 * are picked.
	 */
	private void initTencentYun(){
		mFileUploadManager=new UploadManager(this,"YOUR_APP_ID", Const.FileType.Photo,"qcloudphoto");
	}
	private String path="";
	/**
	 * Uploads one local picture with a file id made unique by a random UUID. The id's success or
	 * failure is reported back on the main thread.
	 */
	private void upLoadImg(final String rawPath){
		imgUploadTask=new PhotoUploadTask(rawPath, new IUploadTaskListener() {
				@Override
				public void onUploadStateChange(ITask.TaskState taskState) {
				}

				@Override
				public void onUploadSucceed(final FileInfo result) {
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							Log.e("TAG","rawPath "+rawPath);
							Log.e("TAG","result.url  "+result.url);
							// The URL is stored only if the path is still in Bimp.drr, so a
							// picture removed mid-upload is not published. Keys are remote URLs
							// and values are local paths.
							if (Bimp.drr.contains(rawPath)) {
								Bimp.picData.put(result.url, rawPath);
								Log.e("TAG", "上传成功");
								adapter.update();
							}
							// The count is lowered on success, and when a path fails a second time.
							count--;
							if(count<=0){
								btn_hujiao.setEnabled(true);
							}
						}
					});

				}

				@Override
				public void onUploadProgress(long totalSize, long sendSize) {
				}

				@Override
				public void onUploadFailed(int errorCode, String errorMsg) {
					//上传失败时重新上传一次，再失败则放弃这张图片
					mMainHandler.post(new Runnable() {
						@Override
						public void run() {
							// add is true only the first time a path fails, so that failure
							// retries once. The retry does not raise count, so count still falls
							// once per picture. A path stays in the set, so if it is picked again
							// later, its first failure gives up at once.
							if(upLoadFailed.add(rawPath)){
								upLoadImg(rawPath);
							}else{
								T.showCenter("图片上传失败");
								count--;
								if(count<=0){
									btn_hujiao.setEnabled(true);
								}
							}
						}
					});

				}
		});
		imgUploadTask.setBucket("weixiao");
		imgUploadTask.setFileId("hjzl_"+ UUID.randomUUID());
		imgUploadTask.setAuth(tencentyunSign);
		mFileUploadManager.upload(imgUploadTask);
	}
	/**
	 * 判断是否是删除的图片
	 * @param rawPath 图片路径
	 * @return 是删除的图片时返回true，并从删除列表中移除
	 */
	private synchronized boolean isDelectPic(String rawPath){
		if(Bimp.delectDir.size()>0){
			for(int i=0;i<Bimp.delectDir.size();i++){
				if(rawPath.equals(Bimp.delectDir.get(i))){
					Bimp.delectDir.remove(rawPath);
					return true;
				}
			}
		}
	   return false;
	}
	
	/**
	 * 发布需求
	 */
	private void fabuXuqiu(){
		// Fewer than five characters stops here with a message, before the phone or any amount is
		// checked.
		if(et_demand_content.getText().length()<5){
			T.showCenter("需求不少于5个字");
			return;
		}
		if(phone==null || TextUtils.isEmpty(phone)){
			confirPhone();
			return;
		}
		try{
			// Base parameters come with the login token, and the form fields are added on top of
			// them.
			HashMap<String, String> hashMap=SetPublicParam.getInstance().setSomeParam(this,RequesCode.getToken());
			hashMap.put("message", et_demand_content.getText().toString());
			//悬赏金额
			hashMap.put("tip_fee", CommonUtils.DoubleToString(FormatMoner(et_demand_money.getText().toString())));
			//拼图片
			String picPath="";
			// URLs of uploaded pictures are joined with commas in the map's order, for example
			// keys a and b give "a,b". No uploads give an empty string.
			if(Bimp.picData!=null){
				boolean flag = true;
				Iterator<Map.Entry<String,String>> iter = Bimp.picData.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = iter.next();
					if(flag){
						picPath+=entry.getKey().toString();
						flag=false;
					}else{
						picPath+=","+entry.getKey().toString();
					}
				}
			}
			hashMap.put("pics", picPath);
			//截止时间
			hashMap.put("expire_time", finisTime+"");
			// Before a location fix arrives these concatenate as the text "null".
			hashMap.put("longitude", longitude+"");
			hashMap.put("latitude", latitude+"");
			hashMap.put("address", tv_input_address.getText().toString());
			hashMap.put("prepaid_fee", CommonUtils.DoubleToString(FormatMoner(et_input_money.getText().toString())));

			// The publish request is sent only while isCommit is false; it stays true, with the
			// progress dialog shown, until a response or failure.
			if(!isCommit){
				isCommit=true;
				SomeDrawable.showProgress(this);
				mNetUtils.requestHttpClient("https://api.demand-app.example/demand/order/publish", hashMap);
			}
		}catch(NumberFormatException e){

		}
	}

	/**
	 * 格式化钱
	 */
	private double FormatMoner(String money){
		double dou=0;
		try{
			if(!TextUtils.isEmpty(money)){
				if(money.startsWith(".")){
					money="0"+money;
				}
				if(money.endsWith(".")){
					money=money+"0";
				}
				dou=Double.valueOf(money)*100;
			}
		}catch(NumberFormatException e){
			T.showCenter("请输入正确的金额");
		}
		return dou;
	}

	private void sd(EditText editText){
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	/**
	 * 时间选择器
	 */
	private void showTime(){
		FinishTimeDialog finishTimeDialog = new FinishTimeDialog(DemandPublishActivity.this);
		finishTimeDialog.show();
		finishTimeDialog.setDateTimeListener(new FinishTimeDialog.OnDateTimeListener() {
			@Override
			public void onClick(String data, String hours,int dataIndex,int hoursIndex) {
				tv_finsh_time.setText(data+" "+hours);
				// The first date option sets no time and clears finisTime to 0.
				if(dataIndex!=0){
					int selectHour=(hoursIndex+1)/2;
					String currMin="00";
					if(hoursIndex%2==0){
						currMin="30";
					}
					String time=DateUtil.getDateToStr(DateUtil.getAddDayDate(dataIndex-1))+" "+selectHour+":"+currMin+
							":"+"00";
					finisTime=DateUtil.getStrToDate(time);
					finisTime=finisTime/1000l;
				}else{
					finisTime=0;
				}
			}
		});
	}
	
	/**
	 * 打开或者关闭更多选项
	 */
	private void openOrCloseOther(){
		// Only VISIBLE and GONE are toggled; any other visibility leaves the section unchanged.
		if(ll_other_info.getVisibility()==View.VISIBLE){
			ll_other_info.setVisibility(View.GONE);
			iv_isopen.setBackgroundResource(R.mipmap.open_down);
		}else if(ll_other_info.getVisibility()==View.GONE){
			ll_other_info.setVisibility(View.VISIBLE);
			iv_isopen.setBackgroundResource(R.mipmap.open_up);
		}
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_demand_publish);
		// initView must come first, because initData writes to the views. setListener needs the
		// mNetUtils that initData creates.
		initView();
		initData();
		initTencentYun();
		setListener();
	}

	/***********************************上报**********************************/
	private void reportedEveryDemand(){
		// Builds logging parameters from the user id plus fixed index, type and referrer values,
		// and sends them through checkinterface.
		HashMap<String, String> hashMap = SetPublicParam.getInstance().setSomeLogParam(this, RequesCode.getUid());
		hashMap.put("log_index", "huowuweixiao");
		hashMap.put("log_type","demand-form");
		hashMap.put("referrer", "index");
		mNetUtils.checkinterface("https://log.demand-app.example/",hashMap );
	}

	private void initView() {
		((TextView) findViewById(R.id.tv_title)).setText("发布红包任务");
		//返回
		iv_back = (ImageView) findViewById(R.id.iv_back);
		//更多选项的展开箭头
		iv_isopen = (ImageView) findViewById(R.id.iv_isopen);
		//完成
		tv_hujiao = (TextView) findViewById(R.id.tv_finsh);
		//具体需求
		et_demand_content = (EditText) findViewById(R.id.et_demand_content);
		//悬赏金额
		et_demand_money = (EditText) findViewById(R.id.et_demand_money);
		//选择照片
		noScrollgridview = (MyGridviewView) findViewById(R.id.noScrollgridview);
		//更多
		rl_more_info = (RelativeLayout) findViewById(R.id.rl_more_info);
		//呼叫
		btn_hujiao = (Button) findViewById(R.id.btn_hujiao);
		tv_content_number= (TextView) findViewById(R.id.tv_content_number);
		tv_input_address= (TextView) findViewById(R.id.tv_input_address);
		tv_finsh_time= (TextView) findViewById(R.id.tv_finsh_time);
		tv_input_phone= (TextView) findViewById(R.id.tv_input_phone);
		et_input_money= (EditText) findViewById(R.id.et_input_money);
		ll_other_info= (LinearLayout) findViewById(R.id.ll_other_info);
		rl_address= (RelativeLayout) findViewById(R.id.rl_address);
		rl_finish_time= (RelativeLayout) findViewById(R.id.rl_finish_time);

		// A transparent selector removes the grid's default highlight when an item is tapped.
		noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
		adapter = new GridAdapter(this);
		Log.e("TAG","初始化");
		adapter.update();
		noScrollgridview.setAdapter(adapter);
		noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// The tile after the last picture is the add tile and opens the picker for the
				// remaining slots out of 8. With 3 pictures, for example, up to 5 more can be
				// picked. Other tiles open PhotoActivity at that index.
				if (position == Bimp.bmp.size()) {
					showImgSelect(8-Bimp.bmp.size());
				} else {
					Intent intent = new Intent(DemandPublishActivity.this,
							PhotoActivity.class);
					intent.putExtra("ID", position);
					startActivity(intent);
				}
			}
		});
	}

	//显示图片选择
	private void showImgSelect(int count){
		// The result returns under request code 20 with the chosen paths under "SELECTED_PHOTOS".
		PhotoPickerIntent intent = new PhotoPickerIntent(this);
		intent.setPhotoCount(count);
		intent.setShowCamera(true);
		intent.setShowGif(true);
		startActivityForResult(intent, 20);
	}

	@Override
	protected void onRestart() {
		// Refreshes the grid from the shared Bimp state when the user comes back to this screen.
		// The counter is hidden once more than two pictures are listed.
		adapter.update();	
		if(Bimp.drr.size()>2){
			tv_content_number.setVisibility(View.GONE);
		}else{
			tv_content_number.setVisibility(View.VISIBLE);
		}
		super.onRestart();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored for every request code.
		if(resultCode  == Activity.RESULT_OK){
			switch (requestCode) {
			case REQUESTCODE:// 地址
				if (resultCode == Activity.RESULT_OK) {
					String address = data.getStringExtra("address_address");
					tv_input_address.setText(address);
				}
				break;
			case REQUESTPHONE:// 手机号
					// The binding screen returns the new number, which replaces the current one
					// and updates the phone row.
					phone = data.getStringExtra("phone_number");
					setPhone();
				break;
				// Every selected path is added to Bimp.drr first, then uploaded. Each upload
				// raises count and disables the button until all of them are done.
				case 20://先调去图片，在上传到tencentyun
					if(data!=null){
						ArrayList<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
						Bimp.drr.addAll(photos);
						for (int i = 0;i< photos.size(); i++) {
							upLoadImg(photos.get(i));
							count++;
							btn_hujiao.setEnabled(false);
						}
					}
					break;
			default:
				break;
			}
		}
	}
	
	/** 
     * 读取图片属性：旋转的角度 
     * @param path 图片绝对路径 
     * @return degree旋转的角度
     */  
    private int getBitmapDegree(String path) {
        int bitmapDegree = 0;
        try {
			ExifInterface exifInterface = new ExifInterface(
			path);
        int orientation = exifInterface.getAttributeInt(
        ExifInterface.TAG_ORIENTATION,
		ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {  
        case ExifInterface.ORIENTATION_ROTATE_90:  
        	bitmapDegree = 90;
            break;  
        case ExifInterface.ORIENTATION_ROTATE_180:  
        	bitmapDegree = 180;
            break;  
        case ExifInterface.ORIENTATION_ROTATE_270:  
        	bitmapDegree = 270;
            break;  
        }  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
        return bitmapDegree;
    }

	/**
	 * 初始化信息
	 */
	private void initData(){
		// This phone can be replaced later by the user settings or by a binding result.
		phone=RequesCode.getPhone();
		picData=new ArrayList<String>();
		mNetUtils=new NetUtils(this);
		iv_back.setVisibility(View.VISIBLE);
		tv_hujiao.setText("呼叫");
		tv_hujiao.setVisibility(View.GONE);
		setPhone();
		// Disabled until the content watcher or the end of the last upload enables it.
		btn_hujiao.setEnabled(false);
		//腾讯云Sign
		mNetUtils.requestHttpClient("https://api.demand-app.example/user/setting/tencentyun-app-sign", SetPublicParam.getInstance().setSomeParam(this,RequesCode.getToken()));
		userInfo=CacheUtil.getString(this, "huowuweixiaoUserInfo");
		// A cached settings response is parsed instead of asking the server again.
		if(userInfo!=null && !TextUtils.isEmpty(userInfo)){
			parseUserInfo(userInfo);
		}else{
			mNetUtils.requestHttpClient("https://api.demand-app.example/user/setting", SetPublicParam.getInstance().setSomeParam(this,RequesCode.getToken()));
		}
		
	}

	/**
	 * setListener(设置监听)
	 */
	private void setListener() {
		tv_hujiao.setOnClickListener(mOnClickListener);
		iv_back.setOnClickListener(mOnClickListener);
		rl_more_info.setOnClickListener(mOnClickListener);
		rl_address.setOnClickListener(mOnClickListener);
		rl_finish_time.setOnClickListener(mOnClickListener);
		btn_hujiao.setOnClickListener(mOnClickListener);
		mNetUtils.setOnResponseNetFinishListener(mOnResponseNetFinishListener);
		// Both money fields get the same decimal-point input handling from CommonUtils.
		CommonUtils.setPricePoint(et_demand_money);
		CommonUtils.setPricePoint(et_input_money);

		et_demand_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus && et_demand_content.getText().length()>0 && count<=0){
				}
			}
		});

		et_demand_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Enabled only for more than five characters with no upload pending. The counter
				// shows the length out of 120.
				if(s.length()>5 && DemandPublishActivity.this.count<=0){
					btn_hujiao.setEnabled(true);
				}else{
					btn_hujiao.setEnabled(false);
				}
				tv_content_number.setText(s.length()+"/120");
			}
		});
	}

	/**
	 * 开始定位，结果交给handler处理
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A new LocationUtil is made on every resume, and it reports to handler, which refreshes
		// latitude and longitude.
		new LocationUtil(this, handler);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}


	/**
	 * Holds the demand fields of a successful publish response as plain strings, filled in
	 * onResponseSucceed.
	 */
	public class PublishSuccessDemand{
			public String demand_order_no;
			public String uid;
			public String createtime;
			public String status;
			public String tip_fee;
			public String prepaid_fee;
	}

}
