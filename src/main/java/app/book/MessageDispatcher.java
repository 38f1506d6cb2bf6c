/*
 * Routes each message code 0 to 6 to one TaskWorker callback, on the thread of the looper given to
 * the constructor: 0 init, 1 test device, 2 flush, 3 resume, 4 pause, 5 send, 6 shutdown. Any
 * other code is ignored.
 */
package app.book;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class MessageDispatcher extends Handler {

    final TaskWorker task;

    MessageDispatcher(TaskWorker task, Looper looper) {
        super(looper);
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case 0:
                task.onInit();
                break;

            case 1:
                task.onTestDevice();
                break;

            case 2:
                task.onFlush();
                break;

            case 3:
                task.onResume();
                break;

            case 4:
                task.onPause();
                break;
            case 5:
                task.onSend();
                break;
            case 6:
                task.onShutdown();
                break;
        }
    }

}
