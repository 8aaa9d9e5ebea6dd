package o7;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import z5.c_2;
import z5.l_2;
import z5.m_2;
import z5.o_2;

public final class b_2 {

    /**
     * Runs each continuation directly on the thread that calls it instead of handing it to another
     * thread.
     */
    private final static Executor a = Runnable::run;

    // Passes the first result or exception on; cancels only once both tasks were cancelled
    private static l_2 b(final m_2 tcs, final AtomicBoolean settled, final z5.b_2 cancellationSource, final l_2 task) throws Exception {
        if(task.p())
            tcs.e(task.l());
        else if(task.k()!=null)
            tcs.d(task.k());
        else if(settled.getAndSet(true))
            cancellationSource.a();
        return o_2.e(null);
    }

    // Completes with whichever of the two tasks finishes first
    public static <T> l_2<T> c(final l_2<T> first, final l_2<T> second) {
        final z5.b_2 cancellationSource = new z5.b_2();
        final m_2<T> tcs = new m_2<>(cancellationSource.b());
        final AtomicBoolean settled = new AtomicBoolean(false);
        // Both tasks share this one continuation, so the settled flag counts across the pair.
        final c_2 continuation = task -> b(tcs, settled, cancellationSource, task);
        final Executor executor = a;
        first.j(executor, continuation);
        second.j(executor, continuation);
        return tcs.a();
    }
}
