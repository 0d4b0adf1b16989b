/*
 * Turns an AuthModelAWSCredentials into the flat string map a connection stores, under the "iam."
 * keys declared here. Text values go in only when non-null, so a key already in the map keeps its
 * old value when the matching credential is null. The three auth-type flags are always written, as
 * "true" or "false".
 */
package com.renritor.net.auth.aws;

import java.util.Map;

/**
 * Base of the AWS auth models: writes credentials as the flat "iam." properties a connection keeps.
 */
public abstract class AuthModelAWSAbstract {
    public static final String PROP_REGION = "iam.region";
    public static final String PROP_ACCESS_KEY = "iam.aws_access_key";
    public static final String PROP_SECRET_KEY = "iam.aws_secret_key";
    public static final String PROP_SESSION_TOKEN = "iam.aws_session_token";
    public static final String PROP_USE_DEFAULT_AWS = "iam.use_default_aws";
    public static final String PROP_USE_SESSION_CREDENTIALS = "iam.use_session_credentials";
    public static final String PROP_USE_PASSWORD = "iam.use_password";

    /**
     * Writes region and key strings first, then the flags. An unset string leaves any existing
     * entry in place rather than removing it.
     */
    public static void saveCredentialsToMap(AuthModelAWSCredentials credentials, Map<String, String> properties) {
        putIfSet(properties, PROP_REGION, credentials.getRegion());
        putIfSet(properties, PROP_ACCESS_KEY, credentials.getAwsAccessKey());
        putIfSet(properties, PROP_SECRET_KEY, credentials.getAwsSecretKey());
        putIfSet(properties, PROP_SESSION_TOKEN, credentials.getAwsSessionToken());
        properties.put(PROP_USE_DEFAULT_AWS, String.valueOf(credentials.isUseDefaultAws()));
        properties.put(PROP_USE_SESSION_CREDENTIALS, String.valueOf(credentials.isUseSessionCredentials()));
        properties.put(PROP_USE_PASSWORD, String.valueOf(credentials.isUsePassword()));
    }

    /**
     * Skips null only: an empty string is still stored.
     */
    private static void putIfSet(Map<String, String> properties, String name, String value) {
        if (value != null) {
            properties.put(name, value);
        }
    }
}
