/*
 * Keeps one process-wide monitor that may build a Reporter on start, registers a test-device
 * listener on a background thread, and can drive a repeating heartbeat. The heartbeat and the
 * listener callback both send message code 1 through the shared handler. setHandler must supply
 * that handler first, because every handler use is skipped while it is null.
 */
package app.book;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.tendcloud.tenddata.TCAgent;
import com.tendcloud.tenddata.br;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

class DeviceMonitor {

    static class Heartbeat implements Runnable {

        /**
         * Starts true, so run sends nothing until start is called; volatile so that a write from
         * the caller's thread is seen by run on the handler's thread.
         */
        private volatile boolean isPaused = true;

        public Heartbeat() {
        }

        /**
         * Posts this runnable at once; run then reposts itself, so a single start begins a chain
         * that repeats every 5000 ms.
         */
        public void start() {

            if (DeviceMonitor.getInstance().handler != null) {
                isPaused = false;
                DeviceMonitor.getInstance().handler.post(Heartbeat.this);
            }
        }

        public void stop() {

            if (DeviceMonitor.getInstance().handler != null) {
                isPaused = true;
                DeviceMonitor.getInstance().handler.removeCallbacks(Heartbeat.this);
            }
        }

        /**
         * Sends message code 1 only while not paused, but reposts itself either way, so the chain
         * runs until stop removes it.
         */
        @Override
        public void run() {
            if (DeviceMonitor.getInstance().handler != null) {
                if (!isPaused) {
                    Message msg = DeviceMonitor.getInstance().handler.obtainMessage(1);
                    DeviceMonitor.getInstance().handler.sendMessage(msg);
                }

                DeviceMonitor.getInstance().handler.postDelayed(this, 5000L);
            }
        }

    }

    static class ListenerRegistrar implements Runnable {

        private ListenerRegistrar() {
        }

        @Override
        public void run() {

            br.a(SdkState.appContext).registerTestDeviceListener(new TestDeviceCallback(this));
        }

    }

    static {
        // Failures are swallowed and printed only in debug mode, so loading the class never fails
        // here.
        try {
            EventRegistry.getInstance().register(DeviceMonitor.getInstance());
        } catch (Throwable e) {
            if (SdkSettings.debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * True when a running process has both this pid and the application's process name; with no
     * match, a null list or any exception, the multi-process-post flag decides.
     */
    private static boolean isMainProcess(Context context) {
        try {
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            String processName = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).processName;
            List processes = activityManager.getRunningAppProcesses();
            if (processes != null) {
                Iterator iterator = processes.iterator();

                while(iterator.hasNext()) {
                    ActivityManager.RunningAppProcessInfo info = (ActivityManager.RunningAppProcessInfo)iterator.next();
                    if (android.os.Process.myPid() == info.pid && info.processName.equals(processName)) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        return TCAgent.ENABLE_MULTI_PROCESS_POST;
    }

    /**
     * All five groups must match. For example, hardware goldfish, brand generic_x86, device
     * generic_x86, product sdk_gphone and model sdk_phone give true, while the same values with
     * hardware ranchu give false.
     */
    private boolean isEmulator() {
        return (Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("vbox86")) && (Build.BRAND.startsWith("generic") || Build.BRAND.startsWith("Android")) && (Build.DEVICE.startsWith("generic") || Build.DEVICE.startsWith("vbox86")) && (Build.PRODUCT.contains("sdk") || Build.PRODUCT.contains("Genymotion") || Build.PRODUCT.contains("vbox86")) && (Build.MODEL.toLowerCase(Locale.US).contains("sdk") || Build.MODEL.toLowerCase(Locale.US).contains("api"));
    }

    private static volatile DeviceMonitor instance;
    Handler handler;
    private boolean started = false;
    private Reporter reporter;
    private final int intervalMs = 5000;
    private Heartbeat heartbeat = null;

    private DeviceMonitor() {
        this.heartbeat = new Heartbeat();
    }

    void setHandler(Handler handler) {

        this.handler = handler;
    }

    public static DeviceMonitor getInstance() {

        if (instance == null) {
            synchronized (DeviceMonitor.class) {
                if (instance == null) {
                    instance = new DeviceMonitor();
                }
            }
        }

        return instance;
    }

    /**
     * Runs once: started becomes true only when the whole block succeeds, so a thrown exception
     * leaves it false and a later call retries everything.
     */
    void start() {

        if (!started) {

            try {

                if (Build.VERSION.SDK_INT >= 16 &&
                        SdkSettings.config != null &&
                        isMainProcess(SdkState.appContext)) {

                    reporter = Reporter.create(SdkState.appContext, SdkState.appKey, SdkSettings.config);
                }

                new Thread(new ListenerRegistrar()).start();

                started = true;

            } catch (Throwable e) {
                if (SdkSettings.debug) {
                    e.printStackTrace();
                }
            }
        }
    }

    void startHeartbeat() {
        if (isEmulator()) {
            heartbeat.start();
        }
    }

    void stopHeartbeat() {
        if (isEmulator()) {
            heartbeat.stop();
        }
    }

}
