// Stand-in for the AWS SDK's Cognito identity "not authorized" error.
package com.amazonaws.services.cognitoidentity.model;

import com.amazonaws.AmazonClientException;

public class NotAuthorizedException extends AmazonClientException {

    public NotAuthorizedException(String message) {
        super(message);
    }
}
