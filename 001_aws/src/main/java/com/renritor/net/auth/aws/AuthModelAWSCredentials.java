/*
 * Holds one connection's AWS sign-in data and turns it into an SDK AwsCredentialsProvider. The
 * three flags pick the auth type. updateCredentialsFromComplexProperties sets them from an
 * editor's "authType" value. isComplete decides whether the stored keys are enough, and
 * getAuthCredentialsProvider uses both to choose between the SDK default chain and a fixed
 * provider built from the keys. Apart from the copy constructor, that editor method is the only
 * code here that changes the flags.
 */
package com.renritor.net.auth.aws;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.DBPDataSourceContainer;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;
import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

import java.util.Map;

/**
 * AWS credentials of a connection: keys, region, role and the auth type flags.
 */
public class AuthModelAWSCredentials {
    private String region;
    private String awsAccessKey;
    private String awsSecretKey;
    private String awsSessionToken;
    private String awsAssumeRoleName;
    private String awsExternalId;
    private boolean crossAccountAccess;
    private boolean useDefaultAws;
    private boolean useSessionCredentials;
    private boolean usePassword;

    public AuthModelAWSCredentials() {
    }

    /**
     * Copies every field one by one, so setters called later on the copy leave the source
     * untouched. A new field must be added here too, or copies will silently drop it.
     */
    public AuthModelAWSCredentials(AuthModelAWSCredentials source) {
        this.region = source.region;
        this.awsAccessKey = source.awsAccessKey;
        this.awsSecretKey = source.awsSecretKey;
        this.awsSessionToken = source.awsSessionToken;
        this.awsAssumeRoleName = source.awsAssumeRoleName;
        this.awsExternalId = source.awsExternalId;
        this.crossAccountAccess = source.crossAccountAccess;
        this.useDefaultAws = source.useDefaultAws;
        this.useSessionCredentials = source.useSessionCredentials;
        this.usePassword = source.usePassword;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getAwsAccessKey() {
        return awsAccessKey;
    }

    public void setAwsAccessKey(String awsAccessKey) {
        this.awsAccessKey = awsAccessKey;
    }

    public String getAwsSecretKey() {
        return awsSecretKey;
    }

    public void setAwsSecretKey(String awsSecretKey) {
        this.awsSecretKey = awsSecretKey;
    }

    public String getAwsSessionToken() {
        return awsSessionToken;
    }

    public void setAwsSessionToken(String awsSessionToken) {
        this.awsSessionToken = awsSessionToken;
    }

    public String getAwsAssumeRoleName() {
        return awsAssumeRoleName;
    }

    public void setAwsAssumeRoleName(String awsAssumeRoleName) {
        this.awsAssumeRoleName = awsAssumeRoleName;
    }

    public void setAwsExternalId(String awsExternalId) {
        this.awsExternalId = awsExternalId;
    }

    public boolean isCrossAccountAccess() {
        return crossAccountAccess;
    }

    public void setCrossAccountAccess(boolean crossAccountAccess) {
        this.crossAccountAccess = crossAccountAccess;
    }

    public boolean isUseDefaultAws() {
        return useDefaultAws;
    }

    public boolean isUseSessionCredentials() {
        return useSessionCredentials;
    }

    public boolean isUsePassword() {
        return usePassword;
    }

    /**
     * Applies the properties of a complex editor. "authType" (a title or a name of AWSAuthType) sets
     * the auth type flags; an unknown type leaves them.
     */
    public void updateCredentialsFromComplexProperties(Map<String, String> properties) {
        // fromTitle accepts either form, so "Default AWS credentials" and "DEFAULT" both give
        // DEFAULT. A missing "authType" key passes null, matches nothing, and leaves the flags
        // unchanged.
        AWSAuthType authType = AWSAuthType.fromTitle(properties.get("authType"));
        if (authType != null) {
            // At most one flag ends up true. For example, USER_PASSWORD sets usePassword and
            // clears the other two, while KEY clears all three.
            useDefaultAws = authType == AWSAuthType.DEFAULT;
            useSessionCredentials = authType == AWSAuthType.SESSION_CREDENTIALS;
            usePassword = authType == AWSAuthType.USER_PASSWORD;
        }
    }

    /**
     * Complete when the default AWS chain is used, or both keys are set.
     */
    public boolean isComplete() {
        // && binds tighter than ||, so this reads useDefaultAws || (both keys non-empty). With the
        // default chain the keys are not checked, and neither region nor session token is ever
        // required.
        return useDefaultAws || !CommonUtils.isEmpty(awsAccessKey) && !CommonUtils.isEmpty(awsSecretKey);
    }

    /**
     * The provider the SDK signs with: the default AWS chain, or the stored keys (session credentials
     * when a session token is set).
     */
    public AwsCredentialsProvider getAuthCredentialsProvider(DBRProgressMonitor monitor, DBPDataSourceContainer container, String regionId) throws DBException {
        // The default chain is returned before the completeness check, so empty keys do not fail
        // in that mode.
        if (useDefaultAws) {
            return DefaultCredentialsProvider.builder().build();
        }
        // Once useDefaultAws is false, this passes only when both keys are non-empty, which is why
        // the message names just the two keys.
        if (!isComplete()) {
            throw new DBException("AWS access key and secret key are not set");
        }
        // The choice rests on the token alone, not on the useSessionCredentials flag. For example,
        // key "AKID", secret "s" and token "" give AwsBasicCredentials, while token "t" gives
        // AwsSessionCredentials.
        return StaticCredentialsProvider.create(CommonUtils.isEmpty(awsSessionToken)
            ? AwsBasicCredentials.create(awsAccessKey, awsSecretKey)
            : AwsSessionCredentials.create(awsAccessKey, awsSecretKey, awsSessionToken));
    }
}
