/*
 * Combines two Play services tasks into one that takes the first outcome of either. race attaches
 * one shared continuation to both inputs, and settle passes each outcome on through trySet calls,
 * so a later outcome is ignored.
 */
package o7;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

public final class b_2 {

    /**
     * Runs each continuation on the thread that completes the input task.
     */
    private final static Executor DIRECT = Runnable::run;

    // Passes the first result or exception on; cancels only once both tasks were cancelled
    private static Task settle(final TaskCompletionSource tcs, final AtomicBoolean settled, final CancellationTokenSource cancellationSource, final Task task) throws Exception {
        // getAndSet returns false for the first cancellation and true for the second, so one
        // cancelled input alone never cancels the result.
        if(task.isSuccessful())
            tcs.trySetResult(task.getResult());
        else if(task.getException()!=null)
            tcs.trySetException(task.getException());
        else if(settled.getAndSet(true))
            cancellationSource.cancel();
        return Tasks.forResult(null);
    }

    // Completes with whichever of the two tasks finishes first
    public static <T> Task<T> race(final Task<T> first, final Task<T> second) {
        final CancellationTokenSource cancellationSource = new CancellationTokenSource();
        // The completion source is bound to the token, so cancelling the source cancels the
        // returned task.
        final TaskCompletionSource<T> tcs = new TaskCompletionSource<>(cancellationSource.getToken());
        final AtomicBoolean settled = new AtomicBoolean(false);
        final Continuation continuation = task -> settle(tcs, settled, cancellationSource, task);
        final Executor executor = DIRECT;
        first.continueWithTask(executor, continuation);
        second.continueWithTask(executor, continuation);
        return tcs.getTask();
    }
}
