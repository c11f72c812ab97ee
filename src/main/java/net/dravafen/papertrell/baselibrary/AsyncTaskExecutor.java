package net.dravafen.papertrell.baselibrary;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared thread pool, so they run next to each other instead of one
 * after another on the serial executor.
 */
public class AsyncTaskExecutor {

    @SafeVarargs
    public static <P> void executeConcurrently(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
