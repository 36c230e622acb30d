/*
 * Exposes uni-app JS methods for serial Bluetooth links, device bonding and scanning, and a video
 * picker. initialize must run first, because it creates sppManager, which holds per-device
 * sessions, queued writes and JS callbacks, and points BleScanManager's static module and context
 * at this instance. connectSpp, sendSppData and disconnectSpp then work on sessions keyed by
 * device id, each with its own handler thread and SppConnection guarded by the connection's lock.
 * scan checks the location service and runtime permissions, requesting missing ones with code 101;
 * onRequestPermissionsResult then either starts the scan or reports the refusal. chooseVideo shows
 * a bottom dialog whose rows start activities with codes 1 and 2, and onActivityResult passes
 * their data to handleVideoResult, which answers videoCallback.
 */
package com.melvelin.uniplugin_btnotify;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import spp.SppConnection;

import filter.BleIntents;

import app.util.codec.HexCodec;

import app.ble.bridge.BleConnection;

import eeee.BleCallbackHolder;
import eeee.BleJson;
import eeee.BleScanManager;
import eeee.DefaultRequestTag;
import eeee.InvokeRunnable;
import eeee.RequestTarget;
import eeee.ResultTarget;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothNotifyModule extends UniDestroyableModule {

    /**
     * Static so that a picker result arriving through onActivityResult reaches the callback saved
     * by the most recent chooseVideo call.
     */
    public static UniJSCallback videoCallback;
    /**
     * Requested by scan below API 31 (S); from API 31, bluetoothPermissions are checked instead.
     */
    public String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public String[] bluetoothPermissions = new String[]{
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * scan saves the callback and the uuid so that startScan can run later from
     * onRequestPermissionsResult; checkLocServiceEnable and the permission refusal also answer
     * through scanCallback.
     */
    public UniJSCallback scanCallback;
    public String pendingServiceUuid;
    public Dialog pickerDialog;

    /**
     * Created by initialize; the SPP methods dereference it directly, so initialize must run
     * before any of them.
     */
    public BleCallbackHolder sppManager;

    /*************************************************************************************
     * video picker get
     *************************************************************************************/
    public final void handleVideoResult(Intent intent) {
        Uri fileUri = intent.getData();

        // Columns are looked up by the names in projection; for a missing column getColumnIndex
        // gives -1 and getString throws, which lands in the catch below.
        String[] projection = {MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.SIZE, MediaStore.Images.Media.DURATION};
        Cursor cur = mUniSDKInstance.getContext().getContentResolver().query(fileUri,
                projection,
                null,
                null,
                null);
        if (cur == null) {
            return;
        }
        String filePath;
        String fileSize;
        String fileDuration;
        try {
            cur.moveToFirst();
            filePath = cur.getString(cur.getColumnIndex(projection[0]));
            fileSize = cur.getString(cur.getColumnIndex(projection[1]));
            fileDuration = cur.getString(cur.getColumnIndex(projection[2]));
        } catch (RuntimeException e) {
            // A file without a row or one of the columns gets no answer, as a cancelled pick gets none.
            Log.w("BluetoothNotifyModule", e.toString());
            return;
        } finally {
            // Runs on both the success path and the early return, so the cursor is closed either
            // way.
            cur.close();
        }

        if (videoCallback != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("errMsg", "chooseVideo:ok");
                obj.put("tempFilePath", "file://" + filePath);
                obj.put("size", fileSize);
                obj.put("duration", fileDuration);
                // The result object is handed to the UI thread inside an InvokeRunnable built with
                // this module.
                mUniSDKInstance.runOnUiThread(new InvokeRunnable(this, obj));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w("BluetoothNotifyModule", e.getMessage());
            }
        }

    }

    /**
     * 这是一个UNIMP功能
     */
    @UniJSMethod(uiThread = true)
    public void checkDeviceIsConnected(String deviceId, UniJSCallback callback) {
        // Answers "1" when BleScanManager.devices holds an entry for the id and "0" otherwise;
        // with a non-Activity context the callback is never invoked.
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            String result = "0";
            if (BleScanManager.devices.get(deviceId) != null) {
                result = "1";
            }
            callback.invoke(result);
        }
    }


    /**
     * 这是一个UNIMP功能
     */
    @UniJSMethod(uiThread = true)
    public void connectSpp(String deviceId, UniJSCallback callback) {
        BleCallbackHolder manager = this.sppManager;
        // With a null callback nothing happens; otherwise the callback becomes the manager's
        // one-shot callback first, replacing any earlier one.
        if (callback != null) {
            manager.oneShotCallback = callback;
            BleConnection session = manager.connections.get(deviceId);
            if (session != null) {
                SppConnection existing = session.connection;
                boolean connected = false;
                if (existing != null) {
                    int state;
                    // The state is read under the connection's lock, the same lock held below
                    // while threads are swapped.
                    synchronized (existing) {
                        state = existing.state;
                    }
                    // 已连接
                    connected = state == BluetoothProfile.STATE_CONNECTED;
                }
                // An existing session already at STATE_CONNECTED is answered at once with result 1
                // and is not reconnected; any other state falls through to a reconnect.
                if (connected) {
                    manager.dispatchResult(BleJson.makeDeviceResult(1, deviceId).toString());
                    return;
                }
            } else {
                // A new session gets result and request targets bound to the manager and the id
                // before it is stored under that id.
                session = new BleConnection(deviceId);
                session.callback = new ResultTarget(manager, deviceId);
                session.requestTag = new RequestTarget(manager, deviceId);
                manager.connections.put(deviceId, session);
            }
            // A session keeps one handler thread and one link; connecting again cancels the
            // link's earlier threads below.
            if (session.connection == null) {
                HandlerThread thread = new HandlerThread("SPP_THREAD");
                thread.start();
                session.handler = new Handler(thread.getLooper(), session.handlerCallback);
                session.connection = new SppConnection(session.handler);
            }
            SppConnection connection = session.connection;
            BluetoothDevice device = session.device;
            // Cancelling the old threads and starting the new ConnectThread under the connection
            // lock keeps sendSppData, which reads state and the connected thread under the same
            // lock, from seeing a half-swapped link.
            synchronized (connection) {
                Log.d("aaaa", "connect to: " + device);
                // 正在连接，先取消之前的连接线程
                if (connection.state == BluetoothProfile.STATE_CONNECTING) {
                    SppConnection.ConnectThread connectThread = connection.connectThread;
                    if (connectThread != null) {
                        connectThread.cancel();
                        connection.connectThread = null;
                    }
                }
                // Any connected thread is cancelled whatever the state, so every call ends with a
                // freshly started ConnectThread.
                SppConnection.ConnectedThread connectedThread = connection.connectedThread;
                if (connectedThread != null) {
                    connectedThread.cancel();
                    connection.connectedThread = null;
                }
                (connection.connectThread = connection.new ConnectThread(device)).start();
                connection.updateState();
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void createBond(String deviceId) {
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            // The id is stored before the device lookup, so it is kept even when getRemoteDevice
            // gives null and the state callback reports -1.
            BleScanManager.bondingDeviceId = deviceId;
            Log.d("Launcher", "createBond ");
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceId);
            if (device == null) {
                BleScanManager.invokeStateCallback(-1, -1, "getRemoteDevice is null", deviceId);
                return;
            }
            // An unbonded device starts bonding; a bonded device not yet listed in
            // BleScanManager.devices is connected instead; a device that is bonding, or bonded and
            // already listed, is left alone.
            if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                device.createBond();
            } else if (device.getBondState() == BluetoothDevice.BOND_BONDED && BleScanManager.devices.get(deviceId) == null) {

                BleScanManager.connectDevice(device);
            }
        }
    }


    /**
     * 这是一个UNIMP功能
     */
    @Override
    public void destroy() {
        // Each session is released before the table is cleared, and the scan receiver is
        // unregistered whether or not initialize ever ran.
        BleCallbackHolder manager = this.sppManager;
        // Before initialize there is no manager and no session to release.
        if (manager != null) {
            Enumeration<BleConnection> sessions = manager.connections.elements();
            while (sessions.hasMoreElements()) {
                sessions.nextElement().release();
            }
            manager.connections.clear();
        }
        // 释放连接蓝牙广播
        BleScanManager.unregisterReceiver();
    }


    /**
     * 这是一个UNIMP功能
     */
    @UniJSMethod(uiThread = true)
    public void disconnectSpp(String deviceId) {
        BleCallbackHolder manager = this.sppManager;
        BleConnection session = manager.connections.get(deviceId);
        if (session != null) {
            // The session leaves the table first; queued writes for the id are then dropped under
            // the manager lock, the same lock sendSppData takes when it removes a failed write. An
            // unknown id does nothing.
            manager.connections.remove(deviceId);
            synchronized (manager) {
                manager.pendingWrites.removeIf(request -> request.deviceId.equals(deviceId));
            }
            session.release();
        }
    }

    /**
     * 这是一个UNIMP功能
     */
    @UniJSMethod(uiThread = true)
    public void initialize() {
        // Each call replaces sppManager with a new, empty manager whose module is this instance.
        BleScanManager.wxModule = this;
        BleScanManager.context = mUniSDKInstance.getContext();
        (sppManager = new BleCallbackHolder()).module = this;
        // 释放连接蓝牙广播
        BleScanManager.unregisterReceiver();
    }


    /**
     * 这是一个UNIMP功能
     */
    @UniJSMethod(uiThread = true)
    public void registerSppListener(UniJSCallback receiveCallback, UniJSCallback stateChangeCallback) {
        // Both callbacks replace earlier ones on the current manager; initialize must have run,
        // since this writes into sppManager.
        BleCallbackHolder manager = this.sppManager;
        manager.receiveCallback = receiveCallback;
        manager.persistentCallback = stateChangeCallback;
    }

    /**
     * 这是一个UNIMP功能
     */
    @UniJSMethod(uiThread = true)
    public void rigisterBTReceiver(UniJSCallback stateCallback) {
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            BleScanManager.stateCallback = stateCallback;
            // The device table and receiver are created and registered only while
            // BleScanManager.receiver is null; later calls just replace the state callback and may
            // request the profile again.
            if (null == BleScanManager.receiver) {
                BleScanManager.devices = new Hashtable<String, BluetoothDevice>();
                BleScanManager.receiver = new DefaultRequestTag();
                // 注册搜索蓝牙广播
                try {
                    // The receiver is assigned before registering, so after a failed registration
                    // it stays set and later calls do not retry.
                    BleScanManager.context.registerReceiver(BleScanManager.receiver, BleIntents.createFilter());
                } catch (Throwable e) {
                    Log.e("Launcher", e.getMessage());
                }
            }
            if (!BleScanManager.profileBusy) {
                BleScanManager.requestHealthProfile();
            }
        }
    }


    @UniJSMethod(uiThread = true)
    public void scan(String serviceUuid, UniJSCallback callback) {
        // The uuid and callback are saved first, so startScan uses them whether it runs here or
        // after the permission result; a non-Activity context does nothing more.
        pendingServiceUuid = serviceUuid;
        scanCallback = callback;
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            //BLUETOOTH_SCAN permission required for SDK >= 31.
            boolean locEnable = checkLocServiceEnable(mUniSDKInstance.getContext());
            // Below API 31, if the location service is off, checkLocServiceEnable has already sent
            // code -2 and no scan starts.
            if (locEnable) {
                boolean isPermissionGranted = true;
                // sdk >= 23 才检查运行时权限
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String[] permissions;
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        permissions = bluetoothPermissions;
                    } else {
                        permissions = locationPermissions;
                    }
                    // 查看未授予的申请
                    List<String> permissionList = new ArrayList<>(Arrays.asList(permissions));
                    // Walking from the end lets granted entries be removed by index without
                    // skipping any; e.g. with both granted, index 1 is removed and then index 0,
                    // leaving none.
                    for (int i = permissionList.size() - 1; i >= 0; i--) {
                        if (ContextCompat.checkSelfPermission(context, permissionList.get(i)) == PackageManager.PERMISSION_GRANTED) {
                            permissionList.remove(i);
                        }
                    }

                    String[] missingPermissions = new String[permissionList.size()];
                    missingPermissions = permissionList.toArray(missingPermissions);
                    if (!permissionList.isEmpty()) {  //说明有未授予的权限，去申请
                        isPermissionGranted = false;
                        // Request code 101 is matched in onRequestPermissionsResult, which starts
                        // the scan if everything is granted or reports the refused permissions.
                        ActivityCompat.requestPermissions((Activity) context, missingPermissions, 101);
                        Log.d("BluetoothNotifyModule", "请求权限：" + com.alibaba.fastjson.JSONObject.toJSONString(permissionList));
                    }

                }
                if (isPermissionGranted) {
                    startScan();
                }
            }
        }
    }


    /**
     * 这是一个UNIMP功能
     */
    @UniJSMethod(uiThread = true)
    public void sendSppData(String deviceId, String packageStr, UniJSCallback callback) {
        BleCallbackHolder manager = this.sppManager;
        BleConnection session = manager.connections.get(deviceId);
        if (session != null) {
            // 有回调时先缓存发送请求
            BleCallbackHolder.PendingWrite write = manager.new PendingWrite(deviceId, packageStr, callback);
            // Only writes with a callback are queued on the manager; without one nothing is
            // queued, but the bytes are still sent.
            if (callback != null) {
                manager.pendingWrites.add(write);
            }
            // This 15 ms sleep runs on the UI thread, since the method is marked uiThread = true,
            // before every send.
            try {
                Thread.sleep(15L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            byte[] data = HexCodec.fromHexString(packageStr);
            SppConnection connection = session.connection;
            if (connection != null) {
                // The state is read under the lock, then checked again under the lock of the
                // session's current connection before its connected thread is taken, so a link
                // that dropped in between ends the call silently.
                int state;
                synchronized (connection) {
                    state = connection.state;
                }
                if (state == BluetoothProfile.STATE_CONNECTED) {
                    SppConnection current = session.connection;
                    SppConnection.ConnectedThread connectedThread;
                    synchronized (current) {
                        if (current.state != BluetoothProfile.STATE_CONNECTED) {
                            return;
                        }
                        connectedThread = current.connectedThread;
                    }
                    try {
                        // The write and flush run outside the lock, and the bytes are posted to
                        // the connection's handler only after both succeed.
                        connectedThread.outputStream.write(data);
                        connectedThread.outputStream.flush();
                        current.handler.obtainMessage(3, -1, -1, data).sendToTarget();
                    } catch (IOException e) {
                        Log.e("aaaa", "Exception during write", e);
                        // The queued write is answered with a failure, as the device will not acknowledge it.
                        synchronized (manager) {
                            manager.pendingWrites.remove(write);
                        }
                        manager.invokeCallback(callback, BleJson.makeDataResult(-1, deviceId, packageStr).toString(), false);
                    }
                }
            }
        }
    }


    /**
     * 这是一个UNIMP功能
     */
    @UniJSMethod(uiThread = true)
    public void stop() {
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            // The scanner is stopped with BleScanManager.scanListener only while the scanning flag
            // is set, and the flag is then cleared, so a repeated call does nothing.
            if (BleScanManager.scanning) {
                BluetoothLeScannerCompat.getScanner().stopScan(BleScanManager.scanListener);
                Log.i("BleScanManager", "stopScan ");
                BleScanManager.scanning = false;
            }
        }
    }

    public final void startScan() {
        // Uses the uuid and callback that scan saved, so it starts the same scan whether it is
        // called directly or after the permission result.
        Log.d("BluetoothNotifyModule", "scan:" + pendingServiceUuid);
        BleScanManager.startScan(pendingServiceUuid, scanCallback);
    }

    public void cancelDialog(View view) {
        // Click handler for the cancel row; the dialog closes without a pick, so videoCallback
        // gets no answer.
        pickerDialog.dismiss();
    }

    @UniJSMethod(uiThread = true)
    public boolean checkLocServiceEnable(Context context) {
        // From API 31 the location service is not checked; below it, either the GPS or the network
        // provider being enabled is enough.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return true;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (gps || network) {
            return true;
        }
        // With both providers off, scanCallback gets {"code":-2} and false is returned, so scan
        // starts nothing.
        JSONObject result = new JSONObject();
        try {
            result.put("code", -2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        scanCallback.invoke(result.toString());
        return false;
    }

    public void choosePhoto(View view) {
        // Opens the gallery for videos with request code 2, which onActivityResult passes to
        // handleVideoResult; the dialog is dismissed after the activity is started.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*");

        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 2);
        pickerDialog.dismiss();
    }

    @UniJSMethod(uiThread = true)
    public void chooseVideo(UniJSCallback callback) {
        // The callback is saved before the Activity check, so it is kept even when no dialog can
        // be shown.
        videoCallback = callback;

        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            pickerDialog = new Dialog(context, R.style.ActionSheetDialogStyle);
            //填充对话框的布局
            View dialogView = LayoutInflater.from(context).inflate(R.layout.view_abroad_choosephoto_dialog, null);
            //初始化控件
            TextView tv_choosephoto = dialogView.findViewById(R.id.abroad_choosephoto);
            TextView tv_takephoto = dialogView.findViewById(R.id.abroad_takephoto);
            TextView choose_cancel = dialogView.findViewById(R.id.abroad_choose_cancel);
            //设置点击事件
            tv_choosephoto.setOnClickListener(this::choosePhoto);
            // Each of the three rows dismisses pickerDialog; the take and choose rows also start
            // an activity whose result returns through onActivityResult.
            tv_takephoto.setOnClickListener(this::takePhoto);
            choose_cancel.setOnClickListener(this::cancelDialog);


            //将布局设置给Dialog
            pickerDialog.setContentView(dialogView);
            //设置底部正对屏幕
            Window dialogWindow = pickerDialog.getWindow();
            // Removing the decor padding and setting full width, content height and bottom gravity
            // makes the dialog show as a sheet along the bottom edge.
            if (dialogWindow != null && pickerDialog != null) {
                // 去掉dialog默认的padding
                dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
                // 设置宽度为屏宽
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                if (lp != null) {
                    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.gravity = Gravity.BOTTOM;
                    dialogWindow.setAttributes(lp);
                }
            }

            //显示
            pickerDialog.show();

        }

    }

    @UniJSMethod(uiThread = true)
    public void dismiss() {
        // Delegates to destroy, so sessions are released and the scan receiver is unregistered
        // just as on module teardown.
        destroy();
    }

    @UniJSMethod(uiThread = false)
    public boolean isHarmonyOS() {
        try {
            // Loads a vendor build class by reflection and calls its static getOsBrand; any
            // failure, including the class being absent, prints the trace and gives false.
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);
            return "harmony".equals(osBrand);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @UniJSMethod(uiThread = true)
    public void loadConnectedDevices() {
        Context context = mUniSDKInstance.getContext();
        if (context instanceof Activity) {
            // Requests the health profile on every call, without the profileBusy check that
            // rigisterBTReceiver makes.
            BleScanManager.requestHealthProfile();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 (takePhoto) returns on cancel or missing data and otherwise falls through into
        // code 2 (choosePhoto), so both end in handleVideoResult; code 2 itself checks only for
        // null data.
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_CANCELED) return;
                if (data == null) return;
            case 2:
                if (data == null) return;
                handleVideoResult(data);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Indices of refused permissions are collected; an empty grantResults counts as
            // refusing every requested permission.
            List<Integer> permissionCheckIndex = new ArrayList<>();
            if (grantResults.length > 0) {
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        permissionCheckIndex.add(i);
                    }
                }
                // With nothing refused, startScan is posted to the UI thread and scanCallback gets
                // nothing from here.
                if (permissionCheckIndex.isEmpty()) {
                    Log.i("BluetoothNotifyModule", "同意申请");
                    //同意申请
                    mUniSDKInstance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startScan();
                        }
                    });
                    return;
                }
            } else {
                //拒绝申请
                for (int i = 0; i < permissions.length; i++) {
                    permissionCheckIndex.add(i);
                }
            }
            Log.i("BluetoothNotifyModule", "拒绝申请");
            // The refusal answer is {"code":-1,"permissions":[...]} listing only the refused
            // names; e.g. if just BLUETOOTH_CONNECT was denied, the array holds that one name.
            JSONObject result = new JSONObject();
            try {
                result.put("code", -1);
                JSONArray deniedArr = new JSONArray();
                for (Integer idx : permissionCheckIndex) {
                    deniedArr.put(permissions[idx]);
                }
                result.put("permissions", deniedArr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.d("BluetoothNotifyModule", "未授权权限:" + result.toString());
            scanCallback.invoke(result.toString());
        }
    }


    @UniJSMethod(uiThread = false)
    public boolean removeBondDevice(String deviceId) {
        Context context = mUniSDKInstance.getContext();
        boolean removeResult = false;
        // With a non-Activity context this gives false without asking BleScanManager.
        if (context instanceof Activity) {
            removeResult = BleScanManager.removeBond(deviceId);
        }
        return removeResult;
    }

    public void takePhoto(View view) {
        // Starts video capture with request code 1; the camera's result reaches handleVideoResult
        // through onActivityResult.
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        ((Activity) mUniSDKInstance.getContext()).startActivityForResult(intent, 1);
        pickerDialog.dismiss();
    }


    /**
     * 这是一个UNIMP功能
     */
    @UniJSMethod(uiThread = true)
    public void verifyAccessoryData(String V5Challenge, String sessionID, UniJSCallback callback) {
        Context context = mUniSDKInstance.getContext();

        // Whenever the context is an Activity, both arguments are decoded with HexCodec and the
        // callback then gets "1".
        if (context instanceof Activity) {
            HexCodec.fromHexString(V5Challenge);
            HexCodec.fromHexString(sessionID);
            callback.invoke("1");

        }

    }

}
