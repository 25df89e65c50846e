/*
 * Bridges a Flutter method channel to Android BLE advertising. Query calls answer at once, while
 * advertising commands turn their arguments into advertisement payloads. Encoded commands pass
 * their arguments to Tool, keep 26 of the returned bytes and pack them as thirteen 16-bit service
 * UUIDs; raw commands take 16-bit UUID strings straight from Dart. startAdv puts two payloads into
 * a shared two-slot array, resets the shared sendCount and wakes SendThread, which advertises the
 * slots in turn in timed rounds while a callback mirrors each start on a second advertisement. A
 * request to switch Bluetooth on goes through the activity's result flow, and the Flutter result
 * is held until onActivityResult answers it.
 */
package com.norvoria.ble_plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelUuid;
import android.util.Log;

import com.alllink.encodelib.Tool;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;
import io.flutter.plugin.common.PluginRegistry.Registrar;

import java.util.Arrays;
import java.util.List;

/**
 * One object is both the channel handler and the activity-result listener, so the result held by
 * open is answered by the same instance. The suppression covers the deprecated Registrar-based
 * plugin API it uses.
 */
@SuppressWarnings("deprecation")
public class BlePlugin implements MethodCallHandler, PluginRegistry.ActivityResultListener {
    /**
     * Must match the channel name the Dart side opens, or no call reaches onMethodCall.
     */
    private static final String CHANNEL = "ble_plugin";
    private static final String TAG = "BlePlugin";

    /**
     * Round counter shared by the platform thread and SendThread. Values 0 to 19 pick the round
     * and its slot, and 20 or more means idle. It starts at 20, so a newly started send thread
     * goes straight to waiting. volatile makes each thread's writes visible to the other.
     */
    private volatile int sendCount = 20;
    /**
     * Monitor used only for wait and notify between SendThread and startAdv. The payloads and the
     * counter are not guarded by it.
     */
    private final Object lock = new Object();

    /**
     * Two payload slots: even rounds advertise slot 0 and odd rounds slot 1. Only the entries
     * change; the array itself is never replaced.
     */
    private AdvertiseData[] advertiseData = new AdvertiseData[2];
    private AdvertiseSettings advertiseSettings;

    /**
     * Stays null while Bluetooth is off at setup. initConfig retries the setup on each advertising
     * command until it is set.
     */
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    /**
     * Null on devices without Bluetooth. onMethodCall rejects every method except isAvailable in
     * that case, so later code can use the adapter.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Separate callback objects give the thread's advertisement and the mirrored one their own
     * identities, because Android ties each advertisement to the callback that started it.
     */
    private BleAdvertiseCallback advertiseCallback;
    private BleAdvertiseCallback2 advertiseCallback2;
    /**
     * Created on demand by startAdv and kept for reuse; its loop does not end on its own.
     */
    private SendThread sendThread;

    private Activity activity;
    private MethodCall pendingCall;
    /**
     * Result waiting for a later answer. open stores it for onActivityResult, and initConfig
     * overwrites it on every advertising command, so onActivityResult answers whichever of the two
     * came last.
     */
    private Result pendingResult;
    /**
     * Request code passed to startActivityForResult; onActivityResult ignores results that carry
     * any other code.
     */
    private static final int BLE_REQUEST_CODE = 80;
    /**
     * Error code sent to Dart when the user declines the enable prompt.
     */
    private static final String BLE_OPEN_ERROR_CODE = "81";

    //蓝牙权限请求码 
    private static final int REQUEST_COARSE_LOCATION_PERMISSIONS = 60; 

    /**
     * Plugin registration.
     */
    public static void registerWith(Registrar registrar) {
        // Registers on the v1 embedding messenger and creates a new plugin instance with its own
        // counter, slots and send thread.
        final MethodChannel channel = new MethodChannel(registrar.messenger(), CHANNEL);
        channel.setMethodCallHandler(new BlePlugin(registrar));
    }

    /**
     * Takes the activity from the registrar for the enable prompt and the store launch. It also
     * subscribes to activity results so the held open result can be answered.
     */
    private BlePlugin(Registrar registrar) {
        this.activity = registrar.activity();
        // Sets up the advertiser only if Bluetooth is already on at this point; otherwise
        // initConfig does it on a later command.
        initBleController();
        registrar.addActivityResultListener(this);
    }

