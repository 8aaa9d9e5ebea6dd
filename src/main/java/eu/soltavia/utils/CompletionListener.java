/*
 * A single-method callback that receives one boolean outcome when an operation completes.
 */
package eu.soltavia.utils;

public interface CompletionListener {
    void onComplete(boolean result);
}
