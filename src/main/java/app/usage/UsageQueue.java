/*
 * Runs usage tasks one at a time. enqueue starts a task only when none is current. A running task
 * must call runNext to start the next one; until then, new tasks wait in the pending queue.
 */
package app.usage;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public class UsageQueue {

    private ConcurrentLinkedQueue<UsageTask> pending = new ConcurrentLinkedQueue<>();
    UsageTask current = null;
    public Context context;

    public UsageQueue(Context context) {
        this.context = context;
    }

    public synchronized void runNext() {
        // Cleared first, so an empty queue leaves the next enqueue free to start its task at once.
        current = null;
        UsageTask task;
        if (pending.peek() != null) {
            task = pending.poll();
            current = task;
            if (current != null) {
                current.execute();
            }
        }
    }

    public synchronized void enqueue(UsageTask task) {
        Log.d("findairone", "request add " + task.mac);
        pending.add(task);
        if (current == null) {
            current = pending.poll();
            if (current != null) {
                current.execute();
            }
        }
    }
}