    /**
     * Dispatches one Dart call by method name. Query methods answer directly. Advertising commands
     * hand their Result to initConfig and return once the send thread has been signalled, while
     * the advertising itself runs on SendThread. An argument that is missing, or sent with a
     * different type, throws ClassCastException or NullPointerException at its cast.
     */
    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // 如果蓝牙设备不可用并且带代码不是 得到蓝牙是否可用, 则抛出蓝牙不可用的错误
        if (bluetoothAdapter == null && !"isAvailable".equals(call.method)) {
            result.error("bluetooth_unavailable", "the device does not have bluetooth", null);
            return;
        }

        switch (call.method) {
            // 获取手机蓝牙是否可用
            case "isAvailable":
                // The only call that reaches the switch with a null adapter; it answers false
                // instead of an error.
                result.success(bluetoothAdapter != null);
                break;
            // 获取手机蓝牙是否已经打开
            case "isOn":
                result.success(bluetoothAdapter.isEnabled());
                break;
            case "open":
                //打开蓝牙  
                Intent bluetoothOpenIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                //发送打开蓝牙的意图  
                activity.startActivityForResult(bluetoothOpenIntent, BLE_REQUEST_CODE);
                // 结果在 onActivityResult 中返回
                pendingCall = call;
                pendingResult = result;
                Log.i(TAG, "onMethodCall: startActivityForResult下一行");
                break;
            // Raw advertising puts the same payload, built from the Dart "data" list, into both
            // slots, so every round advertises it. initConfig runs first so that an advertiser
            // exists if Bluetooth was switched on after registration.
            case "startAdvertising":
                //确定参数,result和advertiseSettings
                initConfig(result);
                // Same settings initBleController builds: low-latency mode, connectable, high
                // transmit power.
                advertiseSettings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setConnectable(true)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .build();
                //flutter传递的data是一连串字符串List
                AdvertiseData data1 = getFlutterAdvertiseData(call);
                //发送flutter传递数据
                startAdv(data1, data1);
                break;
            // All encoded commands follow one pattern. They read var1, the other typed arguments
            // and type, and let Tool build the bytes. Indices 5 to 30 of those bytes become 13
            // UUIDs in slot 1, and slot 0 gets Dart's optional "data" list or else the same
            // encoded payload.
            case "blevbBinding":
                initConfig(result);
                // The Flutter codec sends a Dart int as Integer when it fits in 32 bits and as Long
                // otherwise, so var1 is read as any Number. The other ints are cast to Integer. A
                // missing argument throws on unboxing.
                long var1Binding = ((Number)call.argument("var1")).longValue();
                // If Dart sends a value that needs 64 bits, the codec delivers a Long and this
                // cast throws ClassCastException.
                int var2Binding = ((Integer)call.argument("var2"));
                // The cast unboxes a Boolean, so "flag" must be present and be a Dart bool.
                boolean flagBinding = ((boolean)call.argument("flag"));
                // 进行加密
                int typeBinding = (int)call.argument("type");
                byte[] advData = Tool.blevbBinding(typeBinding, var1Binding, var2Binding, flagBinding);
                // SDK得到得bytes满多了,只需要后几个, 第5个开始到31
                AdvertiseData dataBinding = getEncodedAdvertiseData(Arrays.copyOfRange(advData, 5, 31));
                // If Dart passed "data", slot 0 advertises it and slot 1 the encoded bytes, so the
                // rounds alternate between them. Otherwise both slots hold the encoded payload.
                startAdv(buildAdvertiseData1(call, dataBinding), dataBinding);
                break;
            case "blevbLampOnOff":
                Log.e(TAG, "flutteronActivityResult:加密前");
                initConfig(result);
                long var1LampOnOff = ((Number)call.argument("var1")).longValue();
                int var2LampOnOff = ((Integer)call.argument("var2"));
                boolean flagLampOnOff = ((boolean)call.argument("flag"));
                int typeLampOnOff = (int)call.argument("type");
                byte[] byteLampOnOff = Tool.blevbLampOnOff(typeLampOnOff, var1LampOnOff,
                    var2LampOnOff, flagLampOnOff);
                AdvertiseData dataLampOnOff = getEncodedAdvertiseData(Arrays.copyOfRange(byteLampOnOff, 5, 31));
                startAdv(buildAdvertiseData1(call, dataLampOnOff), dataLampOnOff);
                break;
            case "blevbAidOnOff":
                initConfig(result);
                long var1AidOnOff = ((Number)call.argument("var1")).longValue();
                int var2AidOnOff = ((Integer)call.argument("var2"));
                boolean flagAidOnOff = ((boolean)call.argument("flag"));
                // 进行加密
                int typeAidOnOff = (int)call.argument("type");
                byte[] byteAidOnOff = Tool.blevbAidOnOff(typeAidOnOff, var1AidOnOff, var2AidOnOff, flagAidOnOff);
                AdvertiseData dataAidOnOff = getEncodedAdvertiseData(Arrays.copyOfRange(byteAidOnOff, 5, 31));
                startAdv(buildAdvertiseData1(call, dataAidOnOff), dataAidOnOff);
                break;
            case "blevbDimming":
                initConfig(result);
                long var1Dimming = ((Number)call.argument("var1")).longValue();
                int var2Dimming = ((Integer)call.argument("var2"));
                // Dimming passes its two extra ints unchanged, while fan speed narrows its extra
                // values to 16 bits.
                int var3Dimming = ((Integer)call.argument("var3"));
                int var4Dimming = ((Integer)call.argument("var4"));
                // 进行加密
                int typeDimming = (int)call.argument("type");
                byte[] bytesDimming = Tool.blevbDimming(typeDimming, var1Dimming, var2Dimming, var3Dimming, var4Dimming);
                AdvertiseData dataDimming = getEncodedAdvertiseData(Arrays.copyOfRange(bytesDimming, 5, 31));
                startAdv(buildAdvertiseData1(call, dataDimming), dataDimming);
                break;
            case "blevbDimmingNight":
                initConfig(result);
                long var1DimmingNight = ((Number)call.argument("var1")).longValue();
                int var2DimmingNight = ((Integer)call.argument("var2"));
                // 进行加密
                int typeDimmingNight = (int)call.argument("type");
                byte[] bytesDimmingNight = Tool.blevbDimmingNight(typeDimmingNight,
                        var1DimmingNight, var2DimmingNight);
                AdvertiseData dataDimmingNight = getEncodedAdvertiseData(Arrays.copyOfRange(bytesDimmingNight, 5, 31));
                startAdv(buildAdvertiseData1(call, dataDimmingNight), dataDimmingNight);
                break;
            case "blevbRgbAuto":
                initConfig(result);
                long var1RgbAuto = ((Number)call.argument("var1")).longValue();
                int var2RgbAuto = ((Integer)call.argument("var2"));
                boolean flagRgbAuto = ((boolean)call.argument("flag"));
                // 进行加密
                int typeRgbAuto = (int)call.argument("type");
                byte[] bytesRgbAuto = Tool.blevbRgbAuto(typeRgbAuto, var1RgbAuto, var2RgbAuto, flagRgbAuto);
                AdvertiseData dataRgbAuto = getEncodedAdvertiseData(Arrays.copyOfRange(bytesRgbAuto, 5, 31));
                startAdv(buildAdvertiseData1(call, dataRgbAuto), dataRgbAuto);
                break;
            case "blevbRgbSwitch":
                initConfig(result);
                long var1RgbSwitch = ((Number)call.argument("var1")).longValue();
                int var2RgbSwitch = ((Integer)call.argument("var2"));
                int var3RgbSwitch = ((Integer)call.argument("var3"));
                int var4RgbSwitch = ((Integer)call.argument("var4"));
                int var5RgbSwitch = ((Integer)call.argument("var5"));
                // 进行加密
                int typeRgbSwitch = (int)call.argument("type");
                byte[] bytesRgbSwitch = Tool.blevbRgbSwitch(typeRgbSwitch, var1RgbSwitch, var2RgbSwitch,
                    var3RgbSwitch, var4RgbSwitch, var5RgbSwitch);
                AdvertiseData dataRgbSwitch = getEncodedAdvertiseData(Arrays.copyOfRange(bytesRgbSwitch, 5, 31));
                startAdv(buildAdvertiseData1(call, dataRgbSwitch), dataRgbSwitch);
                break;
            case "blevbFanSpeed":
                initConfig(result);
                long var1FanSpeed = ((Number)call.argument("var1")).longValue();
                int var2FanSpeed = ((Integer)call.argument("var2"));
                int var3FanSpeed = ((Integer)call.argument("var3"));
                int var4FanSpeed = ((Integer)call.argument("var4"));
                // 进行加密
                int typeFanSpeed = (int)call.argument("type");
                // & 0xffff keeps the low 16 bits, and the cast reads them as signed. For example,
                // 70000 becomes 4464, and 40000 (0x9C40) becomes -25536 with the same bits.
                byte[] bytesFanSpeed = Tool.blevbFanSpeed(typeFanSpeed, var1FanSpeed, var2FanSpeed,
                    (short)(var3FanSpeed & 0xffff), (short)(var4FanSpeed & 0xffff));
                AdvertiseData dataFanSpeed = getEncodedAdvertiseData(Arrays.copyOfRange(bytesFanSpeed, 5, 31));
                startAdv(buildAdvertiseData1(call, dataFanSpeed), dataFanSpeed);
                break;
            case "blevbVentilation":
                initConfig(result);
                long var1Ventilation = ((Number)call.argument("var1")).longValue();
                int var2Ventilation = ((Integer)call.argument("var2"));
                int var3Ventilation = ((Integer)call.argument("var3"));
                // 进行加密
                int typeVentilation = (int)call.argument("type");
                byte[] bytesVentilation = Tool.blevbVentilation(typeVentilation, var1Ventilation,
                    var2Ventilation, (short)(var3Ventilation & 0xffff));
                AdvertiseData dataVentilation = getEncodedAdvertiseData(Arrays.copyOfRange(bytesVentilation, 5, 31));
                startAdv(buildAdvertiseData1(call, dataVentilation), dataVentilation);
                break;
            case "blevbFanMode":
                initConfig(result);
                long var1FanMode = ((Number)call.argument("var1")).longValue();
                int var2FanMode = ((Integer)call.argument("var2"));
                int var3FanMode = ((Integer)call.argument("var3"));
                // 进行加密
                int typeFanMode = (int)call.argument("type");
                byte[] bytesFanMode = Tool.blevbFanMode(typeFanMode, var1FanMode,
                    var2FanMode, (short)(var3FanMode & 0xffff));
                AdvertiseData dataFanMode = getEncodedAdvertiseData(Arrays.copyOfRange(bytesFanMode, 5, 31));
                startAdv(buildAdvertiseData1(call, dataFanMode), dataFanMode);
                break;
            case "blevbWindDircOnOff":
                initConfig(result);
                long var1WindDircOnOff = ((Number)call.argument("var1")).longValue();
                int var2WindDircOnOff = ((Integer)call.argument("var2"));
                boolean flagWindDircOnOff = ((boolean)call.argument("flag"));
                // 进行加密
                int typeWindDircOnOff = (int)call.argument("type");
                byte[] bytesWindDircOnOff = Tool.blevbWindDircOnOff(typeWindDircOnOff, var1WindDircOnOff, var2WindDircOnOff, flagWindDircOnOff);
                AdvertiseData dataWindDircOnOff = getEncodedAdvertiseData(Arrays.copyOfRange(bytesWindDircOnOff, 5, 31));
                startAdv(buildAdvertiseData1(call, dataWindDircOnOff), dataWindDircOnOff);
                break;
            case "blevbWarmOnOff":
                initConfig(result);
                long var1WarmOnOff = ((Number)call.argument("var1")).longValue();
                int var2WarmOnOff = ((Integer)call.argument("var2"));
                int var3WarmOnOff = ((Integer)call.argument("var3"));
                boolean flagWarmOnOff = ((boolean)call.argument("flag"));
                // 进行加密
                int typeWarmOnOff = (int)call.argument("type");
                byte[] bytesWarmOnOff = Tool.blevbWarmOnOff(typeWarmOnOff, var1WarmOnOff,
                    var2WarmOnOff, var3WarmOnOff, flagWarmOnOff);
                AdvertiseData dataWarmOnOff = getEncodedAdvertiseData(Arrays.copyOfRange(bytesWarmOnOff, 5, 31));
                startAdv(buildAdvertiseData1(call, dataWarmOnOff), dataWarmOnOff);
                break;
            case "blevbSwingOnOff":
                initConfig(result);
                long var1SwingOnOff = ((Number)call.argument("var1")).longValue();
                int var2SwingOnOff = ((Integer)call.argument("var2"));
                boolean flagSwingOnOff = ((boolean)call.argument("flag"));
                // 进行加密
                int typeSwingOnOff = (int)call.argument("type");
                byte[] bytesSwingOnOff = Tool.blevbSwingOnOff(typeSwingOnOff, var1SwingOnOff, var2SwingOnOff, flagSwingOnOff);
                AdvertiseData dataSwingOnOff = getEncodedAdvertiseData(Arrays.copyOfRange(bytesSwingOnOff, 5, 31));
                startAdv(buildAdvertiseData1(call, dataSwingOnOff), dataSwingOnOff);
                break;
            case "blevbTemperature":
                initConfig(result);
                long var1Temperature = ((Number)call.argument("var1")).longValue();
                int var2Temperature = ((Integer)call.argument("var2"));
                int var3Temperature = ((Integer)call.argument("var3"));
                int var4Temperature = ((Integer)call.argument("var4"));
                // 进行加密
                int typeTemperature = (int)call.argument("type");
                byte[] bytesTemperature = Tool.blevbTemperature(typeTemperature, var1Temperature,
                    var2Temperature, (short)(var3Temperature & 0xffff), (short)(var4Temperature & 0xffff));
                AdvertiseData dataTemperature = getEncodedAdvertiseData(Arrays.copyOfRange(bytesTemperature, 5, 31));
                startAdv(buildAdvertiseData1(call, dataTemperature), dataTemperature);
                break;
            case "blevbTimingClose":
                initConfig(result);
                long var1TimingClose = ((Number)call.argument("var1")).longValue();
                int var2TimingClose = ((Integer)call.argument("var2"));
                int var3TimingClose = ((Integer)call.argument("var3"));
                // 进行加密
                int typeTimingClose = (int)call.argument("type");
                // var3 is passed as a full int, unlike the narrowed values of ventilation and fan
                // mode.
                byte[] bytesTimingClose = Tool.blevbTimingClose(typeTimingClose, var1TimingClose,
                    var2TimingClose, var3TimingClose);
                AdvertiseData dataTimingClose = getEncodedAdvertiseData(Arrays.copyOfRange(bytesTimingClose, 5, 31));
                //发送flutter传递数据
                startAdv(buildAdvertiseData1(call, dataTimingClose), dataTimingClose);
                break;
            case "blevbRgbOnOff":
                initConfig(result);
                long var1RgbOnOff = ((Number)call.argument("var1")).longValue();
                int var2Rgb = ((Integer)call.argument("var2"));
                // The third int comes from the "opened" key, not "var3", so Dart must send it
                // under that name.
                int var3Rgb = ((Integer)call.argument("opened"));
                // 进行加密
                int typeRgb = (int)call.argument("type");
                byte[] bytesRgb = Tool.blevbRgbOnOff(typeRgb, var1RgbOnOff, var2Rgb, var3Rgb);
                AdvertiseData dataRgb = getEncodedAdvertiseData(Arrays.copyOfRange(bytesRgb, 5, 31));
                //发送flutter传递数据
                startAdv(buildAdvertiseData1(call, dataRgb), dataRgb);
                break;
            case "blevbGenericOnOff":
                initConfig(result);
                long var1GenericOnOff = ((Number)call.argument("var1")).longValue();
                int var2GenericOnOff = ((Integer)call.argument("var2"));
                boolean flagGenericOnOff = ((boolean)call.argument("flag"));
                // 进行加密
                int typeGenericOnOff = (int)call.argument("type");
                byte[] bytesGenericOnOff = Tool.blevbGenericOnOff(typeGenericOnOff,
                    var1GenericOnOff, var2GenericOnOff, flagGenericOnOff);
                AdvertiseData dataGenericOnOff = getEncodedAdvertiseData(Arrays.copyOfRange(bytesGenericOnOff, 5, 31));
                startAdv(buildAdvertiseData1(call, dataGenericOnOff), dataGenericOnOff);
                break;
            case "blevbGetLibVersion":
                // blevbGetLibVersion  没有 type, var1, var2
                result.success(Tool.blevbGetLibVersion());
                break;
            //停止广播
            case "stopAdvertising":
                // Setting sendCount to the end value ends a running burst, so the send thread starts
                // no further round. Both callbacks are stopped because the two may each have an
                // advertisement running.
                sendCount = 20;
                // Null when Bluetooth was off at every setup, and then nothing is running to stop.
                // A round already in progress finishes its sleep, raises sendCount to 21 and then
                // stops both callbacks itself.
                if (bluetoothLeAdvertiser != null) {
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                }
                result.success(true);
                break;
            case "launch":
                String androidId = call.argument("android_id");
                // Falls back to this app's own package name when android_id is absent.
                String appId = androidId == null ? activity.getPackageName() : androidId;
                activity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=" + appId)));
                // Answers as soon as the store page has been requested, without waiting for it to
                // open.
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Hands a pair of payloads to the send thread and starts a fresh burst. A call made during a
     * running burst takes effect from the next round and restarts the count: at sendCount 13, the
     * reset gives 20 more rounds with the new data.
     */
    private void startAdv(AdvertiseData data1, AdvertiseData data2) {
        //板载蓝牙广播
        advertiseData[0] = data1;
        advertiseData[1] = data2;
        // The loop never exits normally, so a dead thread means run threw, and a new thread
        // replaces it. A new thread may still see the old counter value; threadLock's recheck
        // under the lock covers that.
        if (sendThread == null || !sendThread.isAlive()) {
            sendThread = new SendThread();
            // 开启广播
            sendThread.start();
        }
        // The slots are written before the reset so that the first round of the burst reads the
        // new payloads.
        sendCount = 0;
        threadNotify();
    }

    /**
     * Chooses slot 0's payload: the Dart "data" list when it is given, otherwise the payload
     * passed in. As a side effect it rebuilds advertiseSettings with the usual values.
     */
    private AdvertiseData buildAdvertiseData1(MethodCall call, AdvertiseData data1) {
        //创建advertiseSettings
        advertiseSettings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(true)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
            .build();
        //创建AdvertiseData, flutter传递了data时优先使用
        if (call.argument("data") != null) {
            data1 = getFlutterAdvertiseData(call);
        }
        return data1;
    }

    /**
     * Each advertising command calls this. It retries the advertiser setup while the advertiser is
     * null. If Bluetooth is still off, the setup does nothing, and the send thread waits because
     * the adapter is disabled.
     */
    private void initConfig(Result result) {
        if (bluetoothLeAdvertiser == null) {
            initBleController();
        }
        //传递result到全局
        this.pendingResult = result;
    }

    //入广播配置
    private AdvertiseData getEncodedAdvertiseData(byte[] advData) {
        String[] strings = bytes2List(advData);
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (String string : strings) {
            ParcelUuid pUuid = ParcelUuid.fromString("0000" + string + "-0000-1000-8000-00805f9b34fb");
            builder.addServiceUuid(pUuid);
        }
        return builder.build();
    }

    // 每个字节转为两位十六进制, 再两两字节交换顺序拼成 13 个 16 位 UUID 片段
    private String[] bytes2List(byte[] advData) {
        // Callers always pass exactly 26 bytes, which fills every hexStr entry. Thirteen two-byte
        // UUIDs use 26 bytes; with the list's 2-byte header that is 28 of the 31 legacy
        // advertising bytes.
        String[] strings = new String[13];
        String[] hexStr = new String[26];
        for (int i = 0; i < advData.length; i++) {
            // & 0xff turns the signed byte into 0..255 before it is split into a high and a low
            // digit. For example, byte -85 is 171, which gives "A" (171 / 16 = 10) and "B" (171 %
            // 16 = 11), so "AB".
            hexStr[i] = to16String((advData[i] & 0xff) / 16) + to16String((advData[i] & 0xff) % 16);
        }
        for (int i = 0; i < 26; i++) {
            if(i % 2 == 0) {
                // Joins entries i and i+1 with the second one first, so bytes 0x12, 0xAB give
                // "AB12". Android writes 16-bit UUIDs little-endian, so this pair goes on air as
                // 12 AB, in Tool's output order.
                strings[i / 2] = hexStr[i + 1] + hexStr[i];
            }
        }
        return strings;
    }

    /**
     * 0-15 转为十六进制字符
     */
    private String to16String(int i) {
        // i - 9 maps 10..15 to cases 1..6, which return A..F; any other value comes back as
        // decimal text. bytes2List only passes 0..15, so the default branch is not reached from
        // there.
        if(i > 9) {
            switch (i - 9) {
                case 1:
                    return "A";
                case 2:
                    return "B";
                case 3:
                    return "C";
                case 4:
                    return "D";
                case 5:
                    return "E";
                case 6:
                    return "F";
                default:
                    break;
            }
        }
        return String.valueOf(i);
    }

    /**
     * Builds a payload from the Dart "data" list of 4-digit hex strings in the same base-UUID form
     * as getEncodedAdvertiseData. Each string is used as given, with no byte swap. A missing list
     * throws NullPointerException at size().
     */
    private AdvertiseData getFlutterAdvertiseData(MethodCall call) {
        List<String> dataList = call.argument("data");
        AdvertiseData.Builder builder = new AdvertiseData.Builder();
        for (int i = 0; i < dataList.size(); i++) {
            ParcelUuid pUuid = ParcelUuid.fromString("0000" + dataList.get(i) + "-0000-1000-8000-00805f9b34fb");
            builder.addServiceUuid(pUuid);
        }
        return builder.build();
    }

    /**
     * Mirrors each start on a second advertisement. Whether the thread's start succeeds or fails,
     * it starts slot sendCount % 2 again under advertiseCallback2. The thread raises sendCount
     * only after its sleep, so the index read here is the one the thread used unless that sleep
     * has already ended.
     */
    class BleAdvertiseCallback extends AdvertiseCallback {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount % 2], advertiseCallback2);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
            bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount % 2], advertiseCallback2);
        }
    }

    /**
     * 初始化ble控制器
     */
    private void initBleController() {
        // Does nothing unless an adapter exists and is switched on. When it runs, it gets the
        // advertiser and creates new callbacks and settings.
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
            advertiseCallback = new BleAdvertiseCallback();
            advertiseCallback2 = new BleAdvertiseCallback2();

            advertiseSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
        }
    }

    /**
     * Only defers to the base class. It matters as a distinct callback object, so the mirrored
     * advertisement can run beside the thread's and be stopped on its own.
     */
    class BleAdvertiseCallback2 extends  AdvertiseCallback {

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            super.onStartSuccess(settingsInEffect);
        }

        @Override
        public void onStartFailure(int errorCode) {
            super.onStartFailure(errorCode);
        }
    }

    // 每 200ms 交替广播两组数据, 共 20 次, 之后等待下一次 threadNotify()
    class SendThread extends Thread {
        /**
         * Loops for the life of the thread, because advertiseData is never replaced or emptied.
         * Each round first stops both callbacks, because Android will not start an advertisement
         * with a callback that is still advertising, and then starts the current slot. Example
         * burst: sendCount 0 uses slot 0, 1 uses slot 1, and so on up to 19, which uses slot 1;
         * reaching 20 ends the burst.
         */
        @Override
        public void run() {
            super.run();
            while (advertiseData != null && advertiseData.length > 0) {
                // With Bluetooth off, the thread goes to wait even in the middle of a burst. It
                // stays there until the next threadNotify, even if Bluetooth comes back on.
                if (sendCount < 20 && bluetoothAdapter.isEnabled()) {
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                    bluetoothLeAdvertiser.startAdvertising(advertiseSettings, advertiseData[sendCount % 2],advertiseCallback);
                    try {
                        sleep(200);
                        // Incremented only after a full sleep. An interrupt skips the increment,
                        // so the same slot is advertised again in the next round.
                        sendCount++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After the last round both advertisements are stopped, so nothing stays on
                    // air while the thread is idle.
                    if (sendCount >= 20) {
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback2);
                    }
                } else {
                    threadLock();
                }
            }
        }
    }

    /**
     * Answers the held Result for the enable prompt: true when the user accepted, error 81
     * otherwise. Returning false marks the result as not handled, so other activity-result
     * listeners also receive it.
     */
    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode == BLE_REQUEST_CODE) {
            if(resultCode == Activity.RESULT_OK) {
                pendingResult.success(true);
                Log.e(TAG, "onActivityResult:蓝牙打开成功");
            } else {
                pendingResult.error(BLE_OPEN_ERROR_CODE,"未允许打开蓝牙","");
                Log.e(TAG, "onActivityResult: 未允许打开蓝牙:" + resultCode);
            }
        }
        return false;
    }

    /**
     * Called only from SendThread. On an interrupt it prints the stack trace and returns to the
     * run loop, which checks sendCount again before it waits once more.
     */
    private void threadLock() {
        synchronized (lock) {
            try {
                // The thread sleeps here until threadNotify. The run loop rechecks sendCount
                // first, so a reset made while a burst is running needs no wake-up. The run loop's
                // check is made again under the lock, so a reset made just before is not missed.
                if (sendCount >= 20 || !bluetoothAdapter.isEnabled()) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * notify wakes one thread waiting on lock, and only the send thread waits there. If that
     * thread is not waiting, the call has no effect, and nothing is lost because run and
     * threadLock both check sendCount before waiting.
     */
    private void threadNotify() {
        synchronized (lock) {
            lock.notify();
        }
    }
}
