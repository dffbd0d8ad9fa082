/*
 * Stand-in for the BluetoothKit BLE library, which no reachable registry serves: only the
 * members that this SDK calls, written from those calls.
 */
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

/**
 * A BLE client over Android's BluetoothAdapter (LE search) and BluetoothGatt (connections).
 * GATT events are handled on the main looper, and each connection runs one GATT operation at a
 * time, in the order they were asked for.
 */
public class BluetoothClient {

    private static final int SUCCESS = 0;
    private static final int FAILED = -1;
    private static final int STATUS_CONNECTED = 16;
    private static final int STATUS_DISCONNECTED = 32;
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> mConnections = new HashMap<>();
    private final Map<String, Set<BleConnectStatusListener>> mListeners = new HashMap<>();
    private volatile BluetoothAdapter.LeScanCallback mScanCallback;
    private SearchResponse mSearchResponse;
    private final Runnable mSearchTimeUp = () -> {
        SearchResponse response = mSearchResponse;
        if (endSearch()) {
            response.onSearchStopped();
        }
    };

    public BluetoothClient(Context context) {
        mContext = context;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothOpened() {
        return adapter().isEnabled();
    }

    public boolean openBluetooth() {
        return adapter().enable();
    }

    /**
     * Ends a search in progress, then scans for LE advertisements for the request's duration.
     */
    public void search(SearchRequest request, final SearchResponse response) {
        stopSearch();
        mSearchResponse = response;
        mScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                if (mScanCallback == this) {
                    response.onDeviceFounded(new SearchResult(device, rssi, scanRecord));
                }
            }
        };
        response.onSearchStarted();
        adapter().startLeScan(mScanCallback);
        mHandler.postDelayed(mSearchTimeUp, request.getDuration());
    }

    public void stopSearch() {
        SearchResponse response = mSearchResponse;
        if (endSearch()) {
            response.onSearchCanceled();
        }
    }

    private boolean endSearch() {
        if (mScanCallback == null) {
            return false;
        }
        adapter().stopLeScan(mScanCallback);
        mHandler.removeCallbacks(mSearchTimeUp);
        mScanCallback = null;
        mSearchResponse = null;
        return true;
    }

    /**
     * Connects and discovers the services; a connection already there for the mac is closed
     * first, without a status.
     */
    public void connect(String mac, BleConnectOptions options, BleConnectResponse response) {
        Connection connection = new Connection(mac, options, response);
        Connection old = mConnections.put(mac, connection);
        if (old != null) {
            old.close();
        }
        connection.connectTry();
    }

    public void disconnect(String mac) {
        Connection connection = mConnections.remove(mac);
        if (connection != null) {
            connection.close();
            dispatchStatus(mac, STATUS_DISCONNECTED);
        }
    }

    public void registerConnectStatusListener(String mac, BleConnectStatusListener listener) {
        mListeners.computeIfAbsent(mac, key -> new LinkedHashSet<>()).add(listener);
    }

    public void unregisterConnectStatusListener(String mac, BleConnectStatusListener listener) {
        Set<BleConnectStatusListener> listeners = mListeners.get(mac);
        if (listeners != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Reaches the listeners registered for the mac when the post runs.
     */
    private void dispatchStatus(final String mac, final int status) {
        mHandler.post(() -> {
            Set<BleConnectStatusListener> listeners = mListeners.get(mac);
            if (listeners != null) {
                for (BleConnectStatusListener listener : new ArrayList<>(listeners)) {
                    listener.onConnectStatusChanged(mac, status);
                }
            }
        });
    }

    public void notify(String mac, UUID service, UUID character, final BleNotifyResponse response) {
        operate(mac, service, character, (connection, characteristic) -> {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
            if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
                return false;
            }
            connection.notifies.put(characteristic, response);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            return connection.gatt.writeDescriptor(descriptor);
        }, response::onResponse);
    }

    public void write(String mac, UUID service, UUID character, final byte[] value, BleWriteResponse response) {
        operate(mac, service, character, (connection, characteristic) -> {
            characteristic.setValue(value);
            return connection.gatt.writeCharacteristic(characteristic);
        }, response::onResponse);
    }

    private void operate(String mac, final UUID service, final UUID character,
                         final BiPredicate<Connection, BluetoothGattCharacteristic> start, IntConsumer done) {
        final Connection connection = mConnections.get(mac);
        if (connection == null || connection.profile == null) {
            done.accept(FAILED);
            return;
        }
        connection.enqueue(() -> {
            BluetoothGattService gattService = connection.gatt.getService(service);
            BluetoothGattCharacteristic characteristic =
                    gattService == null ? null : gattService.getCharacteristic(character);
            return characteristic != null && start.test(connection, characteristic);
        }, done);
    }

    private class Connection extends BluetoothGattCallback {

        final String mac;
        final BleConnectOptions options;
        final BleConnectResponse response;
        final Map<BluetoothGattCharacteristic, BleNotifyResponse> notifies = new HashMap<>();
        final LinkedList<Runnable> pending = new LinkedList<>();
        final Runnable timeUp = this::tryFailed;
        BluetoothGatt gatt;
        BleGattProfile profile;
        boolean discovering;
        int connectTries;
        int discoverTries;
        IntConsumer current;

        Connection(String mac, BleConnectOptions options, BleConnectResponse response) {
            this.mac = mac;
            this.options = options;
            this.response = response;
        }

        void connectTry() {
            gatt = adapter().getRemoteDevice(mac).connectGatt(mContext, false, this);
            startTimer(options.getConnectTimeout());
        }

        void discoverTry() {
            startTimer(options.getServiceDiscoverTimeout());
            if (!gatt.discoverServices()) {
                tryFailed();
            }
        }

        void startTimer(int ms) {
            mHandler.removeCallbacks(timeUp);
            if (ms > 0) {
                mHandler.postDelayed(timeUp, ms);
            }
        }

        /**
         * A failed discovery is tried again on the same GATT, a failed connect on a new one, as
         * often as the options say; then the connect answers a failure.
         */
        void tryFailed() {
            if (discovering && discoverTries++ < options.getServiceDiscoverRetry()) {
                discoverTry();
            } else if (!discovering && connectTries++ < options.getConnectRetry()) {
                close();
                connectTry();
            } else {
                mConnections.remove(mac, this);
                close();
                response.onResponse(FAILED, null);
            }
        }

        void close() {
            mHandler.removeCallbacks(timeUp);
            gatt.disconnect();
            gatt.close();
        }

        boolean isCurrent(BluetoothGatt g) {
            return g == gatt && mConnections.get(mac) == this;
        }

        void enqueue(final BooleanSupplier start, final IntConsumer done) {
            pending.add(() -> {
                current = done;
                if (!start.getAsBoolean()) {
                    finish(FAILED);
                }
            });
            if (current == null) {
                pending.poll().run();
            }
        }

        void finish(int code) {
            IntConsumer done = current;
            current = null;
            if (done != null) {
                done.accept(code);
            }
            if (current == null && !pending.isEmpty()) {
                pending.poll().run();
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            mHandler.post(() -> {
                if (!isCurrent(g)) {
                    return;
                }
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    discovering = true;
                    discoverTry();
                } else if (profile != null) {
                    disconnect(mac);
                } else {
                    discovering = false;
                    tryFailed();
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            mHandler.post(() -> {
                if (!isCurrent(g) || !discovering) {
                    return;
                }
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    tryFailed();
                    return;
                }
                mHandler.removeCallbacks(timeUp);
                discovering = false;
                profile = new BleGattProfile(gatt.getServices());
                response.onResponse(SUCCESS, profile);
                dispatchStatus(mac, STATUS_CONNECTED);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            operationDone(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            operationDone(g, status);
        }

        private void operationDone(final BluetoothGatt g, final int status) {
            mHandler.post(() -> {
                if (isCurrent(g)) {
                    finish(status == BluetoothGatt.GATT_SUCCESS ? SUCCESS : FAILED);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, final BluetoothGattCharacteristic characteristic,
                                            final byte[] value) {
            mHandler.post(() -> {
                BleNotifyResponse notify = notifies.get(characteristic);
                if (isCurrent(g) && notify != null) {
                    notify.onNotify(characteristic.getService().getUuid(), characteristic.getUuid(), value);
                }
            });
        }
    }
}
