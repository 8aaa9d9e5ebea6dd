package com.amazonaws.mobile.user;

/**
 * A source of signed-in users: its name, the signed-in user and the token sent to the services.
 */
public interface IdentityProvider {

    String getDisplayName();

    /** The token of the current session, or null when nobody is signed in. */
    String getToken();

    String getUserName();

    /** The signed-in user's id, cached by IdentityManager as the user id of all records. */
    String getUserId();

    void signOut();
}
