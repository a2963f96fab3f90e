/*
 * Bluetooth LE session with a camera that frames outgoing requests with Duml, writes them in
 * MTU-sized chunks and feeds incoming notifications through the same parser into a bounded message
 * queue. connect() starts the GATT connection and blocks on the ready latch. The callback chain
 * (MTU request, service discovery, notifications on rx then tx, an arming write) releases that
 * latch on success or failure. connect() then sends a pairing request keyed by a persisted random
 * identity, waits for approval and starts a one-second heartbeat. Incoming frames flagged 0x40 are
 * answered on a single acknowledgement thread, and close() stops both executors and releases the
 * connection.
 */
package local.intervalvlog;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class MimoLink implements AutoCloseable {
    final Context context;
    final Duml parser = new Duml();
    /**
     * Holds up to 256 messages. When full, notification drops the oldest to make room, so a slow
     * reader loses early frames instead of blocking the Bluetooth callback.
     */
    final BlockingQueue<Duml.Message> messages = new LinkedBlockingQueue<>(256);
    final ExecutorService acknowledgements = Executors.newSingleThreadExecutor();
    final Consumer<String> log;
    final ScheduledExecutorService heartbeats = Executors.newSingleThreadScheduledExecutor();
    volatile BluetoothGatt gatt;
    volatile BluetoothGattCharacteristic tx;
    volatile BluetoothGattCharacteristic rx;
    /**
     * write replaces this latch for each chunk, and onCharacteristicWrite counts it down, pairing
     * one write callback with one chunk.
     */
    volatile CountDownLatch writeDone;
    volatile boolean approved;
    volatile boolean closed;
    volatile String failure;
    final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Stays -1 until a set 2 / id 0x80 frame arrives. After that it is 1 when the high bit of that
     * frame's first payload byte is set, and 0 otherwise.
     */
    volatile int recordingState = -1;
    /**
     * 23 is the default ATT MTU before negotiation; onMtuChanged replaces it.
     */
    int mtu = 23;
    /**
     * Sequence numbers start at 0x9000 and are masked to 16 bits when used, so they wrap from
     * 0xFFFF back to 0.
     */
    int descriptorStage, sequence = 0x9000;

    MimoLink(Context appContext, Consumer<String> logger) {
        context = appContext;
        log = logger;
    }

    void connect(String address) throws Exception {
        gatt = context.getSystemService(BluetoothManager.class).getAdapter()
                .getRemoteDevice(address).connectGatt(context, false, callbacks,
                        BluetoothDevice.TRANSPORT_LE);
        // Failure paths also release the latch, so failure is checked even when await returns
        // true.
        if (!ready.await(20, TimeUnit.SECONDS) || failure != null)
            throw new IOException(failure == null ? "连接或配对超时，请检查相机屏幕" : failure);
        send(240, 0, 0x2b, new byte[0]);
        Thread.sleep(250);
        android.content.SharedPreferences state = context.getSharedPreferences("mimo", Context.MODE_PRIVATE);
        // The identity is a random UUID with its dashes removed (32 hex characters). It is
        // generated once and stored in the "mimo" preferences, so later connections present the
        // same value.
        String identity = state.getString("identity", null);
        if (identity == null) {
            identity = UUID.randomUUID().toString().replace("-", "");
            context.getSharedPreferences("mimo", Context.MODE_PRIVATE).edit()
                    .putString("identity", identity).apply();
        }
        Duml.Message response = null;
        // A timed-out pairing request is tolerated if an approval frame has already arrived,
        // because notification sets approved independently of this response.
        try { response = request(7, 7, 0x45, Duml.join(Duml.packed(identity), Duml.packed("osmo")), 8000); }
        catch (IOException error) { if (!approved) throw error; }
        if (response != null) {
            // Reading the reply: a non-zero first byte is a rejection carrying that code, a second
            // byte of 6 is a refusal, and bytes 0 then 1 mean approved. For example {0,6} throws
            // the refusal and {0,1} sets approved; any other reply falls through to waiting for an
            // approval frame.
            if (response.payload.length > 0 && response.payload[0] != 0)
                throw new IOException("相机拒绝连接：" + (response.payload[0] & 0xff));
            if (response.payload.length >= 2 && response.payload[1] == 6)
                throw new IOException("用户在相机上拒绝了配对");
            if (response.payload.length >= 2 && response.payload[0] == 0 && response.payload[1] == 1)
                approved = true;
        }
        if (!approved) {
            log.accept("请在相机上确认新的辅助连接配对提示");
            // Waits up to 45 seconds, polling every 100 ms, and stops early if close() runs.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45);
            while (!approved && System.nanoTime() < deadline && !closed) Thread.sleep(100);
        }
        if (!approved) throw new IOException("辅助会话配对未确认");
        send(240, 0, 0x2b, new byte[]{1, 1});
        Thread.sleep(200);
        byte[] giveControl = new byte[4];
        send(0x1c, 0x53, 0x10, giveControl);
        Thread.sleep(300);
        // Heartbeat starts after one second and repeats every second. Exceptions are swallowed so
        // one failed write does not cancel the schedule.
        heartbeats.scheduleAtFixedRate(() -> {
            try { send(240, 0, 0x2b, new byte[]{1, 1}); } catch (Exception ignored) {}
        }, 1, 1, TimeUnit.SECONDS);
        log.accept("辅助蓝牙会话已建立");
    }

    /**
     * Synchronized so that incrementing the sequence and the chunked write of one frame are not
     * interleaved with another sender. For example, sequence 0x9000 returns id 0x9000 and leaves
     * 0x9001.
     */
    synchronized int send(int receiver, int set, int id, byte[] payload) throws Exception {
        int sequenceId = sequence++ & 0xffff;
        write(tx, Duml.frame(2, receiver, sequenceId, 0x40, set, id, payload),
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        return sequenceId;
    }

    /**
     * Matches a reply by sequence, set, id and the 0x80 flag bit. Any other message polled here is
     * discarded from the queue. Polling in 200 ms steps lets a failure set by a callback end the
     * wait early.
     */
    Duml.Message request(int receiver, int set, int id, byte[] payload, long timeoutMs) throws Exception {
        int sequenceId = send(receiver, set, id, payload);
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (System.nanoTime() < deadline) {
            Duml.Message message = messages.poll(200, TimeUnit.MILLISECONDS);
            if (message != null && message.sequence == sequenceId && message.set == set
                    && message.id == id && (message.flags & 0x80) != 0) return message;
            if (failure != null) throw new IOException(failure);
        }
        throw new IOException(String.format(Locale.US,
                "request_unanswered %02X/%02X", set, id));
    }

    @SuppressWarnings("deprecation")
    synchronized void write(BluetoothGattCharacteristic characteristic, byte[] data, int type)
            throws Exception {
        if (closed || gatt == null || characteristic == null) throw new IOException("辅助连接未就绪");
        // Chunk size is the MTU minus the 3-byte ATT header, but never below 20. With the default
        // MTU of 23 that gives 20 bytes; with 500 negotiated it gives 497.
        int size = Math.max(20, mtu - 3);
        for (int offset = 0; offset < data.length; offset += size) {
            // Each chunk waits up to 3 seconds for its write callback, then 25 ms more, so only
            // one write is outstanding at a time.
            writeDone = new CountDownLatch(1);
            int result = gatt.writeCharacteristic(characteristic,
                    Arrays.copyOfRange(data, offset, Math.min(data.length, offset + size)), type);
            if (result != BluetoothStatusCodes.SUCCESS) throw new IOException("蓝牙发送被拒绝：" + result);
            if (!writeDone.await(3, TimeUnit.SECONDS)) throw new IOException("蓝牙发送超时");
            Thread.sleep(25);
        }
    }

    void notification(byte[] value) {
        parser.accept(value, message -> {
            // A set 7 / id 0x46 frame whose first byte is 1 approves pairing; this is what
            // connect's 45-second wait watches for.
            if (message.set == 7 && message.id == 0x46 && message.payload.length > 0
                    && message.payload[0] == 1) approved = true;
            if (message.set == 2 && message.id == 0x80 && message.payload.length > 0)
                recordingState = (message.payload[0] & 0x80) != 0 ? 1 : 0;
            // Frames with flags exactly 0x40 get a reply that swaps sender and receiver, keeps
            // sequence, set and id, uses flags 0xc0 and echoes the payload; set 0 / id 0x81 gets
            // Duml.appInfo() instead. The reply runs on the executor because write blocks until
            // onCharacteristicWrite fires, which would stall this callback.
            if (message.flags == 0x40) {
                try {
                    acknowledgements.execute(() -> {
                        try {
                            synchronized (MimoLink.this) {
                                boolean identity = message.set == 0 && message.id == 0x81;
                                write(tx, Duml.frame(message.receiver, message.sender,
                                        message.sequence, 0xc0, message.set, message.id,
                                        identity ? Duml.appInfo() : message.payload),
                                        BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            }
                        } catch (Exception ignored) {}
                    });
                } catch (RejectedExecutionException ignored) {}
            }
            if (!messages.offer(message)) { messages.poll(); messages.offer(message); }
        });
    }

    @SuppressWarnings("deprecation")
    final BluetoothGattCallback callbacks = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt connection, int status, int state) {
            if (state == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                log.accept("辅助通道已连接，正在初始化");
                // If the MTU request cannot be started, discovery begins immediately; otherwise
                // onMtuChanged starts it.
                if (!connection.requestMtu(500)) connection.discoverServices();
            } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
                failure = "蓝牙断开：" + status;
                ready.countDown();
            }
        }

        @Override public void onMtuChanged(BluetoothGatt connection, int value, int status) {
            // A failed negotiation falls back to 23, keeping chunks at 20 bytes.
            mtu = status == BluetoothGatt.GATT_SUCCESS ? value : 23;
            connection.discoverServices();
        }

        @Override public void onServicesDiscovered(BluetoothGatt connection, int status) {
            BluetoothGattService service = connection.getService(CameraService.SERVICE);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                failure = "找不到辅助服务";
                ready.countDown();
                return;
            }
            tx = service.getCharacteristic(CameraService.WRITE);
            rx = service.getCharacteristic(CameraService.NOTIFY);
            descriptorStage = 0;
            nextDescriptor();
        }

        // Enables notifications on rx, then tx, then arms the camera and releases connect().
        void nextDescriptor() {
            BluetoothGattCharacteristic characteristic =
                    descriptorStage == 0 ? rx : tx;
            if (characteristic == null) {
                failure = "通知通道不可用";
                ready.countDown();
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CameraService.CCCD);
            if (descriptorStage >= 2 || descriptor == null) {
                // A characteristic without a CCCD descriptor is skipped by advancing the stage.
                // Once the stage reaches 2, both characteristics are done and the arming step
                // runs.
                if (descriptorStage < 2) { descriptorStage++; nextDescriptor(); return; }
                // The arming write runs on its own thread because write blocks until
                // onCharacteristicWrite fires, and it must not hold up the GATT callback thread
                // that calls nextDescriptor.
                new Thread(() -> {
                    try {
                        write(rx, new byte[0], BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        Thread.sleep(200);
                        ready.countDown();
                    } catch (Exception error) { failure = error.getMessage(); ready.countDown(); }
                }, "Camera-arm").start();
                return;
            }
            gatt.setCharacteristicNotification(characteristic, true);
            if (gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != BluetoothStatusCodes.SUCCESS) {
                failure = "开启通知失败";
                ready.countDown();
            }
        }

        @Override public void onDescriptorWrite(BluetoothGatt ignored, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) { failure = "通知配置失败：" + status; ready.countDown(); return; }
            // Each successful descriptor write advances exactly one stage, so rx, tx and the
            // arming step happen in strict order.
            descriptorStage++;
            nextDescriptor();
        }

        @Override public void onCharacteristicWrite(BluetoothGatt ignored,
                                                    BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) failure = "蓝牙发送失败：" + status;
            // The waiting writer is released even after a failed write; request then sees the
            // failure text on its next loop.
            if (writeDone != null) writeDone.countDown();
        }

        @Override public void onCharacteristicChanged(BluetoothGatt ignored,
                                                       BluetoothGattCharacteristic characteristic, byte[] value) { notification(value); }
    };

    @Override public void close() {
        // closed is set first so that connect's approval wait and any further write stop. gatt is
        // cleared before disconnecting so new writes fail at once.
        closed = true;
        heartbeats.shutdownNow();
        acknowledgements.shutdownNow();
        BluetoothGatt current = gatt;
        gatt = null;
        if (current != null) { current.disconnect(); current.close(); }
    }
}
