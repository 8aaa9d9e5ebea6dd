// Stand-in for the AWS SDK's Cognito user pool error: no valid session for the user.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.exceptions;

import com.amazonaws.AmazonClientException;

public class CognitoNotAuthorizedException extends AmazonClientException {

    public CognitoNotAuthorizedException(String message) {
        super(message);
    }
}
