/*
 * Runs each added task on one background thread, one after another in the order added, after first
 * giving the task this application.
 */
package com.bn.nook.gallery;

import android.app.Application;

import com.bn.nook.gallery.tasks.IBaseTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: runs the gallery's background tasks on one thread, in the order they are added.
 */
public class GalleryApp extends Application {
    private final ExecutorService mTasks = Executors.newSingleThreadExecutor();

    public void addTask(IBaseTask task) {
        task.setApp(this);
        mTasks.execute(task);
    }
}
