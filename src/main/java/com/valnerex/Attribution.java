/*
 * Empty target for attributions entries, so Gson keeps no values from them.
 */
package com.valnerex;

public class Attribution {

}
