/*
 * Receives coded H.265 access units from any thread through a bounded queue and decodes them on
 * its own worker thread onto a Surface. The worker splits each unit into NAL units, keeps the
 * latest VPS, SPS and PPS, and configures MediaCodec only once all three have been seen; units
 * before that, or without a picture slice, are dropped. Each decoded frame is released to the
 * surface and counted in rendered, and output format changes are reported with crop and sample
 * aspect applied. close stops the worker, which then releases the codec itself.
 */
package local.intervalvlog;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Decodes an H.265 elementary stream onto a surface and reports output format changes. */
final class PreviewDecoder implements AutoCloseable {
    /**
     * Called on the decoder worker thread whenever the codec's output format changes.
     */
    interface FormatListener {
        /** Decoder crop dimensions before applying pixel aspect ratio. */
        void changed(int width, int height, int sarWidth, int sarHeight);
    }
    final Surface surface;
    final Consumer<String> log;
    final FormatListener formatListener;
    /**
     * Holds at most 12 pending access units; feed discards the oldest when full, so a slow decoder
     * skips frames instead of falling further behind.
     */
    final ArrayBlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(12);
    final Thread worker;
    volatile boolean active = true;
    /**
     * Incremented only by the worker thread and read from other threads, such as PreviewCheck's
     * frame counting.
     */
    volatile int rendered = 0;
    /**
     * Latest parameter sets seen; only the first complete trio seeds the codec, and later ones are
     * stored without reconfiguring it.
     */
    byte[] vps, sps, pps;
    MediaCodec codec;
    /**
     * Presentation time in microseconds, advanced 40 ms per queued frame.
     */
    long time = 0;

    PreviewDecoder(Surface surface, Consumer<String> log) {
        this(surface, log, (w, h, sw, sh) -> { });
    }
    PreviewDecoder(Surface surface, Consumer<String> log, FormatListener formatListener) {
        this.surface = surface;
        this.log = log;
        this.formatListener = formatListener;
        worker = new Thread(this::loop, "Jianlu-decoder");
        worker.start();
    }
    void feed(byte[] access) {
        // Units are ignored after close and when larger than 2,000,000 bytes, the same limit set
        // as the codec's maximum input size.
        if (!active || access.length > 2_000_000) return;
        if (!frames.offer(access)) { frames.poll(); frames.offer(access); }
    }

    /**
     * Splits an Annex B byte stream at 3-byte 00 00 01 and 4-byte 00 00 00 01 start codes,
     * returning payloads without the codes; 00 00 01 40 01 00 00 00 01 42 yields [40 01] and [42].
     * Empty payloads are skipped and bytes before the first start code are dropped.
     */
    static List<byte[]> nals(byte[] stream) {
        ArrayList<byte[]> out = new ArrayList<>();
        int start = -1, sc = 0;
        // Stopping at i + 3 keeps the 4-byte test in bounds, so a start code cannot begin in the
        // final three bytes.
        for (int i = 0; i + 3 < stream.length; i++) {
            int startCodeLength = stream[i] == 0 && stream[i+1] == 0 && stream[i+2] == 1
                    ? 3 : stream[i] == 0 && stream[i+1] == 0 && stream[i+2] == 0 && stream[i+3] == 1 ? 4 : 0;
            if (startCodeLength > 0) {
                if (start >= 0 && i > start + sc)
                    out.add(Arrays.copyOfRange(stream, start + sc, i));
                // Jumps past the start code; with the loop's i++ the next test starts at the first
                // payload byte.
                start = i; sc = startCodeLength; i += startCodeLength - 1;
            }
        }
        if (start >= 0 && stream.length > start + sc)
            out.add(Arrays.copyOfRange(stream, start + sc, stream.length));
        return out;
    }

