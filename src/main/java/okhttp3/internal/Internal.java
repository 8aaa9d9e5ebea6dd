/*
 * Declares abstract hooks into okhttp3 headers, response builders, connection pools, TLS specs and
 * addresses, all reached through the static instance field. Any call made before instance is
 * assigned fails with a NullPointerException.
 */
package okhttp3.internal;

import javax.net.ssl.SSLSocket;

import okhttp3.Address;
import okhttp3.ConnectionPool;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.Response;

import okhttp3.internal.connection.Exchange;
import okhttp3.internal.connection.RealConnectionPool;

public abstract class Internal {
    /**
     * Holds a single shared instance; it is null until something assigns it.
     */
    public static Internal instance;

    /**
     * The two addLenient overloads differ in their input: one takes a whole header line, the other
     * a name and a value already split.
     */
    public abstract void addLenient(Headers.Builder builder, String line);
    public abstract void addLenient(Headers.Builder builder, String name, String value);
    public abstract void initExchange(Response.Builder builder, Exchange exchange);
    public abstract RealConnectionPool realConnectionPool(ConnectionPool connectionPool);
    public abstract int code(Response.Builder builder);
    public abstract void apply(ConnectionSpec spec, SSLSocket sslSocket, boolean isFallback);
    public abstract boolean equalsNonHost(Address first, Address second);
    public abstract Exchange exchange(Response response);
}
