/*
 * Declares a final class with no members, so nothing can extend it.
 */
package com.soltalix;

public final class AccuWeatherUtils {

}
