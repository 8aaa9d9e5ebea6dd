/*
 * A single callback, with no arguments or result, that signals completion.
 */
package eu.soltavia.utils;

public interface OnCompleteListener {
    void onComplete();
}
