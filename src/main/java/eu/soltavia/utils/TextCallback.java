package eu.soltavia.utils;

/**
 * A callback with one method that receives a single string.
 */
public interface TextCallback {
    void onText(String text);
}
