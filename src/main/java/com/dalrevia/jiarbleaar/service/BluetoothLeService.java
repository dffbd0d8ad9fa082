/*
 * Runs a Bluetooth LE search when started and filters each advertisement against the known device
 * list. Each result is hex-encoded and parsed on a pool thread by checkDevice, which builds a
 * devUnique from a fixed window of the record, compares it and the signal strength with
 * DevicesHolder's devices, and records matches in LocalDevicesHolder. The latest match is kept as
 * a small JSON object and handed to the scan callback on the Handler's thread, only while
 * ScanStatus is on. Destroying the service drops pending posts and stops the search.
 */
package com.dalrevia.jiarbleaar.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;
import com.dalrevia.jiarbleaar.SDKCallback;
import com.dalrevia.jiarbleaar.bean.Device;
import com.dalrevia.jiarbleaar.bean.LocalDevice;
import com.dalrevia.jiarbleaar.bluetooth.BluethoothClientManager;
import com.dalrevia.jiarbleaar.factory.ThreadPoolFactory;
import com.dalrevia.jiarbleaar.factory.ThreadPoolProxy;
import com.dalrevia.jiarbleaar.holder.DevicesHolder;
import com.dalrevia.jiarbleaar.holder.LocalDevicesHolder;
import com.dalrevia.jiarbleaar.holder.ScanCallbackHolder;
import com.dalrevia.jiarbleaar.holder.ScanStatus;
import com.dalrevia.jiarbleaar.util.LogUtils;

import java.util.HashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙自动扫描服务
 */
public class BluetoothLeService extends Service {

