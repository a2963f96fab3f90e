/*
 * Feeds hand-built frames to CameraService.receive and runs its tick loop under Robolectric, then
 * checks the service fields these set: pairing, start and stop confirmation, photo completion,
 * sleep, clip end, interval slots and task end. Each test builds the state it needs directly on
 * the fields; awake sets the reachable-camera baseline, and tests that skip it check behaviour
 * without a link. Frame sequence numbers must equal startSequence or stopSequence for a reply to
 * count.
 */
package local.intervalvlog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** CameraService.receive and the tick loop, the cases TimingCheck asserts on a phone. */
@RunWith(RobolectricTestRunner.class)
public class CameraServiceRulesTest {
    CameraService s;
    long now;

    @Before public void setUp() {
        s = Robolectric.buildService(CameraService.class).create().get();
        now = SystemClock.elapsedRealtime();
    }

    /**
     * A 38-byte status push with mode at byte 0, state at byte 1 and byte 37 set to 80, which the
     * service reports as its battery.
     */
    static byte[] status(int mode, int state) {
        byte[] p = new byte[38]; p[0] = (byte) mode; p[1] = (byte) state; p[37] = 80;
        return Protocol.frame(0, 0, 0x1d, 2, p);
    }

    /**
     * Pairing payload: device id in 4 bytes at 0, the frame type at byte 26, and the refusal flag
     * in 2 bytes at 27.
     */
    static byte[] pairing(long device, int type, int refused) {
        byte[] p = new byte[29];
        Protocol.put(p, 0, device, 4); p[26] = (byte) type; Protocol.put(p, 27, refused, 2);
        return Protocol.frame(0, 9, 0, 25, p);
    }

    /**
     * The baseline of a reachable camera: ready, a status just received, mode 1 and state 1.
     */
    void awake() { s.ready = true; s.lastStatus = now; s.mode = 1; s.cameraState = 1; }

    /**
     * Only type 2 pairs, and it stores the address; a different device id or a refusal flag clears
     * ready, as does a reply whose byte 4 is 3.
     */
    @Test public void pairingRequestAcceptedOrRefused() {
        s.lastAddress = "C0:FF:EE:00:00:04";
        s.receive(pairing(0xFF33L, 1, 0));
        assertEquals("收到未知的配对帧", s.message);
        assertFalse(s.ready);
        s.receive(pairing(0xFF33L, 2, 0));
        assertTrue(s.ready);
        assertEquals("C0:FF:EE:00:00:04", s.getSharedPreferences("camera", 0).getString("address", null));
        s.receive(pairing(0xFF34L, 2, 0));
        assertFalse("another model", s.ready);
        s.ready = true;
        s.receive(pairing(0xFF33L, 2, 1));
        assertFalse(s.ready);
        assertEquals("用户在相机上拒绝了配对", s.message);
        s.ready = true;
        byte[] reply = new byte[5]; reply[4] = 3;
        s.receive(Protocol.frame(0x20, 1, 0, 25, reply));
        assertFalse("the camera refused the app's pairing frame", s.ready);
    }

    /**
     * Mode 5 with state 3 leaves the start pending; mode 1 with state 3 confirms it and sets
     * recordUntil to lastStatus plus clipMs, here 10 000 ms on. A manual recording gets no end at
     * all.
     */
    @Test public void statusPushPromotesPendingStartToOwned() {
        awake(); s.pendingStart = true; s.clipMs = 10_000;
        s.receive(status(5, 3));
        assertTrue(s.pendingStart);
        s.receive(status(1, 3));
        assertFalse(s.pendingStart);
        assertTrue(s.owned);
        assertEquals(s.lastStatus + 10_000, s.recordUntil);
        assertEquals(80, s.battery);
        s.owned = false; s.pendingStart = true; s.manualRecording = true;
        s.receive(status(1, 3));
        assertEquals(Long.MAX_VALUE, s.recordUntil);
    }

    /**
     * A stop settles only once its reply, sequence 7 with result 0, has arrived and a later status
     * shows state 0; only then is the clip counted.
     */
    @Test public void stopSettlesOnlyAfterAckAndIdleAndCountsCompleted() {
        awake(); s.running = true; s.owned = true; s.pendingStop = true; s.stopSequence = 7;
        s.receive(status(1, 0));
        assertTrue(s.pendingStop);
        s.receive(Protocol.frame(0x20, 7, 0x1d, 3, new byte[]{0}));
        s.receive(status(1, 3));
        assertTrue(s.pendingStop);
        s.receive(status(1, 0));
        assertFalse(s.pendingStop || s.owned);
        assertEquals(1, s.completed);
        assertTrue("a task keeps running after its own stop", s.running);
        // The camera ending a clip by itself pauses the task and counts nothing.
        s.owned = true;
        // Here owned is set with no stop pending, so state 0 means the camera ended the clip
        // itself.
        s.receive(status(1, 0));
        assertFalse(s.owned || s.running);
        assertEquals(1, s.completed);
        // A refused stop leaves a fault that keeps capture busy.
        s.owned = true; s.pendingStop = true; s.stopSequence = 8;
        // Result byte 1 is a refused stop.
        s.receive(Protocol.frame(0x20, 8, 0x1d, 3, new byte[]{1}));
        assertFalse(s.pendingStop);
        assertTrue(s.stopFault && s.captureBusy());
    }

