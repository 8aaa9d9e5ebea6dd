/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.amazonaws.mobile.user.signin;

public final class EmptySignInHolder {
}
