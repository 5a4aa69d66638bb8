/*
 * Runs submitted tasks on a single thread, one at a time in submit order, and keeps their futures
 * so that all of them can be cancelled together. Both methods are synchronized, so the list is
 * never changed by two threads at once.
 */
package com.welderel.pressmatrix.android.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs the low priority downloads one after another and keeps them while
 * they are pending, so that they can be cancelled.
 */
public class DownloadManager {

    private static final DownloadManager mInstance = new DownloadManager();

    private final ExecutorService mLowPrioExecutor = Executors.newSingleThreadExecutor();
    private final List<Future<?>> mLowPrioDownloads = new ArrayList<Future<?>>();

    public static DownloadManager getInstance() {
        return mInstance;
    }

    public synchronized void startLowPrioDownload(Runnable task) {
        // Finished futures are dropped first, so the list holds only queued or running tasks.
        mLowPrioDownloads.removeIf(Future::isDone);
        mLowPrioDownloads.add(mLowPrioExecutor.submit(task));
    }

    public synchronized void cancelAllLowPrioDownloads() {
        for (Future<?> download : mLowPrioDownloads) {
            download.cancel(true);
        }
        mLowPrioDownloads.clear();
    }
}
