package ob;

import javax.net.ssl.SSLSocket;

import nb.h0_2;
import nb.l_2;
import nb.m_2;
import nb.x_2;

import qb.c_2;
import qb.g_2;

public abstract class a_2 {
    /**
     * Holds a single shared instance; it is null until something assigns it.
     */
    public static a_2 a;

    public abstract void a(x_2.a_2 builder, String line);
    public abstract void b(x_2.a_2 builder, String name, String value);
    public abstract void g(h0_2.a_2 builder, c_2 cache);
    public abstract g_2 h(l_2 source);
    public abstract int d(h0_2.a_2 builder);
    public abstract void c(m_2 spec, SSLSocket sslSocket, boolean flag);
    public abstract boolean e(nb.a_2 first, nb.a_2 second);
    public abstract c_2 f(h0_2 target);
}
