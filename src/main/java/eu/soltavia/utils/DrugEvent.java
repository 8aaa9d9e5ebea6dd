/*
 * Names the single drug event, a saved drug.
 */
package eu.soltavia.utils;

public enum DrugEvent {
    DRUG_SAVED
}
