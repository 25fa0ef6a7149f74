/*
 * A Runnable task that is handed the Application before it runs.
 */
package com.bn.nook.gallery.tasks;

import android.app.Application;

public interface IBaseTask extends Runnable {

    public void setApp(Application app);
}
