package o7;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class e_2 implements Executor {

    private final Object k = new Object();
    private final ExecutorService b;
    private Task<?> l;

    e_2(ExecutorService executor) {
        // First link of the chain; every submission replaces it, so it is never null.
        this.l = Tasks.forResult(null);
        this.b = executor;
    }

    private static Task e(final Runnable runnable, final Task previous) throws Exception {
        runnable.run();
        return Tasks.forResult(null);
    }

    private static Task f(final Callable callable, final Task previous) throws Exception {
        return (Task) callable.call();
    }

    public ExecutorService d() {
        return b;
    }

    @Override
    public void execute(final Runnable runnable) {
        // Goes straight to the executor without joining the chain, so it does not wait for queued
        // work.
        b.execute(runnable);
    }

    // Queues the runnable behind all work submitted before it
    public Task<Void> g(final Runnable runnable) {
        // Reading and replacing l happen under one lock, so two callers cannot chain onto the same
        // predecessor.
        synchronized (k) {
            return (Task<Void>) (l = l.continueWithTask(b, previous -> e(runnable, previous)));
        }
    }

    // Queues the callable behind all work submitted before it
    public <T> Task<T> h(final Callable<Task<T>> callable) {
        synchronized (k) {
            return (Task<T>) (l = l.continueWithTask(b, previous -> f(callable, previous)));
        }
    }
}
