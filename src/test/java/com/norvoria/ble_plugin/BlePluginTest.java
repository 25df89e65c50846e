/*
 * Checks BlePlugin's channel methods end to end. Each test builds an ExampleHost with a bluetooth
 * state (on, off or none) and whether the user allows turning it on, sends calls as text specs,
 * and compares the answer string. Advertising happens later than the answer, so the on-air checks
 * poll the advertiser through ExampleHost until the expected service UUIDs appear or a second
 * passes. Encoder tests take the expected value from Tool's own packet, turned into the same UUID
 * text by command().
 */
package com.norvoria.ble_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.alllink.encodelib.Tool;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each method on the channel, driven through the example's host code. */
@RunWith(RobolectricTestRunner.class)
public class BlePluginTest {
    /**
     * ARGS writes TYPE, VAR1 and VAR2 in decimal (0x0102 is 258, 0x12345678 is 305419896,
     * 0x03040506 is 50595078), and the table writes VAR3 to VAR5 as 1800, 2314 and 185339150, so
     * the channel call and the direct Tool call encode the same numbers.
     */
    private static final int TYPE = 0x0102;
    private static final int VAR1 = 0x12345678;
    private static final int VAR2 = 0x03040506;
    private static final short VAR3 = 0x0708;
    private static final short VAR4 = 0x090A;
    private static final int VAR5 = 0x0B0C0D0E;
    private static final String ARGS = "type=258,var1=305419896,var2=50595078";

    @Test
    public void registerWithAnswersOnTheChannelAndAddsTheResultListener() {
        // Registering must add exactly one activity-result listener, the one that later gets the
        // answer to the enable request.
        ExampleHost host = new ExampleHost("on", true);
        assertEquals(1, host.listeners.size());
        assertEquals("success true", host.call("isAvailable"));
    }

    @Test
    public void isOnTellsWhetherBluetoothIsOn() {
        assertEquals("success true", new ExampleHost("on", true).call("isOn"));
        assertEquals("success false", new ExampleHost("off", true).call("isOn"));
    }

