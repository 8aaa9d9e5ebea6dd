/*
 * Declares an empty public class that holds no data or behaviour.
 */
package com.soltalix;

public class HourlyForecast {

}
