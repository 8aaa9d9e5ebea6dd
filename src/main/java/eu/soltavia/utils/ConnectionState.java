/*
 * Lists the connection phases, from app start through searching and connecting to connected.
 */
package eu.soltavia.utils;

public enum ConnectionState {

    APP_START,

    PROBLEM,

    SEARCHING,

    CONNECTING,

    AUTO_CONNECTING,

    CONNECTED

}