    @Test
    public void openAllowedStartsTheEnableRequestAndAnswersTrue() {
        ExampleHost host = new ExampleHost("off", true);
        // ExampleHost turns the adapter on and answers the started request with RESULT_OK, and
        // only then does the plugin answer true.
        assertEquals("success true", host.call("open"));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.started.get(0).getAction());
    }

    @Test
    public void openRefusedAnswers81AndOtherRequestCodesAreLeftAlone() {
        ExampleHost host = new ExampleHost("off", false);
        // The user's refusal comes back to the plugin as an error with code 81.
        assertTrue(host.call("open").startsWith("error 81 "));
        // A second result for request 81 after the call was answered must not answer it again, so
        // answer still holds the error.
        host.activityResult(81, Activity.RESULT_OK);
        assertTrue(host.answer.startsWith("error 81 "));
    }

    @Test
    public void startAdvertisingPutsTheListOnAirForTheBurstThenNothing() {
        ExampleHost host = new ExampleHost("on", true);
        // The data argument becomes the list [1234, ABCD], and nothing is answered before the call
        // returns. The burst must show that list's UUIDs and end with no advertisement at all.
        assertEquals("no answer", host.call("startAdvertising:data=1234/ABCD"));
        assertEquals(Arrays.asList("1234 ABCD", "nothing"), host.burst());
    }

    @Test
    public void eachEncoderPutsItsCommandOnAirBesideTheGivenList() {
        ExampleHost host = new ExampleHost("on", true);
        Object[][] table = {
            {"blevbBinding:" + ARGS + ",flag=true", Tool.blevbBinding(TYPE, VAR1, VAR2, true)},
            {"blevbLampOnOff:" + ARGS + ",flag=true", Tool.blevbLampOnOff(TYPE, VAR1, VAR2, true)},
            {"blevbAidOnOff:" + ARGS + ",flag=true", Tool.blevbAidOnOff(TYPE, VAR1, VAR2, true)},
            {"blevbDimming:" + ARGS + ",var3=1800,var4=2314", Tool.blevbDimming(TYPE, VAR1, VAR2, VAR3, VAR4)},
            {"blevbDimmingNight:" + ARGS, Tool.blevbDimmingNight(TYPE, VAR1, VAR2)},
            {"blevbRgbAuto:" + ARGS + ",flag=true", Tool.blevbRgbAuto(TYPE, VAR1, VAR2, true)},
            {"blevbRgbSwitch:" + ARGS + ",var3=1800,var4=2314,var5=185339150",
                Tool.blevbRgbSwitch(TYPE, VAR1, VAR2, VAR3, VAR4, VAR5)},
            {"blevbFanSpeed:" + ARGS + ",var3=1800,var4=2314", Tool.blevbFanSpeed(TYPE, VAR1, VAR2, VAR3, VAR4)},
            {"blevbVentilation:" + ARGS + ",var3=1800", Tool.blevbVentilation(TYPE, VAR1, VAR2, VAR3)},
            {"blevbFanMode:" + ARGS + ",var3=1800", Tool.blevbFanMode(TYPE, VAR1, VAR2, VAR3)},
            {"blevbWindDircOnOff:" + ARGS + ",flag=true", Tool.blevbWindDircOnOff(TYPE, VAR1, VAR2, true)},
            {"blevbWarmOnOff:" + ARGS + ",var3=1800,flag=true", Tool.blevbWarmOnOff(TYPE, VAR1, VAR2, VAR3, true)},
            {"blevbSwingOnOff:" + ARGS + ",flag=true", Tool.blevbSwingOnOff(TYPE, VAR1, VAR2, true)},
            {"blevbTemperature:" + ARGS + ",var3=1800,var4=2314", Tool.blevbTemperature(TYPE, VAR1, VAR2, VAR3, VAR4)},
            {"blevbTimingClose:" + ARGS + ",var3=1800", Tool.blevbTimingClose(TYPE, VAR1, VAR2, VAR3)},
            {"blevbRgbOnOff:" + ARGS + ",opened=1800", Tool.blevbRgbOnOff(TYPE, VAR1, VAR2, VAR3)},
            {"blevbGenericOnOff:" + ARGS + ",flag=true", Tool.blevbGenericOnOff(TYPE, VAR1, VAR2, true)},
        };
        for (int row = 0; row < table.length; row++) {
            // Each row's list is different, so a stale advertisement from an earlier row can't
            // match; row 10 sends data=000A.
            String list = String.format("%04X", row);
            assertEquals("no answer", host.call(table[row][0] + ",data=" + list));
            // Both the command and the list must each be the latest advertisement at some point
            // within a second.
            assertOnAir(host, table[row][0] + " slot 1", command((byte[]) table[row][1]));
            assertOnAir(host, table[row][0] + " slot 0", list);
        }
    }

    @Test
    public void bluetoothTurnedOnAfterRegistrationStillAdvertises() {
        ExampleHost host = new ExampleHost("off", true);
        // The adapter starts off, and open turns it on through the simulated user; a command sent
        // after that must still reach the advertiser.
        host.call("open");
        host.call("blevbRgbOnOff:" + ARGS + ",opened=1800");
        assertOnAir(host, "blevbRgbOnOff", command(Tool.blevbRgbOnOff(TYPE, VAR1, VAR2, VAR3)));
    }

    @Test
    public void getLibVersionAnswersTheLibrarysVersion() {
        assertEquals("success " + Tool.blevbGetLibVersion(), new ExampleHost("on", true).call("blevbGetLibVersion"));
    }

    @Test
    public void stopAdvertisingStopsBothAdvertisements() {
        ExampleHost host = new ExampleHost("on", true);
        host.call("startAdvertising:data=1234");
        // A count of 2 means both advertisements are on; stopAdvertising must take both down
        // before it answers.
        assertTrue(ExampleHost.waitUntil(() -> host.advertiser().getAdvertisementRequestCount() == 2, 1000));
        assertEquals("success true", host.call("stopAdvertising"));
        assertEquals(0, host.advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void launchOpensTheStorePageOfTheGivenOrOwnApp() {
        ExampleHost host = new ExampleHost("on", true);
        // The first call opens that app's store page; the call without arguments opens the
        // activity's own package. Both pages are started without a result, so ExampleHost records
        // them but sends no activity result.
        host.call("launch:android_id=com.example.lamp");
        host.call("launch");
        List<Intent> started = host.started;
        assertEquals(Intent.ACTION_VIEW, started.get(0).getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.lamp", started.get(0).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=" + host.activity.getPackageName(),
            started.get(1).getDataString());
    }

    @Test
    public void unknownMethodsAreNotImplemented() {
        assertEquals("notImplemented", new ExampleHost("on", true).call("scan"));
    }

    @Test
    public void deviceWithoutBluetoothRegistersAndRefusesAllButIsAvailable() {
        // With none, the default adapter is null: isAvailable still answers false and other
        // methods answer the bluetooth_unavailable error.
        ExampleHost host = new ExampleHost("none", true);
        assertEquals("success false", host.call("isAvailable"));
        assertTrue(host.call("isOn").startsWith("error bluetooth_unavailable "));
    }

    /** Waits until the advertisement that went on air last is the expected one. */
    private static void assertOnAir(ExampleHost host, String what, String expected) {
        // On a timeout, the assert compares against what is on air now, so the failure shows it;
        // when seen, it compares expected with itself.
        boolean seen = ExampleHost.waitUntil(() -> expected.equals(ExampleHost.uuids(host.lastOnAir())), 1000);
        assertEquals(what, expected, seen ? expected : ExampleHost.uuids(host.lastOnAir()));
    }

    /** Bytes 5..30 of the packet as 13 16-bit UUIDs, the two bytes of each swapped. */
    private static String command(byte[] packet) {
        StringBuilder uuids = new StringBuilder();
        // i runs 5, 7, ... 29, giving 13 pairs over bytes 5 to 30. Each pair is printed high byte
        // first, because the packet stores each 16-bit UUID low byte first.
        for (int i = 5; i < 31; i += 2) {
            // %X prints a negative byte as unsigned, so every byte is two digits. With Tool's
            // blevbRgbOnOff packet, bytes 5 and 6 are 10 and 00 and give 0010; bytes 7 and 8 are
            // 00 and 01 and give 0100.
            uuids.append(String.format(i == 5 ? "%02X%02X" : " %02X%02X", packet[i + 1], packet[i]));
        }
        return uuids.toString();
    }
}
