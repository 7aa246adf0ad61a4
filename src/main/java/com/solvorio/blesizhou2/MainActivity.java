/*
 * Scans for Bluetooth LE devices whose names start with "BleFly" or "WAVE", lists them, and
 * connects to the one the user taps through the application-wide NSTApplication object. The scan
 * callback posts each match to handler as "WAVE-name+address"; handler parses it, skips addresses
 * already listed, and adds the rest to myDeviceList, which mBleAdapter shows. TimerTasks post
 * further codes: 2 ends a 10 s scan, and 3 clears bConnect, which blocks every button while a
 * connection attempt is pending. LocalReceiver listens on the application's local broadcast
 * manager for connection status and keeps bIsConnect current. onDestroy stops the timer and the
 * scan, disconnects and unregisters the receiver.
 */
package com.solvorio.blesizhou2;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nst.blecarnew.adapter.BleDeviceAdapter;
import com.nst.blecarnew.model.MyDevice;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * CONNECT_STATUS_ACTION is the action for connection-status broadcasts. Its int extra
	 * "cennectval" is 1 for connected and 2 for disconnected.
	 */
	private String TAG="NST",strBleMac="",CONNECT_STATUS_ACTION="com.solvorio.blesizhou2";
	private BluetoothAdapter mBluetoothAdapter;
	private static final int REQUEST_CODE_ACCESS_FINE_LOCATION = 1;
	private ListView bleListView;
	private List<MyDevice> myDeviceList;
	private BleDeviceAdapter mBleAdapter;
	private TextView textViewMac;
	private RelativeLayout relativeLayoutSearch,relativeLayoutSearchTop;
	private Button buttonSearch,buttonStandardControl;
	/**
	 * Owned together with mTask by startTimer and stopTimer; after stopTimer it is null until
	 * startTimer creates a new one.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Holds the last scheduled task so stopTimer can cancel it; each new schedule replaces it.
	 */
	private TimerTask mTask;
	
	/**
	 * bSearch follows the stored "codemode" setting, bConnect is true from a device tap until
	 * message 3 arrives, and bIsConnect reflects the last connection broadcast.
	 */
	private boolean bSearch = true,bConnect=false,bIsConnect=false;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_main);
    	// Uses the adapter held by NSTApplication; when it is null, isBluetoothEnabled reports
    	// false and turnOnBluetooth does nothing.
    	mBluetoothAdapter = NSTApplication.getInstance().mBluetoothAdapter;
    	//广播监听
		IntentFilter fliter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        fliter.addAction(CONNECT_STATUS_ACTION);
        localReceiver = new LocalReceiver();
        NSTApplication.getInstance().localBroadcastManager.registerReceiver(localReceiver,fliter);
    	initView();
    	initEvent();
        initData();
		//设置搜索开关
		setSearchGV();
		
		if(!isBluetoothEnabled()){ //判断蓝牙是否开启
		   	turnOnBluetooth();//若未开启，则打开蓝牙
	    }
	    requestPermission();
	}
    
    public boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null ? mBluetoothAdapter.isEnabled() : false;
    }

    public void turnOnBluetooth() {
        if (mBluetoothAdapter != null) {
           mBluetoothAdapter.enable();
        }
    }
    
    /**
     * On API 23 and later, location permission must be granted at run time for LE scans to return
     * results, and the request is repeated on each search tap until it is granted.
     */
    private void requestPermission() {
		if (Build.VERSION.SDK_INT >= 23) {
			// check if the app has ACCESS_FINE_LOCATION.
			int checkAccessFinePermission = ActivityCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION);
			if (checkAccessFinePermission != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
						REQUEST_CODE_ACCESS_FINE_LOCATION);
				Log.d(TAG, "没有权限，请求权限");
			} else {
				Log.d(TAG, "已有定位权限");
			}
		}
	}
    
    /** 
     * 判断GPS是否开启 
     *
     */  
    public static final boolean isGpsEnable(Context context) {  
        LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));  
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);  
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);  
        // True if either the GPS or the network provider is on, so a network-only location setting
        // also counts.
        return gps | network;  
    }  
    
    /**
     * Creates the shared "nstblecar" preferences on NSTApplication the first time they are needed,
     * then reads "codemode" with default 1; only a stored 0 turns bSearch off and clears the shown
     * device name. It also runs from onRestart, so a changed setting is picked up on return.
     */
    public void setSearchGV(){
    	if(NSTApplication.getInstance().mySP==null)
        {
    		NSTApplication.getInstance().mySP = getSharedPreferences("nstblecar", Context.MODE_PRIVATE);
        }
		if(NSTApplication.getInstance().mySP.getInt("codemode", 1)==0){
			bSearch = false;  
			textViewMac.setText("");
		}  
		else{
			bSearch = true;
		}
    }

	private void initView() {
	    textViewMac = (TextView) findViewById(R.id.textViewMac);
	    bleListView = (ListView) findViewById(R.id.bledevicelistview);
	    relativeLayoutSearch = (RelativeLayout) findViewById(R.id.relativeLayoutSearch);
	    relativeLayoutSearchTop = (RelativeLayout) findViewById(R.id.relativeLayoutSearchTop);
	    buttonSearch = (Button) findViewById(R.id.buttonSearch);
	    Button buttonExit = (Button) findViewById(R.id.buttonExit);
	    buttonStandardControl = (Button) findViewById(R.id.buttonStandardControl);
	    Button buttonSetting = (Button) findViewById(R.id.buttonSetting);
	    buttonSetting.setOnClickListener(this);
	    buttonSearch.setOnClickListener(this);
	    buttonExit.setOnClickListener(this);
	    buttonStandardControl.setOnClickListener(this);
	}
	
	private void initData() {
		myDeviceList = new ArrayList<MyDevice>();
		mBleAdapter = new BleDeviceAdapter(getApplicationContext(), myDeviceList);
		bleListView.setAdapter(mBleAdapter);
	}

	private void initEvent() {
		bleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {

				// Tapping the selected row clears the selection and the address, and tapping any
				// other row selects only that row and keeps its address and name; in both cases
				// these are read before exitSearchDevice empties myDeviceList.
				if (myDeviceList.get(position).isSelected()) {
					resetSelect();
					myDeviceList.get(position).setSelected(false);
					mBleAdapter.notifyDataSetChanged();
					strBleMac = "";
					textViewMac.setText(strBleMac);
				} else {
					resetSelect();
					myDeviceList.get(position).setSelected(true);
					mBleAdapter.notifyDataSetChanged();
					strBleMac = myDeviceList.get(position).getAddress();
					String strBleName = myDeviceList.get(position).getName();
					textViewMac.setText(strBleName);
				}

				exitSearchDevice();

				// While bConnect is set, onClick ignores every button until message 3 clears it,
				// from either the success broadcast or the 5 s task below.
				bConnect = true;
				// The address and the bStop flag are placed on NSTApplication before connectDevice
				// is called with the same address.
				NSTApplication.getInstance().strBleMac = strBleMac;
				NSTApplication.getInstance().bStop = false;
				NSTApplication.getInstance().connectDevice(strBleMac);
				NSTApplication.getInstance().checkBLEStaut();
	            mTask = new TimerTask() {
	                @Override
	                public void run() {	
	                	Message message = new Message();
	                	message.what = 3;
	                	handler.sendMessage(message);
	                }
	            };
	            // startTimer rebuilds the Timer if an earlier stopTimer cancelled it, because
	            // scheduling on a cancelled Timer throws IllegalStateException.
	            startTimer();
	            // After 5000 ms, message 3 unlocks the buttons even if no connection status has
	            // arrived.
	            mTimer.schedule(mTask, 5000);
				
			}
		});

	}
	
	public void resetSelect() {
		for (int i =0; i<myDeviceList.size();i++){
			myDeviceList.get(i).setSelected(false);
		}
	}
	
	@Override
	public void onClick(View view) {
		if(!bConnect){
			switch (view.getId()) {
			case R.id.buttonSetting: {
				Intent intentSeting = new Intent(this, SettingsActivity.class);
				startActivity(intentSeting);
				break;
			}
			case R.id.buttonSearch: {
				Log.e(TAG,"搜索设备");
				requestPermission();
				// If Bluetooth is off, this tap only asks to enable it, and the user must tap
				// search again once it is on.
				if(!isBluetoothEnabled()){ //判断蓝牙是否开启
				   	turnOnBluetooth();//若未开启，则打开蓝牙
			    }
				else{
					// While connected, a search tap first asks to disconnect; confirming
					// disconnects but does not start the scan.
					if(bIsConnect){
						alertDialog();
					}
					else{
					textViewMac.setText("");
				    buttonSearch.setVisibility(View.GONE);
				    buttonStandardControl.setVisibility(View.GONE);
				    relativeLayoutSearch.setVisibility(View.VISIBLE);
				    relativeLayoutSearchTop.setVisibility(View.VISIBLE);
				    // The search button stays hidden and disabled until exitSearchDevice shows it
				    // again.
				    buttonSearch.setEnabled(false);

				    mBluetoothAdapter.startLeScan(mLeScanCallback);
	                mTask = new TimerTask() {
	                    @Override
	                    public void run() {	
	                    	Message message = new Message();
	                    	message.what = 2;
	                    	handler.sendMessage(message);
	                    }
	                };
	                startTimer();
	                // After 10000 ms, message 2 stops the scan and hides the top bar, but the list
	                // and its panel stay up until exitSearchDevice.
	                mTimer.schedule(mTask, 10000);
				}
				}
				break; 
			}
			case R.id.buttonExit: {
				exitSearchDevice();
				break; 
			}
			case R.id.buttonStandardControl: {
				Intent intent = new Intent(this,StandardControlActivity.class);
				startActivity(intent);
				break;
			}

			default:
				break;
			}
		}
    }
	
    private void alertDialog() { 
        new AlertDialog.Builder(this) 
        .setTitle(R.string.updatever) 
        .setMessage(R.string.disconnecttip) 
        .setPositiveButton("YES", new DialogInterface.OnClickListener() { 
            public void onClick(DialogInterface dialog, int which) { 
            	NSTApplication.getInstance().disConnectBLE();
            	bIsConnect = false;
            } 
        }) 
        .setNegativeButton("NO", null) 
        .setCancelable(false) 
        .show(); 
    } 
	
    /**
     * Ends the search state: it hides the panel, restores the buttons, stops the scan, empties the
     * device list and cancels any pending timer task.
     */
    private void exitSearchDevice() {
    	//隐藏搜索状态框
	    relativeLayoutSearch.setVisibility(View.GONE);
	    buttonSearch.setVisibility(View.VISIBLE);
	    buttonStandardControl.setVisibility(View.VISIBLE);
	    buttonSearch.setEnabled(true);
	    //停止搜索
	    mBluetoothAdapter.stopLeScan(mLeScanCallback);
	    //清空列表
	    myDeviceList.clear();
	    mBleAdapter.notifyDataSetChanged();
	    stopTimer();
    }
	
	/**
	 * Created as an activity field on the main thread, so it runs there; the scan callback and the
	 * TimerTasks post to it instead of touching views directly.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
            if (msg.what == 1) {
       		 //数据采集
        		String[] bleMsg = msg.obj.toString().split("\\+");
    			int iSize = myDeviceList.size();
    			// iLength counts loop steps and is reset to 0 on a matching address, so after the
    			// loop it is positive only when no listed device has this address; e.g. with two
    			// devices and no match it ends at 2 and the device is added.
    			int iLength = 0;
    			if(iSize != 0){
    	    		for (int i =0; i<myDeviceList.size();i++,iLength++){
    	    			String strMac = myDeviceList.get(i).getAddress();
    	    			if(bleMsg[1].equals(strMac)) {
    	    				iLength = 0;
    	    				break;
    	    			}
    	    		}
    	    		if(iLength > 0){
    	    			MyDevice device = new MyDevice();
    					device.setAddress(bleMsg[1]);   //MAC
    					device.setName(bleMsg[0]);     //Name
    					myDeviceList.add(device);
    	    			mBleAdapter.notifyDataSetChanged();
    	    		}
    	    	} else{
    				// An empty list has nothing to compare against, so the first device is added
    				// directly.
    				MyDevice device = new MyDevice();
    				device.setAddress(bleMsg[1]);   //MAC
    				device.setName(bleMsg[0]);     //Name
    				myDeviceList.add(device);
    	    		mBleAdapter.notifyDataSetChanged();
    	    	}
      		}
              else if (msg.what == 2) {
      			mBluetoothAdapter.stopLeScan(mLeScanCallback);
      			relativeLayoutSearchTop.setVisibility(View.GONE);
              } 
              else if (msg.what == 3) {
            	  // Ends the pending-connection lock, whether the message came from the 5 s
            	  // timeout or from the success broadcast.
            	  bConnect = false;
              } 
          };
    };
		
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] data) {
        	if(device != null) {
				String bleName = device.getName();
				// Only devices with a name starting with "BleFly" or "WAVE" are reported, and
				// unnamed devices are dropped.
				if ((bleName != null) && (bleName.startsWith("BleFly") || bleName.startsWith("WAVE"))) {
					String strAddress = device.getAddress();
					// add the device to the result list
					Message message = new Message();
					message.what = 1;
					// The prefix is added to every name, so the list shows "WAVE-" before each
					// device name.
					message.obj = "WAVE-" + bleName + "+" + strAddress;
					handler.sendMessage(message);
				}
        	}
        }
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		setSearchGV();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//停止timer
		stopTimer();
		// A scan still running would keep calling back into this destroyed activity.
		if (mBluetoothAdapter != null) {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		//断开蓝牙
		NSTApplication.getInstance().disConnectBLE();
		NSTApplication.getInstance().localBroadcastManager.unregisterReceiver(localReceiver);
	}
	
    /**
     * Only creates the Timer when it is missing; the caller schedules its task right after.
     */
    private void startTimer(){
        if(mTimer == null){
            mTimer = new Timer();
        }
    }

    /**
     * Cancels and nulls both the Timer and its task, so calling it twice, or before anything was
     * scheduled, has no further effect.
     */
    private void stopTimer(){
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }

        if(mTask != null){
            mTask.cancel();
            mTask = null;
        }
    }
    private LocalReceiver localReceiver;
    private class LocalReceiver extends BroadcastReceiver {   
        @Override  
        public void onReceive(Context context, Intent intent) {   
            // Only the status broadcast is handled; the connectivity action that is also in the
            // filter passes through with no effect.
            if (intent.getAction().equals(CONNECT_STATUS_ACTION)) {
                int status = intent.getExtras().getInt("cennectval");
                // On success, message 3 unlocks the buttons at once and stopTimer drops the 5 s
                // fallback task; status 2 only clears bIsConnect.
                if(status==1){
                	Message message = new Message();
                	message.what = 3;
                	handler.sendMessage(message);
                	Log.e("bletag", " 连接成功+");
                	Toast.makeText(getApplicationContext(),"success",Toast.LENGTH_SHORT).show();
                	stopTimer();
                	bIsConnect = true;
                }else if(status==2){
                	Log.e("bletag", " 连接断开+");
                	bIsConnect = false;
                }
            }
        }
    }
    
}
