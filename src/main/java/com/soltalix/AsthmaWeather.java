/*
 * Declares an empty public class that has no fields or methods.
 */
package com.soltalix;

public class AsthmaWeather {

}
