/*
 * Runs a scan for two doors of standard value 70 through the manager, the service it starts and
 * the adapter's LE callback, then checks what reaches the SDKCallback and LocalDevicesHolder. A
 * test takes the adapter's callback only after setUp has created and started the service. Each
 * advertisement is followed by draining the pool and the main looper, so results are in before the
 * asserts.
 */
package com.dalrevia.jiarbleaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.dalrevia.jiarbleaar.bean.Device;
import com.dalrevia.jiarbleaar.bean.LocalDevice;
import com.dalrevia.jiarbleaar.bluetooth.BluethoothClientManager;
import com.dalrevia.jiarbleaar.factory.ThreadPoolFactory;
import com.dalrevia.jiarbleaar.holder.LocalDevicesHolder;
import com.dalrevia.jiarbleaar.service.BluetoothLeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Scan and stop scan as an app runs them. The test plays the system (it runs the service that
 * scan starts) and the door (its advertisement).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    static final String MAC = "AA:BB:CC:DD:EE:01";

    private final RecordingCallback callback = new RecordingCallback();
    private Application app;
    private BluethoothClientManager manager;
    private ServiceController<BluetoothLeService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // LocalDevicesHolder is reached statically, so what one test found would otherwise still
        // be there in the next.
        LocalDevicesHolder.clear();
        manager = BluethoothClientManager.getInstance(app);
        manager.scan(app, 5, 5, Arrays.asList(door("1234567810255"), door("1234567810300")), callback);
        // Robolectric records started services without running them, so the test builds
        // BluetoothLeService from the recorded intent and starts it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BluetoothLeService.class.getName(), started.getComponent().getClassName());
        service = Robolectric.buildService(BluetoothLeService.class, started).create().startCommand(0, 1);
    }

    private static Device door(String devUnique) {
        Device door = new Device();
        door.setDevUnique(devUnique);
        door.setStandardValue(70);
        return door;
    }

    /**
     * A scan record whose 0x17 0xFF block holds project number 12345678, password flag 2, the
     * device number, and random number A1B2C3D4.
     */
    static byte[] record(int lengthByte, int devNumber) {
        // Only the length byte and device number vary between tests; the bytes after the 22-byte
        // head stay zero.
        byte[] record = new byte[62];
        // The device number goes in big-endian: 0x00FF gives bytes 00 FF and decimal 255 in
        // devUnique 1234567810255, while 0x0101 (257) matches neither door.
        byte[] head = {0x02, 0x01, 0x06, (byte) lengthByte, (byte) 0xFF, 0x4C, 0x00, 0x01, 0x00,
                0x12, 0x34, 0x56, 0x78, 0x20, (byte) (devNumber >> 8), (byte) devNumber, (byte) 0xC4, 0x64,
                (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4};
        System.arraycopy(head, 0, record, 0, head.length);
        return record;
    }

    private void advertise(BluetoothAdapter.LeScanCallback scanCallback, int rssi, byte[] record) throws Exception {
        scanCallback.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), rssi, record);
        // A marker task queued behind any work the advertisement put on the pool; with one worker
        // running tasks in order, the marker running means that work is done.
        CountDownLatch poolDone = new CountDownLatch(1);
        ThreadPoolFactory.getNormalPool().execute(poolDone::countDown);
        assertTrue(poolDone.await(5, TimeUnit.SECONDS));
        // Then runs what waits on the main looper, where results may have been posted from the
        // pool.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static BluetoothAdapter.LeScanCallback scanCallback() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
    }

    @Test
    public void scanReportsADoorInRange() throws Exception {
        // A -60 signal passes against standard value 70, and 0x00FF names the first door.
        advertise(scanCallback(), -60, record(0x17, 0x00FF));

        assertEquals(1, callback.results.size());
        JSONObject json = new JSONObject(callback.results.get(0));
        assertEquals("1234567810255", json.getString("devUnique"));
        assertEquals("1", json.getString("devType"));
        LocalDevice found = LocalDevicesHolder.getLocalDevices().get(0);
        assertEquals(new HashSet<>(Arrays.asList(MAC)), found.getMacs());
        // The record's four random bytes in hex followed by the project number.
        assertEquals("A1B2C3D412345678", found.getRandom());
        assertEquals("1234567810255", found.getDevUnique());
    }

    @Test
    public void scanReportsNothingForAWeakSignalAnUnknownDoorOrAnotherRecord() throws Exception {
        // Each record differs from the accepted one in one way only: a -80 signal, device number
        // 257, or length byte 0x16.
        advertise(scanCallback(), -80, record(0x17, 0x00FF));
        advertise(scanCallback(), -60, record(0x17, 0x0101));
        advertise(scanCallback(), -60, record(0x16, 0x00FF));

        assertEquals(new ArrayList<String>(), callback.results);
        assertTrue(LocalDevicesHolder.getLocalDevices().isEmpty());
    }

    @Test
    public void stopScanEndsTheSearch() throws Exception {
        // Taken before the stop so the old callback can still be fed afterwards.
        BluetoothAdapter.LeScanCallback scanCallback = scanCallback();
        RecordingCallback stopped = new RecordingCallback();
        manager.stopScan(app, stopped);
        // stopScan answers at once with an empty JSON object and stops the service.
        assertEquals(Arrays.asList("{}"), stopped.results);
        assertEquals(BluetoothLeService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Robolectric only records the stop, so the test destroys the service itself.
        service.destroy();

        // No LE callback stays registered, and an advertisement sent through the old one still
        // reports nothing.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        advertise(scanCallback, -60, record(0x17, 0x00FF));
        assertEquals(new ArrayList<String>(), callback.results);
    }
}
