package app.book;

class ConditionalTask implements Runnable {

    final PendingTask conditionalTask;

    ConditionalTask(PendingTask _conditionalTask) {
        this.conditionalTask = _conditionalTask;
    }

    @Override
    public void run() {

        // Runs the pending task only when it reports itself due; otherwise nothing happens.
        if (this.conditionalTask.isDue()) {
            this.conditionalTask.execute();
        }
    }
}
