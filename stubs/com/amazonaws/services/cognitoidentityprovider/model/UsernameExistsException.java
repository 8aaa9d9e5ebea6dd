// Stand-in for the AWS SDK's Cognito user pool error: user name already taken.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

public class UsernameExistsException extends AmazonClientException {

    public UsernameExistsException(String message) {
        super(message);
    }
}
