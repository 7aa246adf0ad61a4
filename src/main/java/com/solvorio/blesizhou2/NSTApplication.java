/*
 * Keeps one Bluetooth LE GATT link to the device whose MAC address is in strBleMac and lets other
 * code write command bytes to it. A background loop started by checkBLEStaut calls connectDevice
 * while bStop is false. The GATT callbacks update the volatile flags that loop reads. Connect and
 * disconnect events are sent as local broadcasts, and once services are found the characteristic
 * matching BLE_UUID is kept for sendCommand. Callers must set strBleMac and clear bStop before
 * checkBLEStaut, and sendCommand only sends once discovery has stored the characteristic.
 */
package com.solvorio.blesizhou2;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.util.List;

public class NSTApplication extends Application{
	/**
	 * Screen density, set once in onCreate from the display metrics.
	 */
	public static float density;
	/**
	 * Compared with the string form of each characteristic UUID in discoverCharacter, which the
	 * platform gives in lower case, so this value must stay lower case to match.
	 */
	public static String BLE_UUID = "0000ff02-0000-1000-8000-00805f9b34fb";//写
	public static String BLE_UUID2 = "0000ffe9-0000-1000-8000-00805f9b34fb";
	/**
	 * Set in onCreate, so getInstance returns null before the application object is created.
	 */
	private static NSTApplication instance;
	public SharedPreferences mySP;
	public BluetoothAdapter mBluetoothAdapter;
	public BluetoothManager mBluetoothManager;
	/**
	 * Volatile because the reconnect thread, the GATT callback thread and UI callers all read and
	 * replace it.
	 */
	public volatile BluetoothGatt mGatt = null;
    public BluetoothGattCharacteristic mWritableCharacter;//写特征值
    private volatile boolean bConneting = false;//是否正在连接
	/**
	 * After discoverCharacter finds the write characteristic it is raised by one, so a ready link
	 * holds 2; the loop only reconnects when it is 0.
	 */
	public volatile int iConnet = 0;//0:未连接 1:连接中
	/**
	 * Starts true, so checkBLEStaut's loop exits at once until some caller sets it to false;
	 * disConnectBLE sets it back to true to end the loop.
	 */
	public volatile boolean bStop = true;//蓝牙线程是否该停止
	public volatile boolean bSend = false;//是否正在发送数据
	public LocalBroadcastManager localBroadcastManager;
	/**
	 * Local broadcast action for connection changes; the "cennectval" extra is 1 on connect and 2
	 * on disconnect.
	 */
	private String CONNECT_STATUS_ACTION = "com.solvorio.blesizhou2";
	private Thread threadDevice;
	/**
	 * While empty, connectDevice does nothing, so the loop only keeps polling.
	 */
	public String strBleMac = "";
	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		density = getApplicationContext().getResources().getDisplayMetrics().density;
		mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		localBroadcastManager= LocalBroadcastManager.getInstance(getApplicationContext());//获取实例
		registerBoradcastReceiver();
	}

	public static NSTApplication getInstance() {
		return instance;
	}

	public void checkBLEStaut() {
		// A new loop is made only when none is running, so a call after a disconnect starts it again.
		if (threadDevice == null || !threadDevice.isAlive()) {
			threadDevice = new Thread() {
				public void run() {
					// bStop is checked once per pass, so a stop takes effect after the current
					// sleep: up to 3 seconds after a connect attempt (1 s plus 2 s), otherwise 2
					// seconds.
					while (!bStop) {
						try {
							if (iConnet == 0 && !bConneting) {
								connectDevice(strBleMac);
								sleep(1000);
							}
							sleep(2000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
			};
			threadDevice.start();
		}
	}

	@SuppressLint("NewApi")
	public synchronized void connectDevice(String deviceMac){
		Log.e("ctl", "连接connectDevice");
        if(!deviceMac.equals("")){
        	bConneting = true;
        	BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(deviceMac);
            if (device == null) {
                iConnet =0;
                bConneting = false;
            }else{
            	iConnet =1;
            	// The previous client is closed first, so reconnects do not use up the GATT client slots.
            	if (mGatt != null) {
            		mGatt.close();
            	}
            	// With autoConnect false this is a direct connection attempt; its result arrives
            	// later in mGattCallback.
            	mGatt= device.connectGatt(this, false, mGattCallback);
            }
    }
    }

	public final BluetoothGattCallback mGattCallback =new BluetoothGattCallback() {
		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			Log.e("zhang", "连接上rssi=" + rssi);
		}

		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
		}

		// Runs on a Bluetooth binder thread, and only newState decides the branch. A connect
		// starts service discovery, which leads on to onServicesDiscovered.
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.e("ctl", "连接上GATT");
				iConnet = 1;
				mGatt.discoverServices();
				Intent intent = new Intent();
				intent.setAction(CONNECT_STATUS_ACTION);
				intent.putExtra("cennectval", 1);
				localBroadcastManager.sendBroadcast(intent);
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.e("ctl", "GATT断开");
				// Clearing both flags lets the reconnect loop try again on its next pass, as long
				// as bStop is still false.
				bConneting = false;
				bSend = false;
				iConnet = 0;
				Intent intent = new Intent();
				intent.setAction(CONNECT_STATUS_ACTION);
				intent.putExtra("cennectval", 2);
				localBroadcastManager.sendBroadcast(intent);
			} else if (newState == BluetoothProfile.STATE_CONNECTING) {
				Log.e("ctl", "GATTl连接中");
				iConnet = 1;
			} else {
				Log.e("ctl", "GATTl其他状态");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// The services are read through the shared mGatt field and handed to discoverCharacter
			// to find the write characteristic.
			List<BluetoothGattService> services = mGatt.getServices();
			discoverCharacter(services);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			// 写成功
			if (status == BluetoothGatt.GATT_SUCCESS) {
				Log.e("ctl", "写入成功" + characteristic.getValue());
			}
		}
	};

	/**
	 * Scans every characteristic of every service. If more than one matches BLE_UUID, the last one
	 * is kept, and each match adds one to iConnet.
	 */
	private void discoverCharacter(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;
		for (BluetoothGattService gattService : gattServices) {
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			String uuid_service = gattService.getUuid().toString();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				String uuid = gattCharacteristic.getUuid().toString();
				Log.e("zhang", "读/写特征值 uuid = " + uuid);
				if (BLE_UUID.equals(uuid)) {//找到写的特征值
					Log.e("ctl", "写特征值 uuid = " + uuid);
					mWritableCharacter = gattCharacteristic;
					Log.e("ctl", "保存写入特征。。。。。。");
					iConnet++;
				}
			}
		}
	}

	/**
	 * @Function: sendCommand
	 * @Description: 发送命令
	 *               byte[] command：要发送的命令字节，请调用方生成正确的命令后再调用才是此方法
	 * @return 无返回值
	 */
	public synchronized void sendCommand(byte[] command) {
		String send = "发送数据 ";
		// Each byte is masked to 0 to 255 before hex formatting, and there is no zero padding, so
		// {0x0A, (byte)0xFF} logs as " a ff".
		for (int i = 0; i < command.length; i++) {
			send += " " + Integer.toHexString(command[i] & 0xFF);
		}
		Log.e("zhang", send);
		try {
			// Before discovery has stored the characteristic, the command is only logged as failed
			// and nothing is sent.
			if (mWritableCharacter != null) {
				mWritableCharacter.setValue(command);
				// The write is queued without waiting; whether it succeeded is reported later in
				// onCharacteristicWrite.
				mGatt.writeCharacteristic(mWritableCharacter);
				Log.e("zhang", "发送成功");
			} else {
				Log.e("zhang", "发送失败");
			}
		} catch (Exception e) {
			Log.e("zhang", "发送异常" + e.toString());
		}
	}

	/**
	 * Stops the reconnect loop and releases the GATT client. mGatt is set to null so that a later
	 * connectDevice has no old client to close.
	 */
	public synchronized void disConnectBLE() {
		Log.d("zhang", "断开BLE设备");
		bConneting = false;
		bStop = true;
		iConnet = 0;
		if (mGatt != null) {
			mGatt.disconnect();
			mGatt.close();
			mGatt = null;
		}
	}

	/**
	 * All three filters feed the same receiver, which stays registered for the whole life of the
	 * application.
	 */
	private void registerBoradcastReceiver() {
		IntentFilter stateChangeFilter = new IntentFilter(
				BluetoothAdapter.ACTION_STATE_CHANGED);
		IntentFilter mBluetoothFilter = new IntentFilter(
				BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter mBluetoothFilter2 = new IntentFilter(
				BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(stateChangeReceiver, stateChangeFilter);
		registerReceiver(stateChangeReceiver, mBluetoothFilter);
		registerReceiver(stateChangeReceiver, mBluetoothFilter2);
	}

	/**
	 * Reacts to ACL link events of any Bluetooth device, not only the one in strBleMac, and shows
	 * a toast for each.
	 */
	private BroadcastReceiver stateChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				BluetoothDevice bd = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String str = bd.getName();
				Log.e("zhang", " 连接上了+" + str);
				Toast.makeText(getApplicationContext(), " Connected！", Toast.LENGTH_SHORT).show();
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				BluetoothDevice bd = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String str = bd.getName();
				Log.e("zhang", " 连接被断开+" + str);
				Toast.makeText(getApplicationContext(), " Disconnected", Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};
}
