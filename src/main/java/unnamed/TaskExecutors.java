package unnamed;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/** The pool the app's background tasks run on. */
public class TaskExecutors {
    public static final Executor EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
}