    void loop() {
        try {
            while (active) {
                byte[] coded = frames.poll(200, TimeUnit.MILLISECONDS);
                if (coded == null) { drain(); continue; }
                boolean picture = false;
                for (byte[] nal : nals(coded)) {
                    if (nal.length < 2) continue;
                    // The H.265 NAL type sits in bits 1 to 6 of the first header byte; 32, 33 and
                    // 34 are VPS, SPS and PPS, and types below 32 carry slice data.
                    int type = (nal[0] >>> 1) & 0x3F;
                    if (type == 32) vps = nal;
                    else if (type == 33) sps = nal;
                    else if (type == 34) pps = nal;
                    else if (type < 32) picture = true;
                }
                // The codec is built once, with csd-0 holding the three parameter sets, each
                // behind a 4-byte start code; 1280x720 is only the initial size.
                if (codec == null && vps != null && sps != null && pps != null) {
                    MediaFormat format = MediaFormat.createVideoFormat(
                            MediaFormat.MIMETYPE_VIDEO_HEVC, 1280, 720);
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2_000_000);
                    byte[] parameterSets = Duml.join(new byte[]{0, 0, 0, 1}, vps,
                            new byte[]{0, 0, 0, 1}, sps, new byte[]{0, 0, 0, 1}, pps);
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(parameterSets));
                    codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                    MediaCodecInfo.CodecCapabilities caps = codec.getCodecInfo()
                            .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_HEVC);
                    // Adaptive decoders may later receive streams up to 1920x1440.
                    if (caps.isFeatureSupported(
                            MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback)) {
                        format.setInteger(MediaFormat.KEY_MAX_WIDTH, 1920);
                        format.setInteger(MediaFormat.KEY_MAX_HEIGHT, 1440);
                    }
                    codec.configure(format, surface, null, 0);
                    codec.start();
                    log.accept("H.265 解码器已就绪，等待首帧");
                }
                // Units with no slice, or arriving before the codec exists, are dropped without
                // advancing time.
                if (codec == null || !picture) continue;
                // Waits up to 10 ms for an input buffer; if none is free the unit is dropped and
                // only output is drained.
                int in = codec.dequeueInputBuffer(10_000);
                if (in >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(in);
                    // An input buffer too small for the unit is handed back empty so it returns to
                    // the codec, and time does not advance.
                    if (buffer == null || buffer.capacity() < coded.length)
                        codec.queueInputBuffer(in, 0, 0, time, 0);
                    else {
                        buffer.clear(); buffer.put(coded);
                        codec.queueInputBuffer(in, 0, coded.length, time, 0);
                        time += 40_000;
                    }
                }
                drain();
            }
        } catch (Exception e) {
            // An exception is logged only while active is still true, so failures following close
            // stay silent.
            if (active) log.accept("画面解码失败：" + e.getMessage());
        } finally {
            // The codec is stopped and released on the worker thread that created it, whatever
            // ended the loop.
            if (codec != null) {
                try { codec.stop(); } catch (Exception ignored) { }
                codec.release();
            }
        }
    }
    /**
     * Drains without blocking: every ready output buffer is rendered to the surface and counted,
     * format changes are reported, and any other negative status, such as try-again-later, ends
     * the call.
     */
    void drain() {
        if (codec == null) return;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (active) {
            int out = codec.dequeueOutputBuffer(info, 0);
            if (out >= 0) { codec.releaseOutputBuffer(out, true); rendered++; }
            else if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat current = codec.getOutputFormat();
                int width = current.getInteger(MediaFormat.KEY_WIDTH);
                int height = current.getInteger(MediaFormat.KEY_HEIGHT);
                // Crop edges are inclusive, so crop-left 0 and crop-right 1919 give width 1920.
                if (current.containsKey("crop-left") && current.containsKey("crop-right"))
                    width = current.getInteger("crop-right")
                            - current.getInteger("crop-left") + 1;
                if (current.containsKey("crop-top") && current.containsKey("crop-bottom"))
                    height = current.getInteger("crop-bottom")
                            - current.getInteger("crop-top") + 1;
                // Missing sample aspect keys default to square pixels, 1:1.
                int sarWidth = current.containsKey("sar-width")
                        ? current.getInteger("sar-width") : 1;
                int sarHeight = current.containsKey("sar-height")
                        ? current.getInteger("sar-height") : 1;
                formatListener.changed(width, height, sarWidth, sarHeight);
                log.accept("相机画面格式：" + width + " × " + height);
            } else return;
        }
    }
    @Override public void close() {
        // Interrupting wakes the worker from its 200 ms poll; the join waits at most one second,
        // after which queued units are discarded.
        active = false; worker.interrupt();
        try { worker.join(1_000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        frames.clear();
    }
}
