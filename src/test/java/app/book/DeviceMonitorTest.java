/*
 * Drives the analytics fragment with the test class itself as the worker and the pending task.
 * Each callback appends its name to one log, and each assertion reads the order of calls. The
 * heartbeat is checked through the main looper's clock, first on a plain build and then on build
 * values that look like an emulator. The dispatcher is fed every code from -1 to 7, and the
 * conditional task is run with the due flag off and then on.
 */
package app.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;

/** The analytics fragment: the emulator heartbeat, the message codes and the tasks that wait to be due. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorTest implements TaskWorker, PendingTask {

    /**
     * Shared log of callback names, each followed by a space, read back whole by the assertions.
     */
    private final StringBuilder calls = new StringBuilder();
    /**
     * Returned by isDue; it starts false, so the first ConditionalTask run must do nothing.
     */
    private boolean due;

    @Test
    public void heartbeatSendsItsMessageEveryFiveSecondsOnAnEmulatorOnly() {
        DeviceMonitor monitor = DeviceMonitor.getInstance();
        // Getting the instance also leaves it registered as an event receiver.
        assertTrue(EventRegistry.getInstance().receivers.contains(monitor));
        monitor.setHandler(new MessageDispatcher(this, Looper.getMainLooper()));
        monitor.startHeartbeat();
        // On a build that does not look like an emulator, six seconds pass without any heartbeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("", calls.toString());

        ShadowBuild.setHardware("goldfish");
        ShadowBuild.setBrand("generic");
        ShadowBuild.setDevice("generic_x86");
        ShadowBuild.setProduct("sdk_gphone_x86");
        ShadowBuild.setModel("Android SDK built for x86");
        monitor.startHeartbeat();
        // Once the build looks like an emulator, the first heartbeat is sent without delay.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("testDevice ", calls.toString());
        // The next heartbeat follows five seconds later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("testDevice testDevice ", calls.toString());
        monitor.stopHeartbeat();
        // After stopping, ten more seconds add nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("testDevice testDevice ", calls.toString());
    }

    @Test
    public void eachMessageCodeReachesItsStepAndOthersAreIgnored() {
        MessageDispatcher dispatcher = new MessageDispatcher(this, Looper.getMainLooper());
        // Nine codes are sent. Seven reach a step, in the order sent, and the other two are
        // dropped.
        for (int what = -1; what <= 7; what++) {
            dispatcher.sendEmptyMessage(what);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("init testDevice flush resume pause send shutdown ", calls.toString());
    }

    @Test
    public void conditionalTaskRunsOnlyWhenDue() {
        // With due false, run does not call execute.
        new ConditionalTask(this).run();
        assertEquals("", calls.toString());
        due = true;
        new ConditionalTask(this).run();
        assertEquals("execute ", calls.toString());
    }

    @Override
    public boolean isDue() {
        return due;
    }

    @Override
    public void execute() {
        calls.append("execute ");
    }

    @Override
    public void onInit() {
        calls.append("init ");
    }

    @Override
    public void onTestDevice() {
        calls.append("testDevice ");
    }

    @Override
    public void onFlush() {
        calls.append("flush ");
    }

    @Override
    public void onResume() {
        calls.append("resume ");
    }

    @Override
    public void onPause() {
        calls.append("pause ");
    }

    @Override
    public void onSend() {
        calls.append("send ");
    }

    @Override
    public void onShutdown() {
        calls.append("shutdown ");
    }
}
