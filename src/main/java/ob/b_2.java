package ob;

public abstract class b_2 implements Runnable {
    protected final String b;

    public b_2(final String format, final Object... args) {
        // The thread name is built once, here, and is reused on every run.
        this.b = e_2.q(format, args);
    }

    // Runs the work under this runnable's thread name, then restores the previous name
    @Override
    public final void run() {
        final String oldName = Thread.currentThread().getName();
        Thread.currentThread().setName(b);
        try {
            k();
        } finally {
            // This runs in finally, so the old name is restored even when k() throws.
            Thread.currentThread().setName(oldName);
        }
    }

    protected abstract void k();

}
