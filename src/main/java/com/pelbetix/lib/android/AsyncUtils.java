package com.pelbetix.lib.android;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AsyncUtils {

    /**
     * Runs every task at once on its own pool thread: tasks may block for long in network
     * retries, so they must not wait for each other.
     */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool();

}
