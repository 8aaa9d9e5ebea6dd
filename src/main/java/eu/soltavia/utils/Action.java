/*
 * A callback type with a single method, execute, that takes no arguments and returns nothing.
 */
package eu.soltavia.utils;

public interface Action {
    void execute();
}
