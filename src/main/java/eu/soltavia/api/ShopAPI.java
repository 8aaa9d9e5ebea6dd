package eu.soltavia.api;

import f.b.a_2;
import f.b.j;
import f.b.o;
import f.b_2;

import java.util.Map;

/**
 * init posts to initpayu with the given header map and token. The reply carries a token and an
 * orderId.
 */
public interface ShopAPI {
    @o(a = "initpayu")
    b_2<TokenResponse> init(@j Map<String, String> header, @a_2 String token);
}
