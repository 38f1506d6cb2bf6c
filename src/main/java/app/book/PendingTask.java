/*
 * execute does not check isDue itself; the two are separate calls.
 */
package app.book;

/**
 * 到期时才执行的任务，见ConditionalTask
 */
interface PendingTask {

    boolean isDue();

    void execute();
}
