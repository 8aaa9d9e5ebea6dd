// Stand-in for the AWS SDK's Cognito user pool error: unknown user.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

public class UserNotFoundException extends AmazonClientException {

    public UserNotFoundException(String message) {
        super(message);
    }
}
