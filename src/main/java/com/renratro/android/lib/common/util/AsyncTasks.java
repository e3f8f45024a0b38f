package com.renratro.android.lib.common.util;

import android.os.AsyncTask;
import android.os.Build;

import com.renratro.android.lib.log.Logger;
import com.renratro.android.lib.log.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

/**
 * Runs Android's {@link AsyncTask} in parallel on all API levels. Below API level 11 the task is started with
 * {@link AsyncTask#execute}; otherwise {@code executeOnExecutor} and {@code THREAD_POOL_EXECUTOR} are reached through
 * reflection.
 */
public class AsyncTasks
{
    private static final Logger sLogger = LoggerFactory.getLogger(AsyncTasks.class);

    /**
     * Like {@link AsyncTask#executeOnExecutor}, execute a task on a thread pool. Below API level 11 simply call
     * the regular {@link AsyncTask#execute}.
     *
     * @return whether or not the async task was executed successfully
     */
    public static boolean executeAsyncTaskInParallel(@SuppressWarnings("rawtypes") final AsyncTask task, final Object... args)
    {
        // Below HONEYCOMB, execute already ran tasks on a thread pool.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            task.execute(args);
            return true;
        }
        else
        {
            // Look up executeOnExecutor and THREAD_POOL_EXECUTOR by reflection
            Method executeMethod = null;
            final Method[] methods = AsyncTask.class.getDeclaredMethods();
            for(final Method m : methods)
            {
                // Reflection keeps this class free of compile-time references to API 11 members.
                if(m.getName().equalsIgnoreCase("executeOnExecutor"))
                {
                    executeMethod = m;
                    break;
                }
            }

            Executor threadPoolExecutor = null;
            final Field[] fields = AsyncTask.class.getDeclaredFields();
            for(final Field field : fields)
            {
                if(field.getName().equalsIgnoreCase("THREAD_POOL_EXECUTOR") && field.getType() == Executor.class)
                {
                    try
                    {
                        // The field is static, so the task argument is ignored by get.
                        threadPoolExecutor = (Executor)field.get(task);
                    }
                    catch(final Exception e)
                    {
                        sLogger.error("Error occurred when trying to cast " + field.getName() + " to java.util.concurrent.Executor", e);
                    }
                    // Stops at the first name match even if reading it failed. The executor then
                    // stays null and the method returns false.
                    break;
                }
            }

            if(executeMethod != null && threadPoolExecutor != null)
            {
                try
                {
                    // args is wrapped as one element, so executeOnExecutor receives (Executor,
                    // Object[]) instead of having args spread out.
                    executeMethod.invoke(task, new Object[] {threadPoolExecutor, args});
                    return true;
                }
                catch(final Exception e)
                {
                    // Exceptions thrown by executeOnExecutor itself, for example when the task was
                    // already started, arrive here wrapped by invoke.
                    sLogger.error("Error occurred when trying to call the executeOnExecutor method of the AsyncTask", e);
                    return false;
                }

            }
        }

        // Reached when either reflective lookup found nothing, so the task was not started.
        return false;
    }

    /**
     * A safe way to cancel an AsyncTask without having to check for null and other preconditions.
     */
    public static void cancel(@SuppressWarnings("rawtypes") final AsyncTask task)
    {
        // A PENDING task is cancelled as well and never runs. true lets a running task's thread be
        // interrupted.
        if(task != null && task.getStatus() != AsyncTask.Status.FINISHED)
        {
            task.cancel(true);
        }
    }
}
