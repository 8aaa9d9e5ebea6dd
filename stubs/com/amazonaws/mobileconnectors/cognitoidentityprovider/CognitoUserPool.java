// Stand-in for the Cognito user pool service: accounts live in memory, and the mails it would send are written to the log.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

import android.util.Log;

import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException;
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException;
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CognitoUserPool {
    private static final String TAG = "CognitoUserPool";
    private static final CognitoUserPool INSTANCE = new CognitoUserPool();

    private final Map<String, Account> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private Account currentUser;
    private String idToken;

    private static class Account {
        final String userId = UUID.randomUUID().toString();
        final String userName;
        final String email;
        String password;
        boolean confirmed;
        String code;

        Account(String userName, String password, String email) {
            this.userName = userName;
            this.password = password;
            this.email = email;
        }
    }

    public static CognitoUserPool getInstance() {
        return INSTANCE;
    }

    /** Registers an unconfirmed account and mails it a confirmation code. */
    public synchronized void signUp(String userName, String password, String email) {
        if (accounts.containsKey(userName)) {
            throw new UsernameExistsException("User already exists: " + userName);
        }
        Account account = new Account(userName, password, email);
        accounts.put(userName, account);
        sendCode(account, "confirmation code");
    }

    public synchronized void confirmSignUp(String userName, String code) {
        Account account = find(userName);
        checkCode(account, code);
        account.confirmed = true;
    }

    public synchronized void resendConfirmationCode(String userName) {
        sendCode(find(userName), "confirmation code");
    }

    /** Opens a session with new tokens for the user. */
    public synchronized void signIn(String userName, String password) {
        Account account = find(userName);
        if (!account.password.equals(password)) {
            throw new NotAuthorizedException("Incorrect username or password.");
        }
        if (!account.confirmed) {
            throw new UserNotConfirmedException("User is not confirmed.");
        }
        currentUser = account;
        // The token is a random UUID, not the signed JWT that Cognito issues, so no claims can be
        // read from it.
        idToken = UUID.randomUUID().toString();
    }

    /** Mails a code with which the password can be replaced. */
    public synchronized void forgotPassword(String userName) {
        sendCode(find(userName), "password reset code");
    }

    public synchronized void confirmForgotPassword(String userName, String newPassword, String code) {
        Account account = find(userName);
        checkCode(account, code);
        account.password = newPassword;
    }

    public synchronized void signOut() {
        currentUser = null;
        idToken = null;
    }

    /** The signed-in user's name, or null without a session. */
    public synchronized String getCurrentUserName() {
        return currentUser == null ? null : currentUser.userName;
    }

    /** The signed-in user's unique id, or null without a session. */
    public synchronized String getCurrentUserId() {
        return currentUser == null ? null : currentUser.userId;
    }

    public synchronized String getIdToken() {
        return idToken;
    }

    private Account find(String userName) {
        Account account = accounts.get(userName);
        if (account == null) {
            throw new UserNotFoundException("User does not exist.");
        }
        return account;
    }

    private void checkCode(Account account, String code) {
        if (account.code == null || !account.code.equals(code)) {
            throw new CodeMismatchException("Invalid verification code provided.");
        }
        account.code = null;
    }

    private void sendCode(Account account, String what) {
        account.code = String.format("%06d", random.nextInt(1000000));
        Log.i(TAG, "Mail to " + account.email + ": your " + what + " is " + account.code);
    }
}
