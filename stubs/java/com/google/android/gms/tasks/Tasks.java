package com.google.android.gms.tasks;

import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Stand-in for Play services' Tasks (com.google.android.gms:play-services-tasks): running and awaiting a task. */
public final class Tasks {
    /** Runs the work on a background thread. */
    public static <T> Task<T> call(Callable<T> work) {
        Task<T> task = new Task<>();
        new Thread(() -> { try { task.future.complete(work.call()); } catch (Throwable t) { task.future.completeExceptionally(t); } }, "Tasks").start();
        return task;
    }

    /** Blocks for the result; a failed task throws ExecutionException with its cause. */
    public static <T> T await(Task<T> task, long timeout, TimeUnit unit) throws ExecutionException, InterruptedException, TimeoutException {
        if (Looper.myLooper() == Looper.getMainLooper()) throw new IllegalStateException("Must not be called on the main application thread");
        return task.future.get(timeout, unit);
    }

    private Tasks() {}
}
