/*
 * Runs the network test sequence and shows its progress as a checklist. onCreate builds the
 * configuration from intent extras, creates one list row per enabled step, and runs DetectManger's
 * detectNET on a background task. Messages delivered to MsgHandler are forwarded to handleMessage,
 * which marks the row at index as done, advances index, and marks the next row as running. After
 * the last step, a delayed runnable stores the result in AppContent and opens ResultActivity. The
 * static userStop flag, cleared during configuration and set on destroy, makes the handler drop
 * messages once the screen has been destroyed.
 */
package com.upyun.networktesttool;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;

import com.upyun.detection.ArgsConfing;
import com.upyun.detection.DetectManger;
import com.upyun.info.Result;
import com.upyun.info.ResultType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DetectionProcessActivity extends Activity implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance. ConfigArgs resets it to false and onDestroy sets
	 * it to true, after which MsgHandler ignores all messages.
	 */
	private static boolean userStop = false;
	private static final String TAG="DetectionProcess";						//LOG TAG
	ActionBar actionBar;														//标题条
	private ImageView back;														//返回键
	/**
	 * Passed to the manager at creation and handed to AppContent just before the result screen
	 * opens.
	 */
	public 	 Result detectResult = new Result();									//	测试结果
	private  ArgsConfing argsConfing;											//	配置参数
	private  DetectManger detectMag; 
	//--ListView
	private  ListViewAdapter adapter;
	/**
	 * One map per step row with the keys content (a string resource id), statue (done flag),
	 * running and subtitle; rows are updated by changing these maps and then calling
	 * notifyDataSetChanged.
	 */
	private  List<Map<String,Object>> data;
	private  ListView listView;
	MsgHandler handler;

	Map<String,Object> map;
	Map<String,Object> mapNext;
	/**
	 * Row in data of the step now running; each finish message for a listed step except traceroute
	 * advances it by one.
	 */
	private int index=0;		//当前执行任务索引
	
	private View titleView;												//标题条
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// requestWindowFeature must come before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Log.i(TAG, "-->> new 测试程序-->>");
		setContentView(R.layout.activity_detect);
		index=0;
		// ConfigArgs must run before getData, because the rows depend on the upload and traceroute
		// flags it sets.
		ConfigArgs();
		data = getData();
		listView =(ListView) findViewById(R.id.listView2);
		adapter = new ListViewAdapter(this, data);
		listView.setAdapter(adapter);
		
		back = (ImageView) findViewById(R.id.imageView10);
		back.setOnClickListener(this);
		handler = new MsgHandler(this);
		// The manager shares detectResult and the handler with this activity, so handleMessage
		// reads the same Result object the run works on.
		detectMag = new DetectManger(handler,detectResult,argsConfing,this);
		
		
		// The helper executable is installed if needed and detection is then started, both off the
		// main thread.
		new AsyncTask() {

			@Override
			protected Object doInBackground(Object[] params) {

				if(!InstallerCommand.isInstalled()) {
					Log.d(TAG, "Command not install");
					InstallerCommand.installExecutable(getApplicationContext());
				}
				
				detectMag.detectNET();
				return null;
			}
			
		}.execute();

	}
	
	
    /**
     * Forwards each message to the activity unless userStop is set. The activity is read from the
     * weak reference once, in the constructor, and is then held in an ordinary field.
     */
    @SuppressLint("HandlerLeak") static class MsgHandler extends Handler {
		private final WeakReference<Activity> mAt;
		DetectionProcessActivity activity;

		public MsgHandler(Activity at) {
			mAt = new WeakReference<Activity>(at);
			activity= (DetectionProcessActivity) mAt.get();
		}

		@Override
		public void handleMessage(Message msg) {
			if(!userStop)
			activity.handleMessage(msg);
		}
		
	}
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	boolean flag;
    	// The back key only closes this screen, whereas the back image also opens the start
    	// screen.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		Log.w(TAG, "用户返回");
			finish();
			flag=true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
    	return flag;
    }
   

	private void ConfigArgs(){
    	userStop=false;
		argsConfing=new ArgsConfing(); 
		  Intent argsIntent=getIntent();
		 //读取是否要上传文件
		     boolean doUpLoad =argsIntent.getBooleanExtra("UpLoad", false);
		     argsConfing.setDoUpLoad(doUpLoad);
		    if(!doUpLoad){
		    	Log.w(TAG, "User does not configure UpLoad = "+doUpLoad);
		    	detectResult.setUpYunUploadIP("0.0.0.0");
		    }
		    else{
		    	Log.i(TAG, "User configure UpLoad = "+doUpLoad);
		    }
		    //读取用户是否设置测试IP!!!!!!!!!!!!!!!!!!!
		    String testIP=argsIntent.getStringExtra("ip");
		    if(testIP!=null && !testIP.isEmpty()){
		    	argsConfing.setAdvance(true);
		    }
		    Log.w(TAG, "User set test IP："+testIP);
			// TESTIP is static and is assigned even when null or empty, which replaces any earlier
			// value.
			ArgsConfing.TESTIP = testIP;
			//读取用户是否设置下载URL
		    String downloadURl =argsIntent.getStringExtra("URL");
		    if(downloadURl!=null && !downloadURl.isEmpty()){
		    	argsConfing.setAdvance(true);
		    	Log.i(TAG, "User configure downloadURl = "+downloadURl);
		    	if(testIP!=null && !testIP.isEmpty()){
		    		downloadURl=testIP+"/"+downloadURl;
		    	}
		    	if(!downloadURl.toLowerCase().matches("https?://.*")){
		    		downloadURl="http://"+downloadURl;
		    	}
		    	argsConfing.setDownLoadURl(downloadURl);
		    }else{
		    	Log.w(TAG, "User does not configure downloadURl");
		    	String downloadURl1;
		    	if(testIP!=null && !testIP.isEmpty()){
		    		downloadURl1=testIP+"/download-check.example/sample.jpeg";
		    	}
		    	else
		    	{
		    		downloadURl1="download-check.example/sample.jpeg";
		    	}
		    	argsConfing.setDownLoadURl("http://"+downloadURl1);
			}
		    //始终开启路由检测
		    	argsConfing.setDoTraceroute(true);
		    //读取用户是否设置FeedbackMail
		    String feedBackEmail =argsIntent.getStringExtra("FeedbackMail");
		    // Only null counts as absent here; an empty string is still stored, and the two extras
		    // below follow the same rule.
		    if(feedBackEmail!=null){
		    	Log.i(TAG, "User configure mailbox = "+feedBackEmail);
		    	argsConfing.setUserEmail(feedBackEmail);
		    } else {
		    	Log.w(TAG, "User does not configure mailbox");
		    }
		    String callBackUrl=argsIntent.getStringExtra("CallBackUrl");
	    	if(callBackUrl!=null){
		    	Log.i(TAG, "User configure callBackUrl = "+callBackUrl);
		    	argsConfing.setCallBackUrl(callBackUrl);
				} else {
						Log.w(TAG, "User does not configure callBackUrl");
						}
				String extensionField=argsIntent.getStringExtra("ExtensionField");
		    	if(extensionField!=null){
			    	Log.i(TAG, "User configure extensionField = "+extensionField);
			    	argsConfing.setExtensionField(extensionField);
					} else {
						Log.w(TAG, "User does not configure extensionField");
					}
				
			// Published on the application object so that other screens read the same
			// configuration.
			AppContent appConfig = (AppContent) getApplication();
			appConfig.setArgsConfig(argsConfing);

    }
    /**
     * Rows in run order: base, download, optional upload, ping and optional traceroute. Row 0
     * starts with running 0 and the rest with -1, and handleMessage depends on this order when it
     * advances index.
     */
    private List getData() {

		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();		//Map  HashMap
		Map<String,Object> map = new HashMap<String,Object>();
	 	map.put("content",R.string.test_base_net);
	 	map.put("statue", false);
	 	map.put("running", 0);
	 		
		list.add(map);
		map = new HashMap<String,Object>();

		map.put("content", R.string.pre_download);
		map.put("statue", false);
	 	map.put("running", -1);
		list.add(map);
		
		//--判断是否要上传
		if(argsConfing.isDoUpLoad()){
			map = new HashMap<String,Object>();
			map.put("content", R.string.pre_upload);
			map.put("statue", false);
		 	map.put("running", -1);
			list.add(map);
		}
		map = new HashMap<String,Object>();
		map.put("content", R.string.pre_ping);
		map.put("statue", false);
	 	map.put("running", -1);
		list.add(map);
		
		//--判断是否要上TRACE
		if(argsConfing.isDoTraceroute()){
			map = new HashMap<String,Object>();
			map.put("content", R.string.pre_traceroute);
			map.put("statue", false);
		 	map.put("running", -1);
			list.add(map);
		}

		return list;
	}


    @Override
	protected void onDestroy() {
		// The flag is set before the manager is stopped, so messages still in flight are ignored.
		userStop=true;
		super.onDestroy();
		detectMag.stopTask();
	}
    private double FormatSpeed(double speed){
    	Formatter fmt = new Formatter(Locale.US);
    	// Rounds to two decimals, for example 12.3456 becomes 12.35. Locale.US keeps the decimal
    	// point that Double.valueOf reads.
    	return Double.valueOf(fmt.format("%.2f", speed).toString());
    }


	
	
	
    /**
     * Each finish case marks data[index] as done, calls indexAdd, then gives data[index], now the
     * next step, its in-progress text and running value; this assumes one message per step,
     * arriving in the same order as the rows.
     */
    public synchronized void handleMessage(Message msg) {
		switch(msg.what){
			case ResultType.BASE_FINSH:
                //基础信息测试完毕
				Log.i(TAG, "UI -->> 基本信息测试完毕");
				Log.i(TAG, "终端本地 IP:" + detectResult.getClientIP());
				Log.i(TAG, "公网 IP:" + detectResult.getPublicIP());

				Log.i(TAG, "网络环境:" + detectResult.getNetType());
				Log.i(TAG, "DNS:" + detectResult.getDNS().size());
				
				// Example with upload off: the rows are base 0, download 1, ping 2 and traceroute
				// 3, so BASE_FINSH completes row 0 and sets row 1 running to 1.
				map = data.get(index);
				indexAdd();
				map.put("content", R.string.post_base_net);			 												//第一个完成
				//判断当前网络状态
				map.put("subtitle", "您当前使用的是" + detectResult.getNetType() + "网络");
				map.put("statue", true);																			// 开始第二个																																
				mapNext = data.get(index);
				mapNext.put("content", R.string.test_download);		
				mapNext.put("running", index);
				
				Log.i(TAG, "next-->>"+index+"");
				adapter.notifyDataSetChanged();
			
				break;
			case ResultType.DOWNLOAD_FINSH:
				Log.i(TAG, "UI -->> 下载测试完毕");
				//下载完毕
				Log.i(TAG, "百度：" + detectResult.getBaiduSpeed());
				Log.i(TAG, "淘宝：" + detectResult.getTaobaoSpeed());
				Log.i(TAG, "腾讯：" + detectResult.getTencentSpeed());								
				Log.i(TAG, "UPYUN下载IP：" + detectResult.getUpYunDownloadIP());
				Log.i(TAG, "UPYUN下载：" + detectResult.getUpYunDownloadSpeed());
				
				map = data.get(index);
				indexAdd();
				map.put("content", R.string.post_download);
				//下载完毕显示速度
				double speedDown=0;
		    	// Averages all recorded download speeds: 100.0 and 150.5 give 125.25. With none
		    	// recorded, the subtitle shows 0.0.
		    	int size=detectResult.getListDownLoadSpeed().size();
		    	if(size>0){
			    	for (Double speed : detectResult.getListDownLoadSpeed()) {
			    		speedDown +=speed;
					}
			    	//计算平均值
			    	speedDown = FormatSpeed(speedDown/size);
		    	}
				map.put("subtitle", "平均下载速度" + speedDown + "KB/s");
				map.put("statue", true);					
				
				mapNext = data.get(index);
				// The step after download is upload if it is enabled and ping otherwise, matching
				// the rows that getData built.
				if (argsConfing.isDoUpLoad()) {
					mapNext.put("content", R.string.test_upload);
				}
				else
				{mapNext.put("content", R.string.test_ping);}
				
				mapNext.put("running", index);
				adapter.notifyDataSetChanged();

				break;
			case ResultType.UPLOAD_FINSH:
				Log.i(TAG, "UI -->> 上传测试完毕");
				//上传完毕
				Log.i(TAG, "UPYUN上传IP：" + detectResult.getUpYunUploadIP());
				Log.i(TAG, "UPYUN上传：" + detectResult.getUpYunUploadSpeed());
				map = data.get(index);
				indexAdd();
				map.put("content", R.string.post_upload);
				// The cast to int truncates, so 99.9 is shown as 99.
				map.put("subtitle", "平均上传速度" + (int)detectResult.getUpYunUploadSpeed() + "KB/s");
				map.put("statue", true);
																						
				mapNext = data.get(index);
					mapNext.put("content", R.string.test_ping);		
					mapNext.put("running", index);
					adapter.notifyDataSetChanged();

				break;
			// Only logs; nslookup has no row and does not move index.
			case ResultType.NSLOOPUP_FINSH:
				Log.i(TAG, "UI -->> nslookup测试完毕");
				Log.i(TAG, "nslookup：" + detectResult.getAllIP().size());
				break;
			case ResultType.PING_FINSH:
				Log.i(TAG, "UI -->> ping测试完毕");
				map = data.get(index);
				indexAdd();
				map.put("content", R.string.post_ping);
				map.put("subtitle", "平均网络响应时间为" + detectResult.getPingAvgTime() + "ms");
				map.put("statue", true);				

				// Without traceroute, ping is the last row, so the result screen opens after one
				// second.
				if(argsConfing.isDoTraceroute()){
					mapNext = data.get(index);
					mapNext.put("content", R.string.test_traceroute);
				    mapNext.put("running", index);								
				}else
				{handler.postDelayed(runnable, 1000);}
				adapter.notifyDataSetChanged();
				break;
			case ResultType.TRACEROUTE_FINSH:																				//traceRoute测试完毕
				Log.i(TAG, "UI -->> Transroute测试完毕");
				
				// Traceroute is the last row, so index is not advanced. The bounds check skips
				// both the row update and the result screen if index has already passed the end of
				// the list.
				if(index<data.size()){
				map = data.get(index);
				map.put("content", R.string.post_traceroute);
				map.put("subtitle", "网络路由检测完成。");
				map.put("statue", true);
				adapter.notifyDataSetChanged();
				
				//开始结果页面
				handler.postDelayed(runnable, 1000);
			    }
				break;
		  default:
			  Log.d("信息显示","出现未知信息="+msg.what);
			  break;
		}
		
	}
    	/**
    	 * Stores the result in AppContent before opening ResultActivity, then finishes this screen
    	 * so that back does not return to it.
    	 */
    	Runnable runnable = new Runnable() {  
        @Override  
        public void run() {  
        	Intent intent = new Intent (DetectionProcessActivity.this,ResultActivity.class);
        	AppContent appConfig = (AppContent) getApplicationContext();
			appConfig.setDetectResult(detectResult);
      			startActivity(intent);
        		finish();
        	
        }  
    }; 
    /**
     * Synchronized like handleMessage, so both lock on the activity while index changes.
     */
    private synchronized void indexAdd(){
    	Log.i(TAG, "index 前"+index);
    	index++;
    	Log.i(TAG, "index 后"+index);
    }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		// The back image opens the start screen and finishes this one; onDestroy then stops the
		// detection run.
		case R.id.imageView10:
			back.setBackgroundColor(getResources().getColor(R.color.back_select));
			Intent intent = new Intent(this,BaseActivity.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		
		}
	}
}
