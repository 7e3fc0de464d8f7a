package com.garvevik.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for AsyncTask. Each instance runs doInBackground on its own single worker thread and
 * the other callbacks on the main thread.
 */
public abstract class AsyncTaskExecutorService<Params, Progress, Result> {

    /**
     * work / task executor
     */

    private ExecutorService executor;

    /**
     * handler for publishing progress in main thread
     */

    private Handler handler;

    protected AsyncTaskExecutorService() {
        // The worker is a daemon thread, so a pending task does not keep the JVM from exiting. The
        // executor lives until shutDown() is called.
        executor = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Gets executor.
     *
     * @return executor
     */
    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Creates the handler if necessary and return it
     *
     * @return main thread handler
     */

    public Handler getHandler() {
        if (handler == null) {
            synchronized (AsyncTaskExecutorService.class) {
                // Bound to the main looper, so every posted callback runs on the UI thread.
                handler = new Handler(Looper.getMainLooper());
            }
        }
        return handler;
    }

    /**
     * Publish progress to the main thread
     *
     * @param progress progress value
     */

    public void publishProgress(final Progress progress) {
        getHandler().post(() -> {
            onProgressUpdate(progress);
        });
    }

    /**
     * Event called when progress is updated to main thread
     * override this method to make something useful with this progress
     *
     * @param values progress value
     */

    protected void onProgressUpdate(Progress values) {

    }

    /**
     * Work done on the background thread
     *
     * @param params task parameters
     * @return result
     */

    protected abstract Result doInBackground(Params params);

    /**
     * Abstract method, here you can do some UI post execution stuff
     *
     * @param result result
     */

    protected abstract void onPostExecute(Result result);

    /**
     * preExecute for configuring
     */

    protected void onPreExecute() {

    }

    /**
     * Execute the async tasks
     */

    public void execute() {
        // Runs with null params.
        execute(null);
    }

    /**
     * Execute the async tasks
     *
     * @param params task parameters
     */

    public void execute(final Params params) {
        // onPreExecute is posted rather than called directly, so it runs on the main thread after
        // execute() returns, and the background work is queued only once it finishes. An exception
        // from doInBackground skips onPostExecute.
        getHandler().post(() -> {
            onPreExecute();
            executor.execute(() -> {
                final Result result = doInBackground(params);
                getHandler().post(() -> {
                    onPostExecute(result);
                });
            });
        });
    }

    /**
     * Stop the current task and shutdown executor
     */
    public void shutDown() {
        if (executor != null) {
            // Interrupts a running task and drops queued ones; this instance cannot execute again
            // afterwards.
            executor.shutdownNow();
        }
    }

    /**
     * Return true if the executor is missing, shut down or terminated
     *
     * @return boolean
     */
    public boolean isCancelled() {
        return executor == null || executor.isTerminated() || executor.isShutdown();
    }

}
