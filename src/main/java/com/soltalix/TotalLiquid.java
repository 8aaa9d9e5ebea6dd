/*
 * Declares an empty public class with no fields or methods.
 */
package com.soltalix;

public class TotalLiquid {
}
