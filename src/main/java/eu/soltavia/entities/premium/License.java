/*
 * Holds one license's code, from and till instants as epoch milliseconds, and integer report and
 * bluetooth flags.
 */
package eu.soltavia.entities.premium;

public class License {
    public String code;
    public Double from;
    public Double till;
    public int reports;
    public int bluetooth;
}
