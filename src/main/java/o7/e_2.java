package o7;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class e_2 implements Executor {

    private final Object tailLock = new Object();
    private final ExecutorService executor;
    private Task<?> tail;

    e_2(ExecutorService executor) {
        // First link of the chain; every submission replaces it, so it is never null.
        this.tail = Tasks.forResult(null);
        this.executor = executor;
    }

    private static Task runThenSucceed(final Runnable runnable, final Task previous) throws Exception {
        runnable.run();
        return Tasks.forResult(null);
    }

    private static Task callForTask(final Callable callable, final Task previous) throws Exception {
        return (Task) callable.call();
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    @Override
    public void execute(final Runnable runnable) {
        // Goes straight to the executor without joining the chain, so it does not wait for queued
        // work.
        executor.execute(runnable);
    }

    // Queues the runnable behind all work submitted before it
    public Task<Void> submit(final Runnable runnable) {
        // Reading and replacing tail happen under one lock, so two callers cannot chain onto the same
        // predecessor.
        synchronized (tailLock) {
            return (Task<Void>) (tail = tail.continueWithTask(executor, previous -> runThenSucceed(runnable, previous)));
        }
    }

    // Queues the callable behind all work submitted before it
    public <T> Task<T> submitTask(final Callable<Task<T>> callable) {
        synchronized (tailLock) {
            return (Task<T>) (tail = tail.continueWithTask(executor, previous -> callForTask(callable, previous)));
        }
    }
}
