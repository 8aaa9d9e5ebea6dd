// Stand-in for the AWS SDK's Cognito user pool error: wrong confirmation code.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

public class CodeMismatchException extends AmazonClientException {

    public CodeMismatchException(String message) {
        super(message);
    }
}
