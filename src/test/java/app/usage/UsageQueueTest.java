/*
 * Checks that the usage queue runs its tasks one at a time in the order they were enqueued, and
 * moves on only when runNext is called.
 */
package app.usage;

import static org.junit.Assert.assertEquals;

import androidx.test.core.app.ApplicationProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageQueueTest {

    @Test
    public void usagesRunOneAtATimeInOrder() {
        UsageQueue queue = new UsageQueue(ApplicationProvider.getApplicationContext());
        List<String> ran = new ArrayList<>();
        queue.enqueue(new Recording("AA", queue, ran));
        queue.enqueue(new Recording("BB", queue, ran));
        // BB waits, because the queue starts a task only when it is idle or on runNext.
        assertEquals(List.of("AA"), ran);
        queue.runNext();
        assertEquals(List.of("AA", "BB"), ran);
        queue.runNext();
        // runNext on an empty queue leaves it idle, so CC runs as soon as it is enqueued.
        queue.enqueue(new Recording("CC", queue, ran));
        assertEquals(List.of("AA", "BB", "CC"), ran);
    }

    /**
     * Records its mac on execute and never calls runNext itself, so only the test advances the
     * queue.
     */
    private static class Recording extends UsageTask {
        private final List<String> ran;

        Recording(String mac, UsageQueue queue, List<String> ran) {
            super(true, mac, 1, 0, 0, queue);
            this.ran = ran;
        }

        @Override
        public void execute() {
            ran.add(mac);
        }
    }
}
