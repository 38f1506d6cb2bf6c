/*
 * Implements the br.a_2 interface: when a() is called and DeviceMonitor has a handler, it sends
 * message code 1 on that handler. It then vibrates for 100 ms, but only when bv.b returns true for
 * the VIBRATE permission name. With no handler, nothing happens.
 */
package app.book;

import android.app.Service;
import android.os.Message;
import android.os.Vibrator;

import com.tendcloud.tenddata.br;
import com.tendcloud.tenddata.bv;

class TestDeviceCallback implements br.a_2 {

    final DeviceMonitor.ListenerRegistrar listenerRegistrar;

    TestDeviceCallback(DeviceMonitor.ListenerRegistrar listenerRegistrar) {
        this.listenerRegistrar = listenerRegistrar;
    }

    @Override
    public void a() {

        if (DeviceMonitor.getInstance().handler != null) {
            Message msg = DeviceMonitor.getInstance().handler.obtainMessage(1);
            DeviceMonitor.getInstance().handler.sendMessage(msg);

            if (bv.b(SdkState.appContext, "android.permission.VIBRATE")) {
                ((Vibrator) SdkState.appContext.getSystemService(Service.VIBRATOR_SERVICE)).vibrate(100);
            }
        }
    }
}
