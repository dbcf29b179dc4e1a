package com.sollenia.android.calendar.widget;

import android.content.Context;
import android.content.Intent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs updates one at a time, in submission order, on a single background thread.
 */
public class AsyncWidgetUpdater {
    public interface UpdateCallback {
        void onDone();
    }

    private Context context;
    private Executor executor;

    public AsyncWidgetUpdater(Context context) {
        this.executor = Executors.newSingleThreadExecutor();
        this.context = context;
    }

    /**
     * The callback runs on the worker thread and only when handle returns normally; if it
     * throws, onDone is not called.
     */
    public void enqueueUpdate(final Intent intent, final UpdateCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                WidgetUpdater.handle(context, intent);
                callback.onDone();
            }
        });
    }
}
