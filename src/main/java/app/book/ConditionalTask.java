/*
 * Runs the wrapped PendingTask's execute only when its isDue check returns true at the moment run
 * is called.
 */
package app.book;

class ConditionalTask implements Runnable {

    final PendingTask pendingTask;

    ConditionalTask(PendingTask pendingTask) {
        this.pendingTask = pendingTask;
    }

    @Override
    public void run() {

        if (this.pendingTask.isDue()) {
            this.pendingTask.execute();
        }
    }
}
