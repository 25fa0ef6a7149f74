/*
 * Runs a unit of background work and reports its outcome to an optional Handler. run calls the
 * subclass's onRun, then posts a completion event, or a failure event if anything is thrown.
 * Subclasses supply the work and may wrap the event in their own Message.
 */
package com.bn.nook.gallery.tasks;

import android.app.Application;
import android.os.Handler;
import android.os.Message;

public abstract class BaseTask implements IBaseTask {

    /**
     * Event codes become the Message what value; the failure code is 5001.
     */
    public static final int TASK_COMPLETE_EVENT = 5000;
    public static final int TASK_FAILED_EVENT = TASK_COMPLETE_EVENT + 1;

    protected Application app;
    protected Handler handler;

    @Override
    public void setApp(Application app) {
        this.app = app;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    @Override
    public void run() {
        // Any Throwable, including one thrown while posting the completion message, becomes a
        // failure event and is not rethrown.
        try {
            onRun();
            onComplete();
        } catch (Throwable e) {
            onFailed();
        }
    }

    protected void onFailed() {
        if (handler != null) {
            // getMessage may return null, in which case an empty message with the event code as
            // its what value is sent.
            Message msg = getMessage(TASK_FAILED_EVENT);
            if (msg == null)
                handler.sendEmptyMessage(TASK_FAILED_EVENT);
            else
                handler.sendMessage(msg);
        }
    }

    protected void onComplete() {
        if (handler != null) {
            Message msg = getMessage(TASK_COMPLETE_EVENT);
            if (msg == null)
                handler.sendEmptyMessage(TASK_COMPLETE_EVENT);
            else
                handler.sendMessage(msg);
        }
    }

    protected abstract void onRun() throws Throwable;
    protected abstract Message getMessage(int event);
}
