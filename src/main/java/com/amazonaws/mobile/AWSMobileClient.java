package com.amazonaws.mobile;

import android.content.Context;

import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;

/**
 * The app's access to the AWS services: the identity manager and the DynamoDB mapper. It is
 * created once, by initializeMobileClientIfNecessary, before defaultMobileClient is used.
 */
public class AWSMobileClient {
    private static AWSMobileClient instance;

    private final IdentityManager identityManager = new IdentityManager();
    private final DynamoDBMapper dynamoDBMapper = new DynamoDBMapper();

    private AWSMobileClient() {
    }

    public static synchronized void initializeMobileClientIfNecessary(Context context) {
        if (instance == null) {
            instance = new AWSMobileClient();
        }
    }

    public static synchronized AWSMobileClient defaultMobileClient() {
        return instance;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public DynamoDBMapper getDynamoDBMapper() {
        return dynamoDBMapper;
    }
}
