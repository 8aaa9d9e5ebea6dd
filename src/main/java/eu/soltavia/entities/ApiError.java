/*
 * Pairs an error message with an HTTP-style status code; the static factories build the fixed
 * server-error (500) and token-expired (401) cases.
 */
package eu.soltavia.entities;

public class ApiError {
    public ApiError(String message, int statusCode) {
        this.message = message;
        this.statusCode = statusCode;
    }

    public String message;
    public int statusCode;

    public static ApiError createServerError() {
        return new ApiError("Server error", 500);
    }

    public static ApiError createTokenExpired() { return new ApiError("Token expired", 401); }
}
