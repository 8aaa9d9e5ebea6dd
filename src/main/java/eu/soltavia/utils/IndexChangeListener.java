/*
 * Single-method callback that receives one int value.
 */
package eu.soltavia.utils;

public interface IndexChangeListener {
    void onIndexChanged(int date);

}
