/*
 * Declares an empty public class with no fields or methods.
 */
package com.valnerex;

public class P {

}
