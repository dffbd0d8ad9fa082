/*
 * Keeps a single Bluetooth LE client and uses it to send one two-part command to a door device,
 * and builds the framed byte commands it sends. sendCommand stores the two frames, picks a random
 * address from the given set, connects, and registers a status listener. Once connected, the
 * listener turns on notifications on the second characteristic and writes both frames to the
 * first. A reply of type 0x21, 0x31 or 0x32, or a 6 second timeout, disconnects and clears the
 * shared state. A reply also advances the frame number and reports success or failure to the
 * callback held by OpenCallbackHolder.
 */
package com.dalrevia.jiarbleaar.bluetooth;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.dalrevia.jiarbleaar.SDKCallback;
import com.dalrevia.jiarbleaar.bean.Device;
import com.dalrevia.jiarbleaar.holder.DevicesHolder;
import com.dalrevia.jiarbleaar.holder.OpenCallbackHolder;
import com.dalrevia.jiarbleaar.holder.ScanCallbackHolder;
import com.dalrevia.jiarbleaar.holder.ScanStatus;
import com.dalrevia.jiarbleaar.service.BluetoothLeService;
import com.dalrevia.jiarbleaar.util.EncreptUitls;
import com.dalrevia.jiarbleaar.util.StringUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.json.JSONObject;

/**
 * @desc 蓝牙Client管理类
 */
public class BluethoothClientManager {

    public static final String EXTRA_DATA = "wauwau.door.EXTRA_DATA";
    /**
     * Writes go to the first characteristic in CHARACTERS and replies arrive as notifications on
     * the second, both under this service.
     */
    public final static UUID PRIMARY_SERVICE = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    public final static UUID[] CHARACTERS = {UUID.fromString("00001001-0000-1000-8000-00805f9b34fb"), UUID.fromString("00001002-0000-1000-8000-00805f9b34fb")};
    private static final String TAG = BluethoothClientManager.class.getName();
    private static volatile BluethoothClientManager mManager;
    /**
     * Frame sequence number placed in byte 2 of every frame built by getCmd; it is static, so all
     * frames share it, and it advances only when a reply is handled.
     */
    private static byte runningWaterNum = 0x00;    //流水号
    private static Random random = new Random();
    private Context mContext;
    private BluetoothClient mClient;
    private BleConnectStatusListenterImpl mBleConnectStatusListenter;
    /**
     * Created with no looper argument, so it runs timeouts on the looper of the thread that first
     * builds the manager.
     */
    private Handler mHandler = new Handler();
    private int index = 0;
    /**
     * Set by the timeout so that a connect event arriving afterwards disconnects instead of
     * writing.
     */
    private boolean isOutTime = false;
    private boolean mConnected = false;
    /**
     * Frames waiting to be written on connect; cleared when a reply arrives, so a later reconnect
     * does not resend them.
     */
    private byte[] by1;
    private byte[] by2;
    /**
     * Addresses of the current command; index points at the one in use, and an empty list means no
     * command is active.
     */
    private List<String> currentMacs = new ArrayList<>();

    /**
     * Turns Bluetooth on if it is off, without waiting for the result.
     */
    private BluethoothClientManager(Context context) {
        mContext = context;
        mClient = new BluetoothClient(mContext);
        if (!mClient.isBluetoothOpened()) {
            mClient.openBluetooth();
        }
    }

    public byte[] getBy1() {
        return by1;
    }

    public BluethoothClientManager setBy1(byte[] by1) {
        this.by1 = by1;
        return this;
    }

    public byte[] getBy2() {
        return by2;
    }

    public BluethoothClientManager setBy2(byte[] by2) {
        this.by2 = by2;
        return this;
    }

    public BluetoothClient getClient() {
        return mClient;
    }

    /**
     * Double-checked lazy creation on a volatile field; only the context from the first call is
     * kept, and later calls ignore theirs.
     */
    public static BluethoothClientManager getInstance(Context context) {
        if (mManager == null) {
            synchronized (BluethoothClientManager.class) {
                if (mManager == null) {
                    mManager = new BluethoothClientManager(context);
                }
            }
        }
        return mManager;
    }

