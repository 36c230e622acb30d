/*
 * Static state shared by the module, which sets context, wxModule and the callbacks before calling
 * in. startScan starts one LE scan through the compat scanner and then asks for a health profile
 * proxy. scanListener turns each result into JSON through BleJson for scanCallback, and restarts
 * the adapter after a registration failure. Other helpers remove a bond, unregister a receiver,
 * connect a device over the health profile and post state events to stateCallback on the UI
 * thread.
 */
package eeee;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHealth;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import app.bluetooth.proxy.HealthProxyListener;

import com.taobao.weex.common.WXModule;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class BleScanManager
{
	public static UniJSCallback scanCallback;
	public static UniJSCallback stateCallback;
	public static boolean scanning = false;
	public static String serviceUuid = null;
	public static WXModule wxModule;
	public static Context context;
	public static Hashtable<String, BluetoothDevice> devices = null;

	public static BluetoothHealth healthProfile;
	/**
	 * True from a health proxy request until the proxy connects or disconnects.
	 */
	public static boolean profileBusy = false;
	public static BroadcastReceiver receiver;
	public static String bondingDeviceId = null;
    public static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Returns true when the address is not bonded or its bond was removed, and false when every
	 * attempt failed. Blocks the calling thread for 3 seconds after enabling an adapter that was
	 * off, and for 100 ms between attempts.
	 */
	public static boolean removeBond(String address) {
		boolean bonded = false;

		BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		if (ba.getState() == BluetoothAdapter.STATE_OFF) {
			ba.enable();
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		for (BluetoothDevice device : ba.getBondedDevices()) {
			if (device.getAddress().equals(address)) {
				bonded = true;
				boolean removed = false;
				int retriesLeft = 3;
				// Up to four attempts: retriesLeft goes 3, 2, 1, 0 after failures, and the fourth
				// failure makes it -1, which breaks out and fails the check below.
				while(!removed && retriesLeft >= 0) {
					try {
						// removeBond is called by reflection; only a Boolean true counts as
						// success, and a thrown exception counts as a failed attempt.
						Method m = device.getClass()
								.getMethod("removeBond");
						Object o = m.invoke(device);
						removed = Boolean.TRUE.equals(o);
					} catch (Exception e) {
						Log.e("Launcher", e.toString());
					}
					if (!removed) {
						retriesLeft--;
						if (retriesLeft < 0) {
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if(retriesLeft >= 0) {
					return true;
				}
			}
		}
		// Reached when no bonded device matched, giving true, or when a match used up its
		// attempts, giving false.
		return !bonded;
	}

	public static void unregisterReceiver()
	{
		// Clears the field even when unregistering throws, such as for a receiver no longer
		// registered, so a failed call is not repeated.
		try
		{
           if(receiver != null)
           {
               context.unregisterReceiver(receiver);
               receiver = null;
           }
		} catch (Throwable e)
		{
            receiver = null;
			Log.e("Launcher", e.getMessage());
		}
	}

	public static boolean connectFlag = false;

	public static boolean setConnecting(boolean flag)
	{
		// Returns its argument so the call can sit inside a condition.
		connectFlag = flag;
		return flag;
	}

	public static void connectDevice(BluetoothDevice dev)
	{
		Log.d("Launcher", "connectBT:" + dev.getAddress());
		// Obtains a fresh health proxy on each call and, once it connects, asks it to connect dev;
		// failures are only printed.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

		adapter.getProfileProxy(context, new BluetoothProfile.ServiceListener()
		{
			@Override
			public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile)
			{
				Log.d("Launcher", "connectBT onServiceConnected:" + profile + ",state:" + bluetoothProfile.getConnectionState(dev));
				BluetoothHealth health = (BluetoothHealth)bluetoothProfile;
				try
				{
					// connect() is hidden, so it is called through reflection
					health.getClass().getMethod("connect", BluetoothDevice.class).invoke(health, dev);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

			@Override
			public void onServiceDisconnected(int profile)
			{
				Log.d("Launcher", "connectBT onServiceDisconnected:" + profile);
			}
		},
		BluetoothProfile.HEALTH);
	}

	@SuppressLint("MissingPermission")
	public static void requestHealthProfile()
	{
		// On Android 12 and later the call needs BLUETOOTH_CONNECT; without it nothing changes,
		// not even profileBusy.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }
		}
		profileBusy = true;
		// Closes any earlier proxy first, so at most one is held in healthProfile.
		if(healthProfile != null)
		{
            BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEALTH, healthProfile);
            healthProfile = null;
		}
		BluetoothAdapter.getDefaultAdapter().getProfileProxy(context, new HealthProxyListener()
		{
			@Override
			public void onServiceConnected(int profile, BluetoothProfile bluetoothProfile)
			{
				Log.d("Launcher", "onServicePro:" + profile + "," + bluetoothProfile.toString());
				super.onServiceConnected(profile, bluetoothProfile);
				profileBusy = false;
				if(profile == BluetoothProfile.HEALTH)
				{
					healthProfile = (BluetoothHealth)bluetoothProfile;
				}
			}

			@Override
			public void onServiceDisconnected(int profile)
			{
				Log.d("Launcher", "onServicePro:" + profile);
				super.onServiceDisconnected(profile);
				if(profile == BluetoothProfile.HEALTH)
				{
					healthProfile = null;
				}
				profileBusy = false;
			}
		}, BluetoothProfile.HEALTH);
	}

	public static void invokeStateCallback(int errCode, int state, String info, String device)
	{
		// Does nothing without stateCallback. The JSON is built on the caller's thread and
		// delivered on the UI thread with keep-alive, so later events reuse the callback; wxModule
		// must be set.
		if(stateCallback == null)
		{
			return;
		}

		final JSONObject json = new JSONObject();
		try
		{
			json.put("code", errCode);
			json.put("state", state);
			json.put("info", info);
			json.put("deviceId", device);
			wxModule.mUniSDKInstance.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d("Launcher", "invokeCallBack:" + json.toString());
					stateCallback.invokeAndKeepAlive(json.toString());
				}
			});
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			Log.w("Launcher", e.getMessage());
		}
	}

	public static void startScan(String uuidStr, final UniJSCallback callback)
	{
       UUID targetUuid = null;
       // A null or one-character string means no filter, and a malformed UUID throws from
       // fromString before any state changes.
       if(uuidStr != null && uuidStr.length() > 1)
       {
           targetUuid = UUID.fromString(uuidStr);
       }
		BleScanManager.serviceUuid = uuidStr;
		BleScanManager.scanCallback = callback;
		// A second call while scanning only swaps the UUID string and callback; the running scan
		// keeps its original filter.
		if(scanning)
		{
			return;
		}
		scanning = true;

       // Low latency with no report delay sends each result to onScanResult as it arrives, and
       // with hardware filtering off the compat scanner applies the UUID filter.
       final ScanSettings settings = new ScanSettings.Builder()
               .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
               .setReportDelay(0)
               .setUseHardwareFilteringIfSupported(false).build();
       java.util.List<ScanFilter> filters = new java.util.ArrayList<ScanFilter>();
       if(targetUuid != null)
       {
           filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(targetUuid))
                   .build());
       }

		BluetoothLeScannerCompat.getScanner().startScan(filters, settings, scanListener);
		Log.i("BleScanManager", "startScan :" + targetUuid);
		requestHealthProfile();
	}

	public static ScanCallback scanListener = new ScanCallback()
	{
		@Override
		public void onScanFailed(int errorCode)
		{
			// Registration failure restarts the adapter; any other code goes to scanCallback as a
			// JSON object holding only a code field.
			if(errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
			{
				ActivityManager am=(ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				//获得当前手机进程
				List<ActivityManager.RunningAppProcessInfo> processes=am.getRunningAppProcesses();
				boolean isAlive = false;
				if(processes != null)
				{
					// Only the entry for this app's package is checked; a missing entry or
					// background importance leaves isAlive false.
					for(ActivityManager.RunningAppProcessInfo info:processes)
					{
						if(info.processName.equals(context.getPackageName()))
						{
							if(info.importance!=ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
							{
								isAlive=true;
							}
							break;
						}
					}
				}

				// restart the adapter unless the app process is cached
				if(isAlive)
				{
					BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
					ba.disable();
					// Enabling is posted 3 seconds later on the main looper, and connectFlag is
					// set to true just before it.
					mainHandler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Log.d("Launcher", "bluetooth adapter try to enable");
							setConnecting(true);
							BluetoothAdapter.getDefaultAdapter().enable();
						}
					}, 3000);
				}
			}
			else
			{
				if(scanCallback != null)
				{
					JSONObject json = new JSONObject();
					try
					{
						json.put("code", errorCode);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						json = null;
					}
					scanCallback.invokeAndKeepAlive(json.toString());
				}
			}
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result)
		{
			try
			{
				if(scanCallback != null)
				{
					// Results without manufacturer data come back null and are skipped.
					JSONObject json = BleJson.makeScanResult(result);
					if(json != null)
					{
						scanCallback.invokeAndKeepAlive(json.toString());
					}
				}
			}
			catch (Exception e)
			{
				Log.e("Launcher", "Error: " + e.getMessage());
			}
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results)
		{
			// With report delay 0, results arrive one by one, so batches are only logged.
			Log.v("Launcher", "onBatchScanResults:" + results.size());
		}
	};
}
