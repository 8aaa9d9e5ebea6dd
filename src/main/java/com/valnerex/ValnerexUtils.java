/*
 * Final class with no members, which cannot be subclassed.
 */
package com.valnerex;

public final class ValnerexUtils {

}
