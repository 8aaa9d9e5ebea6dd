/*
 * Empty element type for the stations list, so Gson keeps no values from it.
 */
package com.valnerex;

public class Datum {

}
