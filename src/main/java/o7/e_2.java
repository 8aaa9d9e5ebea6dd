package o7;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

import z5.l_2;
import z5.o_2;

public class e_2 implements Executor {

    private final Object k = new Object();
    private final ExecutorService b;
    private l_2<?> l;

    e_2(ExecutorService executor) {
        // First link of the chain; every submission replaces it, so it is never null.
        this.l = o_2.e(null);
        this.b = executor;
    }

    private static l_2 e(final Runnable runnable, final l_2 previous) throws Exception {
        runnable.run();
        return o_2.e(null);
    }

    private static l_2 f(final Callable callable, final l_2 previous) throws Exception {
        return (l_2) callable.call();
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
    public l_2<Void> g(final Runnable runnable) {
        // Reading and replacing l happen under one lock, so two callers cannot chain onto the same
        // predecessor.
        synchronized (k) {
            return (l_2<Void>) (l = l.j(b, previous -> e(runnable, previous)));
        }
    }

    // Queues the callable behind all work submitted before it
    public <T> l_2<T> h(final Callable<l_2<T>> callable) {
        synchronized (k) {
            return (l_2<T>) (l = l.j(b, previous -> f(callable, previous)));
        }
    }
}
