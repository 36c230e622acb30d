/*
 * Runs the plug-ins' modules the way the script would, inside a Robolectric test with no real
 * device. It sets up the entry Activity, wraps it in a uni instance and turns Bluetooth and BLE
 * support on in the shadowed device. It then calls methods of BluetoothNotifyModule,
 * NLServiceModule and BleModule in turn. Every callback is a PrintingCallback, so the run's result
 * is console output, not assertions. Robolectric queues broadcasts on the paused main looper, so
 * idle() has to run before anything that depends on a sent broadcast.
 */
package com.ixmelia.blue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.alibaba.fastjson.JSONArray;
import com.melvelin.bluetooth.BleModule;
import com.melvelin.uniplugin_btnotify.BluetoothNotifyModule;
import com.melvelin.uniplugin_nlservice.NLServiceModule;
import com.taobao.weex.WXSDKInstance;

import io.dcloud.PandoraEntryActivity;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The example (mvn -q -Pexample test): does the uni-app runtime's part under Robolectric. It starts
 * the entry Activity, makes the uni instance for it, creates the plug-ins' modules, calls a few of
 * their methods as the script would, and prints what each callback receives.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /** The script side of a callback: prints what it gets. */
    static class PrintingCallback implements UniJSCallback {
        /**
         * Prefix of every printed line, so each result can be matched to its call, e.g.
         * "initLogger <- ...".
         */
        private final String name;

        PrintingCallback(String name) {
            this.name = name;
        }

        @Override
        public void invoke(Object data) {
            // One-shot results print the same way as kept-alive ones, so the output does not show
            // which kind the module used.
            System.out.println(name + " <- " + data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Modules call this for repeated events, such as each notification passed on by
            // listenNotification.
            System.out.println(name + " <- " + data);
        }
    }

    @Test
    public void run() {
        // setup() takes the Activity through create, start and resume, so it has a working Context
        // for the instance and for sendBroadcast.
        Activity activity = Robolectric.buildActivity(PandoraEntryActivity.class).setup().get();
        WXSDKInstance instance = new WXSDKInstance(activity);
        // the device: Bluetooth on, BLE supported
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // Robolectric reports a system feature as absent until it is set, so without this the BLE
        // checks would see no BLE support.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

        BluetoothNotifyModule bluetooth = new BluetoothNotifyModule();
        // Nothing injects the instance outside the uni runtime, so it is set by hand before any
        // call that needs the Context.
        bluetooth.mUniSDKInstance = instance;
        bluetooth.initialize();
        // Registered before the broadcast below, so whatever receiver it sets up is in place when
        // the connection arrives.
        bluetooth.rigisterBTReceiver(new PrintingCallback("rigisterBTReceiver"));
        // a device connects (Robolectric sends what Android would)
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The device travels as EXTRA_DEVICE, the extra that Bluetooth receivers such as
        // core.BaseRequest read the address from.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Delivers the queued broadcast now; without this the check below would run before any
        // receiver had seen the connection.
        idle();
        bluetooth.checkDeviceIsConnected("00:11:22:33:44:55", new PrintingCallback("checkDeviceIsConnected"));
        bluetooth.verifyAccessoryData("0A0B", "0C0D", new PrintingCallback("verifyAccessoryData"));
        System.out.println("isHarmonyOS -> " + bluetooth.isHarmonyOS());

        NLServiceModule notifications = new NLServiceModule();
        // NLServiceModule's getContext reads mUniSDKInstance.getContext(), so this must be set
        // before any of its calls.
        notifications.mUniSDKInstance = instance;
        notifications.initLogger(new PrintingCallback("initLogger"));
        // Each short name is looked up in Constant4Package.ShortNameMap, and names that are not
        // found are skipped.
        notifications.listenNotification(JSONArray.parseArray("[\"wechat\",\"music\"]"), new PrintingCallback("listenNotification"));
        System.out.println("isMusicActive -> " + notifications.isMusicActive());
        System.out.println("isCallReject -> " + notifications.isCallReject("10086", 0));

        BleModule ble = new BleModule(activity);
        // The results are serialised with fastjson to print their fields instead of an object
        // identity.
        System.out.println("BleModule.init -> " + com.alibaba.fastjson.JSON.toJSONString(ble.init(false)));
        System.out.println("BleModule.getBluetoothAdapterState -> " + com.alibaba.fastjson.JSON.toJSONString(ble.getBluetoothAdapterState()));

        bluetooth.destroy();
        notifications.destroy();
        ble.close();
        // Runs anything that the destroy and close calls posted to the main looper before the test
        // ends.
        idle();
    }

    /**
     * Runs every task that is due now on the paused main looper, including pending broadcast
     * deliveries.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
