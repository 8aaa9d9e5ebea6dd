// Stand-in for the AWS SDK's Cognito user pool error: account not confirmed yet.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

public class UserNotConfirmedException extends AmazonClientException {

    public UserNotConfirmedException(String message) {
        super(message);
    }
}
