/*
 * Base for queued usage tasks. It holds the device and usage data every subclass passes in, plus
 * the owning queue, which supplies the context and moves the work on.
 */
package app.usage;

public abstract class UsageTask {
    final Boolean manualAdd;
    final String mac;
    final long deviceCounter;
    final UsageQueue queue;
    final int faTime;
    final double faUsageTime;

    public UsageTask(Boolean manualAdd, String mac, long deviceCounter, int faTime, double faUsageTime, UsageQueue queue) {
        this.manualAdd = manualAdd;
        this.mac = mac;
        this.deviceCounter = deviceCounter;
        this.queue = queue;
        this.faTime = faTime;
        this.faUsageTime = faUsageTime;
    }

    public abstract void execute();
}