    @Test public void refusedStartClearsPendingStart() {
        awake(); s.running = true; s.pendingStart = true; s.startSequence = 4;
        // Result byte 2 refuses the start, which also ends the task.
        s.receive(Protocol.frame(0x20, 4, 0x1d, 3, new byte[]{2}));
        assertFalse(s.pendingStart || s.running);
    }

    /**
     * State 1 before any state 3 does not finish the photo; the sequence 3 then 1 does, and counts
     * it.
     */
    @Test public void photoFinishesOnlyAfterCaptureThenIdle() {
        awake(); s.pendingPhoto = true;
        s.receive(status(5, 1));
        assertTrue(s.pendingPhoto);
        s.receive(status(5, 3));
        s.receive(status(5, 1));
        assertFalse(s.pendingPhoto);
        assertEquals(1, s.photoCount);
    }

    @Test public void sleepPushIgnoresLaterStatus() {
        awake();
        // Byte 28 set to 3 marks the push as a sleep report.
        byte[] p = new byte[38]; p[0] = 1; p[28] = 3;
        s.receive(Protocol.frame(0, 0, 0x1d, 2, p));
        assertTrue(s.sleeping);
        assertFalse(s.fresh());
        s.receive(status(5, 0));
        assertEquals(1, s.mode);
    }

    /**
     * Once recordUntil has passed, the first tick sends a stop; further ticks resend it with a new
     * sequence only when stopAt is over 5000 ms old.
     */
    @Test public void tickEndsClipAfterClipMsAndRetriesStopEveryFiveSeconds() {
        awake(); s.owned = true; s.recordUntil = now + 10_000;
        s.tick.run();
        assertFalse(s.pendingStop);
        s.recordUntil = now - 1;
        s.tick.run();
        assertTrue(s.pendingStop);
        int first = s.stopSequence;
        s.tick.run();
        assertEquals(first, s.stopSequence);
        s.stopAt = now - 5001;
        s.tick.run();
        assertNotEquals(first, s.stopSequence);
    }

    @Test public void clipEndWithoutLinkIsNotedOnceAndStopsWhenLinkReturns() {
        // Without awake the camera counts as out of reach: two ticks must log the missing link
        // exactly once while still leaving the stop pending.
        s.owned = true; s.recordUntil = now - 1; // the link dropped and the camera stays out of reach
        s.tick.run();
        s.tick.run();
        assertEquals(1, s.logs.toString().split("未连接", -1).length - 1);
        assertTrue(s.pendingStop);
        awake(); s.stopAt = now - 5001;
        s.tick.run();
        assertNotEquals(-1, s.stopSequence);
    }

    @Test public void disconnectWithDroppedLinkShutsDown() {
        s.owned = true;
        s.onStartCommand(new Intent("DISCONNECT"), 0, 1);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    /**
     * With next 700 000 ms back and a 300 000 ms interval, the slots at minus 700 000, minus 400
     * 000 and minus 100 000 are skipped and next lands on now plus 200 000.
     */
    @Test public void tickSkipsMissedSlots() {
        awake(); s.running = true; s.until = now + 3_600_000; s.intervalMs = 300_000; s.next = now - 700_000;
        s.tick.run();
        assertEquals(now + 200_000, s.next);
        assertTrue(s.pendingStart);
        // While the start is unconfirmed no second clip starts, and after 10 s the task ends.
        s.commandAt = now - 10_001;
        s.tick.run();
        assertFalse(s.running || s.pendingStart);
        assertTrue(s.pendingStop);
    }

    @Test public void tickEndsTaskAtUntilAndOnHeatOrLowBattery() {
        s.running = true; s.until = now;
        s.tick.run();
        assertFalse(s.running);
        assertEquals("到达任务结束时间", s.message);
        s.until = now + 60_000;
        // Battery -1 means unknown and must not stop the task; 5 does, while 6 passes and only hot
        // 2 stops it.
        s.running = true; s.battery = -1;
        s.tick.run();
        assertTrue("unknown battery is no reason to stop", s.running);
        s.battery = 5;
        s.tick.run();
        assertFalse(s.running);
        s.running = true; s.battery = 6; s.hot = 2;
        s.tick.run();
        assertFalse(s.running);
        assertEquals("相机温度或电量异常，任务停止", s.message);
    }
}