    /**
     * The set's iteration order decides list positions, so the choice depends on the random index,
     * not on order. An empty set clears the previous state and starts nothing, with no timeout
     * posted.
     */
    public void sendCommand(HashSet<String> macs, byte[] by1, byte[] by2) {
        // A command still waiting for its reply ends here as its timeout would end it, so that
        // timeout cannot fire on this command and the listener moves to the newly chosen mac.
        mHandler.removeCallbacksAndMessages(null);
        if (currentMacs.size() > 0) {
            mClient.disconnect(currentMacs.get(index));
            mClient.unregisterConnectStatusListener(currentMacs.get(index), mBleConnectStatusListenter);
            mBleConnectStatusListenter = null;
        }
        isOutTime = false;
        currentMacs.clear();
        for (String mac : macs) {
            currentMacs.add(mac);
        }
        setBy1(by1);
        setBy2(by2);
        if (currentMacs.size() > 0) {
            // With several addresses the new index differs from the last one, so a repeated
            // command tries another device.
            index = randomIndex(currentMacs.size());
            connectDevice(currentMacs.get(index));

            // The listener is registered only when none exists, and only on the chosen mac. The
            // timeout, a reply or the next command clears it so the next command registers again.
            if (mBleConnectStatusListenter == null) {
                mBleConnectStatusListenter = new BleConnectStatusListenterImpl();
                mClient.registerConnectStatusListener(currentMacs.get(index), mBleConnectStatusListenter);
            }

            //设置定时6秒后关闭蓝牙连接
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Marking the timeout first lets a connect event that is already queued see it
                    // and disconnect.
                    isOutTime = true;
                    mClient.disconnect(currentMacs.get(index));
                    mClient.unregisterConnectStatusListener(currentMacs.get(index), mBleConnectStatusListenter);
                    mBleConnectStatusListenter = null;
                    currentMacs.clear();
                }
            }, 6000);
        }
    }

    /**
     * 连接列表随机一个下标（多个设备时与上次下标不同）
     */
    private int randomIndex(int length) {
        // Draws until the result differs from the stored index. If the stored index is beyond the
        // new length, the first draw is accepted. Example: length 3, last index 1, draws 1 then 2
        // give 2.
        if (length > 1) {
            int index;
            do {
                index = random.nextInt(length);
            } while (index == this.index);
            return index;
        } else {
            return 0;
        }
    }

    /**
     * 连接单个设备
     */
    private void connectDevice(final String mac) {
        try {
            // The response only logs; the writes are started by the status listener, not here.
            BleConnectResponse response = new BleConnectResponse() {
                @Override
                public void onResponse(int code, BleGattProfile data) {
                    if (0 == code) {
                        Log.i(TAG, "连接操作成功！" + mac);
                    }
                }
            };
            BleConnectOptions options = new BleConnectOptions.Builder()
                    .setConnectRetry(3)   // 连接如果失败重试3次
                    .setConnectTimeout(20000)   // 连接超时20s
                    .setServiceDiscoverRetry(3)  // 发现服务如果失败重试3次
                    .setServiceDiscoverTimeout(10000)  // 发现服务超时10s
                    .build();
            mClient.connect(mac, options, response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Status 16 counts as connected. Any other status reconnects to the same address, so a dropped
     * link keeps retrying until the timeout, a reply or the next command ends it.
     */
    private class BleConnectStatusListenterImpl extends BleConnectStatusListener {

        @Override
        public void onConnectStatusChanged(final String mac, final int status) {
            if (status == 16) {
                Log.i(TAG, "mac:" + mac + "已连接");
            }
            // Stored on the outer manager so the last reported state is visible outside the
            // listener.
            mConnected = status == 16;
            if (isOutTime) {
                mClient.disconnect(mac);
            } else {
                if (mConnected) {
                    //如果连接上之后，则进行数据写操作
                    if (BluethoothClientManager.this.getBy1() != null && !isOutTime) {
                        writeData(mac, BluethoothClientManager.this.getBy1(), BluethoothClientManager.this.getBy2());
                    }
                } else {
                    connectDevice(mac);
                }
            }
        }
    }

    /**
     * Parses reply frames in the getCmd layout: byte 3 is the type, byte 4 the content length, and
     * the content starts at byte 5. Frames from other characteristics or shorter than their stated
     * length are ignored.
     */
    private BleNotifyResponse mBleNotifyResponse = new BleNotifyResponse() {
        @Override
        public void onNotify(UUID service, UUID character, byte[] value) {

            if (PRIMARY_SERVICE.toString().equals(service.toString())
                    && CHARACTERS[1].toString().equals(character.toString())) {
                if (value == null) {
                    return;
                }
                if (value.length <= 4) {
                    return;
                }
                int type = value[3];
                int len = value[4];
                if (value.length < 5 + len) {
                    return;
                }
                byte[] datas = new byte[len];
                System.arraycopy(value, 5, datas, 0, len);
                // Only these three types finish a command; other notified types leave the
                // connection and timeout running.
                if (0x21 == type || 0x31 == type || 0x32 == type) {
                    mHandler.removeCallbacksAndMessages(null);
                    if (currentMacs.size() > 0) {
                        mClient.disconnect(currentMacs.get(index));
                        mClient.unregisterConnectStatusListener(currentMacs.get(index), mBleConnectStatusListenter);
                        currentMacs.clear();
                    }
                    mBleConnectStatusListenter = null;
                    by1 = null;
                    by2 = null;

                    // The byte wraps from 127 to -128 on increment, and -128 % 128 is 0, so the
                    // number cycles 0 to 127.
                    runningWaterNum++;
                    runningWaterNum = (byte) (runningWaterNum % 128);

                    SDKCallback callback = OpenCallbackHolder.getOpenCallbackHolder().getScanCallback();
                    if (null == callback) {
                        return;
                    }
                    // A first content byte of zero means success, reported as an empty JSON
                    // object. Any other value is sent as its signed decimal text, e.g. 0x05 gives
                    // "5" and 0x85 gives "-123".
                    if (datas[0] == 0x00) {
                        callback.onSuccess(new JSONObject().toString());
                    } else {
                        String errorCode = datas[0] + "";
                        callback.onFailed(errorCode);
                    }
                }
            }
        }

        @Override
        public void onResponse(int code) {
            if (0 == code) {
                Log.i(TAG, "notify注册成功");
            }
        }
    };

    /**
     * Notifications are requested before writing so the reply is not missed. The second frame is
     * written only after the first write reports code 0, so the device receives them in order.
     */
    private void writeData(final String mac, final byte[] by1, final byte[] by2) {
        mClient.notify(mac, PRIMARY_SERVICE, CHARACTERS[1], mBleNotifyResponse);
        mClient.write(mac, PRIMARY_SERVICE, CHARACTERS[0], by1, new BleWriteResponse() {
            @Override
            public void onResponse(int code) {
                if (0 == code) {
                    Log.i(TAG, "第一次 write 成功");
                    mClient.write(mac, PRIMARY_SERVICE, CHARACTERS[0], by2, new BleWriteResponse() {
                        @Override
                        public void onResponse(int code) {
                            if (0 == code) {
                                Log.i(TAG, "第二次 write 成功");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * @param context
     * @param scanDuration   扫描持续时间
     * @param adjustableRssi 可调节的rssi
     * @param doors          门禁
     * @param callback       回调接口
     */
    public void scan(Context context, int scanDuration, int adjustableRssi, List<Device> doors, SDKCallback callback) {
        // Passes settings to BluetoothLeService through static fields and holders, so they must be
        // set before the service starts. The duration is given in seconds and stored in
        // milliseconds, e.g. 5 becomes 5000.
        mContext = context;
        ScanCallbackHolder.getScanCallbackHolder().setScanCallback(callback);
        DevicesHolder.getDevicesHolder().setDevices(doors);
        BluetoothLeService.scanDuration = scanDuration * 1000;
        BluetoothLeService.adjustValue = adjustableRssi;
        ScanStatus.setIsScaning(true);
        mContext.startService(new Intent(mContext, BluetoothLeService.class));
    }

    public void stopScan(Context context, SDKCallback callback) {
        ScanStatus.setIsScaning(false);
        context.stopService(new Intent(context, BluetoothLeService.class));
        // Success is reported right after the stop request, with an empty JSON object.
        callback.onSuccess(new JSONObject().toString());
    }

    /****************************************************
     * 命令生成 Start
     ****************************************************/

    /**
     * @param functionByte 功能代码
     * @param cmd          内容
     */
    public byte[] getCmd(byte functionByte, byte[] cmd) {
        // Frame layout is F2, 80, sequence, function, length, content, checksum, F3, i.e. 7 bytes
        // plus the content. Example: 2 content bytes give 9 bytes, with the checksum at index 7.
        // The length byte holds only the low 8 bits of the content length.
        if (cmd == null) {
            return new byte[0];
        }
        byte[] data = new byte[7 + cmd.length];

        //帧头1字节（0xF2）
        data[0] = (byte) 0xF2;
        //启动标识1字节（0x80）
        data[1] = (byte) 0x80;
        //帧序号1字节(递增，范围0到127)
        data[2] = runningWaterNum;
        //功能代码1字节
        data[3] = functionByte;
        //数据包长度1字节，即后面内容数据包长度
        data[4] = (byte) cmd.length;
        for (int i = 0; i < cmd.length; i++) {
            data[5 + i] = cmd[i];
        }

        //求出数据包的校验码，异或算法，不含帧头、校验码和帧尾
        byte[] tempChkByte = new byte[data.length - 3];
        // Copies indices 1 up to the last content byte, so the XOR covers start marker, sequence,
        // function, length and content but not the header, checksum or tail.
        for (int i = 0; i < tempChkByte.length; i++) {
            tempChkByte[i] = data[i + 1];
        }
        byte chk = getCHK(tempChkByte);

        //CHK校验1字节，包括（启动标识到数据内容）的异或校验码
        data[data.length - 2] = chk;

        //帧尾1字节（0xF3）
        data[data.length - 1] = (byte) 0xF3;

        return data;
    }

    /**
     * Returns 10 bytes: 0x00, the 4-byte id, a zero byte, 3 encrypted bytes, and the first byte of
     * the hex-decoded qian. Invalid input or a short cipher result returns the array with the
     * later fields still zero.
     */
    public byte[] getOpenDoor(byte[] id, String qian, String miYao) throws Exception {
        byte[] data = new byte[10];
        if (id == null || qian == null || id.length != 4) {
            return data;
        }
        //增值服务0x00
        data[0] = 0x00;
        for (int i = 0; i < 4; i++) {
            data[i + 1] = id[i];
        }

        byte[] tempByte = new byte[6];
        // The first 6 bytes, the trailing zero included, are hex-encoded and encrypted with miYao
        // and qian.
        System.arraycopy(data, 0, tempByte, 0, tempByte.length);
        String hexStr = StringUtils.bytes2hex02(tempByte);
        byte[] encres = EncreptUitls.encrypt(hexStr, miYao, qian);

        if (encres == null || encres.length < 4) {
            return data;
        } else {
            int k;
            // k selects the start of the last 16-byte block, e.g. length 32 gives k = 1 and bytes
            // 16 to 18, and length 16 gives k = 0 and bytes 0 to 2.
            if (encres.length % 16 == 0) {
                k = encres.length / 16 - 1;
            } else {
                k = encres.length / 16;
            }
            data[6] = encres[k * 16];
            data[7] = encres[k * 16 + 1];
            data[8] = encres[k * 16 + 2];
        }
        byte[] qianb = StringUtils.hexStringToByte(qian);
        data[9] = qianb[0];
        return data;
    }

    /**
     * Returns 9 plus n bytes for n floor bytes: 0x00, the 4-byte user id, the floor bytes, 3
     * encrypted bytes and the first byte of the hex-decoded qian. Null floors give an empty array;
     * other invalid input gives the zero-filled array.
     */
    public byte[] getOpenFloor(byte[] userId, byte[] floorBytes, String qian, String miYao) throws Exception {
        if (floorBytes == null) {
            return new byte[0];
        }
        byte[] data = new byte[9 + floorBytes.length];
        if (userId == null || qian == null || userId.length != 4 || floorBytes.length < 3) {
            return data;
        }
        //增值服务0x00
        data[0] = 0x00;
        for (int i = 0; i < 4; i++) {
            data[i + 1] = userId[i];
        }
        for (int i = 0; i < floorBytes.length; i++) {
            data[5 + i] = floorBytes[i];
        }

        // Unlike getOpenDoor, only the id and floor bytes are encrypted, with no extra zero byte,
        // e.g. 3 floors give 8 bytes.
        byte[] tempByte = new byte[5 + floorBytes.length];
        System.arraycopy(data, 0, tempByte, 0, tempByte.length);
        String hexStr = StringUtils.bytes2hex02(tempByte);

        byte[] encres = EncreptUitls.encrypt(hexStr, miYao, qian);
        if (encres == null) {
            return data;
        } else {
            int k;
            if (encres.length % 16 == 0) {
                k = encres.length / 16 - 1;
            } else {
                k = encres.length / 16;
            }
            // The same last-block choice as getOpenDoor, written into the four bytes before the
            // end.
            data[data.length - 4] = encres[k * 16];
            data[data.length - 3] = encres[k * 16 + 1];
            data[data.length - 2] = encres[k * 16 + 2];
        }
        byte[] qianb = StringUtils.hexStringToByte(qian);
        data[data.length - 1] = qianb[0];
        return data;
    }

    /**
     * 异或 校验码
     **/
    public static byte getCHK(byte[] data) {
        // Null or empty input gives 0. Example: 0x80 XOR 0x01 XOR 0x02 gives 0x83.
        byte r = 0x00;
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                r ^= data[i];
            }
        }
        return r;
    }
    /****************************************************
     * 命令生成 End
     ****************************************************/
}