    /**
     * Bound to the thread that creates the service; posts from pool threads run mRunnable there.
     */
    private Handler mHandler = new Handler();
    private ThreadPoolProxy normalPool;
    /**
     * Reused for every record's hex text, so only the synchronized checkDevice may touch it.
     */
    private StringBuffer hexBuffer = new StringBuffer();
    private StringBuffer addMacSb = new StringBuffer();
    /**
     * Search length in milliseconds; zero means the 6000 ms default applied in autoScan.
     */
    public static int scanDuration;
    /**
     * Added to each device's standard value to form the signal limit in checkDevice.
     */
    public static int adjustValue;
    /**
     * Latest match, written by checkDevice and read by mRunnable; it is never reset, so it
     * survives into later searches.
     */
    private JSONObject lastScanDevice = null;
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            SDKCallback callback = ScanCallbackHolder.getScanCallbackHolder().getScanCallback();
            // Reports only when a callback is set, a match has been recorded and scanning is on;
            // otherwise the post does nothing.
            if (callback != null && lastScanDevice != null && ScanStatus.isScaning()){
                callback.onSuccess(lastScanDevice.toString());
            }
        }
    };
    
    @Override
    public void onCreate() {
        normalPool = ThreadPoolFactory.getNormalPool();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Starts a fresh search, then re-sends the last recorded match after 100 ms, so a restart
        // can report a device found by an earlier search.
        autoScan();
        mHandler.postDelayed(mRunnable,100);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A null token removes every pending post, including queued reports, before the search
        // stops.
        mHandler.removeCallbacksAndMessages(null);
        BluethoothClientManager.getInstance(this).getClient().stopSearch();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 自动扫描
     */
    private void autoScan() {

        // The default is written back into the static field, so later starts reuse 6000 ms.
        if (scanDuration == 0){
            scanDuration = 6 * 1000;
        }
        LogUtils.i("scanDuration", scanDuration + "");
        SearchRequest request = new SearchRequest.Builder().searchBluetoothLeDevice(scanDuration).build();
        // Results arrive through mSearchResponse.
        BluethoothClientManager.getInstance(getApplicationContext()).getClient().search(request, mSearchResponse);
    }

    private SearchResponse mSearchResponse = new SearchResponse() {
        @Override
        public void onSearchStarted() {
            Log.i("way", "onSearchStarted");
            ScanCallbackHolder.getScanCallbackHolder().getScanCallback();
        }

        @Override
        public void onDeviceFounded(final SearchResult device) {
            // Parsing runs on the pool. checkDevice is synchronized because every call reuses the
            // shared buffer hexBuffer.
            normalPool.execute(new Runnable() {
                @Override
                public void run() {
                    checkDevice(device);

                }
            });
        }

        @Override
        public void onSearchStopped() {
            Log.i("way", "onSearchStopped");
        }

        @Override
        public void onSearchCanceled() {
            Log.i("way", "onSearchCanceled");
        }
    };

    /**
     * 进行设备筛选
     */
    private synchronized void checkDevice(SearchResult device) {
        // 清空
        hexBuffer.setLength(0);
        // A result without a scan record is ignored.
        if (device != null && device.scanRecord != null) {
            for (int j = 0; j < device.scanRecord.length; j++) {
                // Each byte becomes two hex digits, so character offset 2n is byte n.
                hexBuffer.append(String.format("%02X", device.scanRecord[j]));
            }
        } else {
            return;
        }

        // 16进制广播数据
        String scanRecord = hexBuffer.toString().toUpperCase();

        // 存在16进制蓝牙广播数据
        int messageStart = scanRecord.indexOf("17FF");
        // A match at an odd offset spans two bytes and is skipped.
        while (messageStart % 2 == 1) {
            messageStart = scanRecord.indexOf("17FF", messageStart + 1);
        }
        // Takes 50 hex characters (25 bytes) starting at the first "17FF" that begins a byte;
        // records too short for that window are skipped.
        if (messageStart >= 0 && scanRecord.length() > 50 && scanRecord.length() >= messageStart + 50) {
            // Offsets below count hex characters within this window: 12-19 project number, 20
            // password digit, 22-25 device number, 26-27 device signal, 28-29 power, 30-37 random
            // number.
            String bleMessage = scanRecord.substring(messageStart, messageStart + 50);
            // 清空
            addMacSb.setLength(0);
            // 版本信息
            bleMessage.substring(8, 10);
            // 项目编号(8位)
            String projectNumber = bleMessage.substring(12, 20);
            // 密码识别(1位)
            String pwdIdentification = bleMessage.substring(20, 21);
            // 设备编号
            String devNumber = bleMessage.substring(22, 26);
            // 设备端信号值
            String deviceRssi = bleMessage.substring(26, 28);
            // 设备电量
            String electricity = bleMessage.substring(28, 30);
            // 激活码随机数
            String randomNumber = bleMessage.substring(30, 38);
            // 设备编号(十进制)
            String decimalDevNumber = "";
            // 16进制转10进制
            try {
                // Four hex digits give 0 to 65535; e.g. "00FF" becomes 255, padded below to
                // "0255", while five-digit values stay as they are.
                int decimalValue = Integer.parseInt(devNumber, 16);
                decimalDevNumber = decimalValue + "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            // 根据设备编号补0
            for (int i = decimalDevNumber.length(); i < 4; i++) {
                decimalDevNumber = "0" + decimalDevNumber;
            }
            // 设备类型
            String devType = "2";
            // A password digit of 2 gives type 1; any other digit gives type 2.
            if("2".equals(pwdIdentification)){
                devType = "1";
            }
            // 设备唯一标识
            String devUnique = projectNumber + devType + decimalDevNumber;

            List<Device> devices = DevicesHolder.getDevicesHolder().getDevices();

            // Nothing can match until a device list has been set.
            if (devices == null || devices.size() == 0) {
                return;
            }

            for (Device dev:devices) {
                // 判断是否有相匹配的设备
                if (devUnique.equals(dev.getDevUnique())) {
                    int rssi = device.rssi;
                    int rssiLimit = dev.getStandardValue() + adjustValue;
                    // Accepted when the signal magnitude is below standard plus adjust; e.g.
                    // standard 70 and adjust 5 give 75, so rssi -68 passes and -80 is rejected.
                    if (rssiLimit > Math.abs(rssi)) {
                        // Stores this advertisement's MAC and the random number followed by the
                        // project number, replacing any entry with the same devUnique and moving
                        // it to the front.
                        LocalDevice localDevice = new LocalDevice();
                        HashSet<String> macSet = new HashSet<>();
                        macSet.add(device.getAddress());
                        localDevice.setMacs(macSet);
                        localDevice.setRandom(randomNumber + projectNumber);
                        localDevice.setDevUnique(devUnique);
                        LocalDevicesHolder.add(localDevice);

                        try {
                            JSONObject devJson = new JSONObject();
                            devJson.put("devUnique", devUnique);
                            devJson.put("devType",devType);
                            // Overwrites the last match and posts an immediate report to the
                            // Handler thread.
                            lastScanDevice = devJson;
                            mHandler.post(mRunnable);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
