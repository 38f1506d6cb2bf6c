/*
 * One callback for each worker step, from init through flush and send to shutdown.
 */
package app.book;

/**
 * 统计SDK的工作线程，MessageDispatcher按消息码调用
 */
interface TaskWorker {

    void onInit();

    void onTestDevice();

    void onFlush();

    void onResume();

    void onPause();

    void onSend();

    void onShutdown();
}
