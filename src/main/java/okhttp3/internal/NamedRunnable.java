package okhttp3.internal;

public abstract class NamedRunnable implements Runnable {
    protected final String name;

    public NamedRunnable(final String format, final Object... args) {
        // The thread name is built once, here, and is reused on every run.
        this.name = Util.format(format, args);
    }

    // Runs the work under this runnable's thread name, then restores the previous name
    @Override
    public final void run() {
        final String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(name);
        try {
            execute();
        } finally {
            // This runs in finally, so the old name is restored even when execute() throws.
            Thread.currentThread().setName(oldName);
        }
    }

    protected abstract void execute();

}
