/*
 * Plays the Flutter host for BlePlugin inside Robolectric. The constructor sets the shadow
 * adapter's state, builds an activity and registers the plugin through a Registrar that hands out
 * the messenger and collects activity-result listeners. call() turns a text spec into a MethodCall
 * and sends it, with the answer stored in the shared answer field. It then answers every activity
 * the call started for a result, as the user would. Advertising is watched afterwards by polling
 * the shadow advertiser while idling the main looper, and BlePluginTest uses the same members.
 */
package com.norvoria.ble_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseData;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * The example: does the Flutter host's part for BlePlugin in Robolectric's sandbox (the Android
 * host), and sends it the calls given on the command line, each {@code method} or
 * {@code method:key=value,key=value}. {@code -Dbluetooth=on|off|none} is the device's adapter at
 * registration, {@code -Denable=allow|deny} the user's answer to the request to turn it on.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    /** Rounds of 200 ms in one burst of the plugin, with some slack. */
    static final long BURST_MILLIS = 20 * 200 + 600;

    /**
     * The plugin's channel handler is put here when it registers, and call() sends through it.
     */
    final BinaryMessenger messenger = new BinaryMessenger();
    /**
     * Every listener the plugin added; activityResult calls each of them in the order they were
     * added.
     */
    final List<ActivityResultListener> listeners = new ArrayList<>();
    /** What each call started, in order: the enable request, the store page. */
    final List<Intent> started = new ArrayList<>();
    final Activity activity;
    /**
     * Null when bluetooth is none, and then lastOnAir always gives null.
     */
    final BluetoothAdapter adapter;
    /**
     * Whether the simulated user accepts each request that call() answers: true turns the adapter
     * on and returns RESULT_OK.
     */
    private final boolean allowEnable;
    /** What the last call answered so far: "success VALUE", "error CODE MESSAGE", ... */
    String answer;

    public static void main(String[] args) {
        // The test runs in Robolectric's own class loader: the calls go to it as a property.
        System.setProperty("calls", String.join("\n", args));
        // JUnit builds this class with the no-argument constructor and runs runCalls in it.
        List<Failure> failures = JUnitCore.runClasses(ExampleHost.class).getFailures();
        for (Failure failure : failures) {
            System.err.println(failure.getTrace());
        }
        // The plugin's send thread never ends.
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    /** Needed by the runner; the example itself starts as the device's properties say. */
    public ExampleHost() {
        // Bluetooth defaults to on, and enabling is allowed unless the property is exactly deny.
        this(System.getProperty("bluetooth", "on"), !"deny".equals(System.getProperty("enable")));
    }

    /** The device, an activity, the channel's messenger and a registrar; then the plugin registers. */
    ExampleHost(String bluetooth, boolean allowEnable) {
        this.allowEnable = allowEnable;
        // This must come before getDefaultAdapter, which in Robolectric gives null once support is
        // off.
        ShadowBluetoothAdapter.setIsBluetoothSupported(!"none".equals(bluetooth));
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            // Any value but on, such as off, leaves the adapter disabled.
            shadowOf(adapter).setEnabled("on".equals(bluetooth));
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter and activity are set up first, so the plugin registers against the state
        // that bluetooth names.
        BlePlugin.registerWith(new PluginRegistry.Registrar() {
            @Override
            public Activity activity() {
                return activity;
            }

            @Override
            public BinaryMessenger messenger() {
                return messenger;
            }

            @Override
            public PluginRegistry.Registrar addActivityResultListener(ActivityResultListener listener) {
                listeners.add(listener);
                return this;
            }
        });
    }

    @Test
    public void runCalls() {
        // main joins its arguments with newlines; with none, the split gives one empty spec, which
        // is skipped.
        for (String spec : System.getProperty("calls", "").split("\n")) {
            if (spec.isEmpty()) {
                continue;
            }
            // Snapshots taken so only what this call started or put on air is printed.
            int startedBefore = started.size();
            AdvertiseData before = lastOnAir();
            String method = spec.split(":", 2)[0];
            System.out.println(method + " -> " + call(spec));
            for (Intent intent : started.subList(startedBefore, started.size())) {
                System.out.println("started: " + intent.getAction()
                    + (intent.getData() == null ? "" : " " + intent.getData()));
            }
            // Compares by reference, so any new AdvertiseData object counts, even one with the
            // same UUIDs; up to 400 ms are allowed for it.
            if (waitUntil(() -> lastOnAir() != before, 400)) {
                for (String onAir : burst()) {
                    System.out.println("on air: " + onAir);
                }
            }
        }
    }

    /**
     * Sends one call to the channel "ble_plugin", answers each activity that it started for a
     * result as the user would, and gives what the call answered: "success VALUE",
     * "error CODE MESSAGE", "notImplemented" or "no answer" by then.
     */
    String call(String spec) {
        // Splits at the first colon only, so values may contain colons; a spec without one, such
        // as launch, sends null arguments.
        String[] parts = spec.split(":", 2);
        Map<String, Object> arguments = null;
        if (parts.length > 1) {
            arguments = new HashMap<>();
            for (String pair : parts[1].split(",")) {
                // Splits at the first =, so every pair needs one and a value may contain further =
                // signs.
                String[] keyValue = pair.split("=", 2);
                arguments.put(keyValue[0], value(keyValue[0], keyValue[1]));
            }
        }
        // Reset so a call that never answers reads no answer instead of the previous call's
        // result.
        answer = "no answer";
        // The messenger's send calls the handler on this thread, so an answer given during the
        // call is in answer when send returns. An answer given later by a callback overwrites
        // answer later.
        messenger.send("ble_plugin", new MethodCall(parts[0], arguments), new Result() {
            @Override
            public void success(Object result) {
                answer = "success " + result;
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answer = "error " + errorCode + " " + errorMessage;
            }

            @Override
            public void notImplemented() {
                answer = "notImplemented";
            }
        });
        IntentForResult next;
        // Activity.startActivity records its intent with request code -1, so store pages are
        // drained here too but get no result.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            started.add(next.intent);
            if (next.requestCode >= 0) {
                // The adapter is turned on before the result is delivered, so the plugin finds it
                // on when it handles RESULT_OK.
                if (allowEnable) {
                    shadowOf(adapter).setEnabled(true);
                }
                activityResult(next.requestCode, allowEnable ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            }
        }
        return answer;
    }

    /** Hands an activity result to each listener that was added, as the host does. */
    void activityResult(int requestCode, int resultCode) {
        for (ActivityResultListener listener : listeners) {
            // Every listener gets the result, whatever the earlier ones return, and the data
            // Intent is always null.
            listener.onActivityResult(requestCode, resultCode, null);
        }
    }

    /** Digits are an Integer (a Long past 32 bits, as the codec sends), true/false a Boolean. */
    private static Object value(String key, String text) {
        if (key.equals("data")) {
            // A slash-separated list of strings: 1234/ABCD gives [1234, ABCD].
            return Arrays.asList(text.split("/"));
        } else if (text.matches("[+-]?\\d+")) {
            long number = Long.parseLong(text);
            // For example, 305419896 fits in an int and becomes an Integer, while 4294967296 stays
            // a Long.
            return number == (int) number ? (Object) (int) number : (Object) number;
        } else if (text.equals("true") || text.equals("false")) {
            return Boolean.valueOf(text);
        }
        // Other text, such as android_id, stays a String.
        return text;
    }

    /** Waits out the burst: each distinct advertisement in order of first appearance, then "nothing". */
    List<String> burst() {
        List<String> seen = new ArrayList<>();
        // Samples about every 20 ms; each waitUntil round idles the main looper, so the plugin's
        // posted work runs.
        long end = System.currentTimeMillis() + BURST_MILLIS;
        while (System.currentTimeMillis() < end) {
            AdvertiseData onAir = lastOnAir();
            // Distinct by UUID text, not by object, so a repeated advertisement is listed once.
            if (onAir != null && !seen.contains(uuids(onAir))) {
                seen.add(uuids(onAir));
            }
            waitUntil(() -> false, 20);
        }
        // nothing is added only if the advertiser reports no active advertisement within a second
        // after the burst.
        if (waitUntil(() -> advertiser().getAdvertisementRequestCount() == 0, 1000)) {
            seen.add("nothing");
        }
        return seen;
    }

    ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(adapter.getBluetoothLeAdvertiser());
    }

    /** What the plugin last asked to advertise, or null. */
    AdvertiseData lastOnAir() {
        // The check keeps advertiser() from being reached while there is no adapter or it is off.
        return adapter == null || !adapter.isEnabled() ? null : advertiser().getLastAdvertisingData();
    }

    /** The 16-bit parts of the service UUIDs, uppercase, one space apart; "nothing" for none. */
    static String uuids(AdvertiseData data) {
        if (data == null) {
            return "nothing";
        }
        StringBuilder text = new StringBuilder();
        for (ParcelUuid uuid : data.getServiceUuids()) {
            // In a UUID string of the form 0000abcd-..., characters 4 to 7 are abcd, which gives
            // ABCD.
            text.append(text.length() == 0 ? "" : " ").append(uuid.toString().substring(4, 8).toUpperCase());
        }
        return text.toString();
    }

    /** Runs the main looper, where the advertiser's callbacks arrive, until done or timed out. */
    static boolean waitUntil(java.util.function.BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before the deadline, so one that already holds gives true even
        // with 0 ms.
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            // Runs the callbacks queued on the main looper; without this, advertiser results would
            // never arrive in this thread.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and reports a timeout instead of waiting on.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
