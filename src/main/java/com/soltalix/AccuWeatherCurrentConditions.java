/*
 * Declares an empty class that holds no fields, state or methods.
 */
package com.soltalix;

public class AccuWeatherCurrentConditions {
}
