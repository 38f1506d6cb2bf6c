/*
 * Keeps one shared stack of activities so they can be finished one at a time or all at once.
 * Callers push each activity. finishAll repeatedly takes the top entry and hands it to
 * finishActivity, which finishes that activity and removes it from the stack.
 */
package app.book;

import android.app.Activity;
import android.util.Log;

import java.util.Stack;

public class ActivityStackManager {

    private Stack<Activity> activityStack;
    private static ActivityStackManager instance;

    private ActivityStackManager() {
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static ActivityStackManager getInstance() {
        if (instance == null) {
            instance = new ActivityStackManager();
        }
        return instance;
    }

    // 添加Activity到堆栈
    public void push(Activity activity) {
        // The stack is created on the first push, so before any push the other methods see null.
        if (activityStack == null) {
            activityStack = new Stack<Activity>();
        }
        activityStack.add(activity);
        Log.d("MyActivityManager ", "size = " + activityStack.size());
    }

    // 结束指定的Activity
    public void finishActivity(Activity activity) {
        if (activityStack != null && activityStack.size() > 0
                && activity != null) {
            activity.finish();
            activityStack.remove(activity);
        }
    }

    // 结束所有Activity
    public void finishAll() {
        if (activityStack != null) {
            // Each pass removes the top entry through finishActivity, so the size shrinks until
            // the loop ends. A null entry on top stops the loop early.
            while (activityStack.size() > 0) {
                Activity activity = getLastActivity();
                if (activity == null)
                    break;
                finishActivity(activity);
            }
        }
    }

    // 获取最顶层的activity
    public Activity getLastActivity() {
        // 使用不删除的形式，外面调用finishActivity统一删除
        return activityStack.lastElement();
    }
}
