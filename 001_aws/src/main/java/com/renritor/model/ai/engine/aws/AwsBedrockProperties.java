/*
 * Configures the Bedrock AI engine: model, region, context window, embedding settings and AWS
 * credentials, exposed as annotated properties for a settings form. Credential getters and setters
 * go through a lazily created credentials provider, and creating it also fills regionId from the
 * credentials when no region is set. Environment variables are checked before the configured
 * values for region and endpoints. getEffectiveCredentialsProvider picks static keys, then a named
 * profile, then the configured credentials. isValidConfiguration combines these rules into one
 * check.
 */
package com.renritor.model.ai.engine.aws;

import com.renritor.model.ai.auth.IAdvancedEngineProperties;
import com.renritor.model.ai.rag.AIEnginePropertiesEmbedding;
import com.renritor.net.auth.aws.AWSAuthType;
import com.renritor.net.auth.aws.AuthModelAWSAbstract;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;
import com.renritor.net.auth.aws.AuthModelAWSCredentialsForm;
import com.renritor.net.auth.aws.model.AwsCredentialsHolder;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.AICredentialsProvider;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.auth.AuthProperty;
import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;

public class AwsBedrockProperties extends BaseAIEngineProperties
    implements IAdvancedEngineProperties<AuthModelAWSCredentials>, AIEnginePropertiesEmbedding, AwsCredentialsHolder {

    public static final String ENV_ACCESS_KEY = "AWS_ACCESS_KEY_ID";
    public static final String ENV_SECRET_KEY = "AWS_SECRET_ACCESS_KEY";
    public static final String ENV_SESSION_TOKEN = "AWS_SESSION_TOKEN";
    public static final String ENV_REGION = "AWS_REGION";
    public static final String ENV_PROFILE = "AWS_PROFILE";
    public static final String ENV_ENDPOINT = "AWS_ENDPOINT_URL";
    public static final String ENV_METADATA_ENDPOINT = "AWS_ENDPOINT_URL_BEDROCK";
    public static final String ENV_RUNTIME_ENDPOINT = "AWS_ENDPOINT_URL_BEDROCK_RUNTIME";
    public static final String ENV_MODEL = "DBEAVER_AI_BEDROCK_MODEL";

    public static final String ENGINE_ID = "bedrock";
    /**
     * The instance initializer offers only access/secret keys, so AuthTypeListProvider lists just
     * that title.
     */
    protected final List<AWSAuthType> applicableAuthTypes = new ArrayList<>();

    {
        applicableAuthTypes.add(AWSAuthType.KEY);
    }

    /**
     * In single-user mode this object is not given to the provider, which gets fresh credentials;
     * only its region is copied.
     */
    @SecureProperty
    protected AuthModelAWSCredentials credentials = new AuthModelAWSCredentials();

    private static final String AWS_REGION = "aws.region";
    private static final String AWS_MODEL = "aws.model";
    private static final String AWS_CONTEXT_WINDOW_SIZE = "aws.contextWindowSize";
    private static final String AWS_SHOW_INFERENCES = "aws.showInferences";
    private static final String AWS_EMBEDDING_MODEL = "aws.embeddingModel";
    /**
     * Hide expressions are evaluated against this object: key fields are hidden unless the object
     * is global and the auth type is access/secret keys, and the same rule applies to
     * user/password fields.
     */
    private static final String NOT_KEY_AUTH = "object.authType != 'Access/secret keys'";
    private static final String NOT_PASSWORD_AUTH = "object.authType != 'User name/password'";
    private static final String HIDE_ACCESS_KEY_CREDENTIALS = "object.global == false || " + NOT_KEY_AUTH;
    private static final String HIDE_USER_PASSWORD_CREDENTIALS = "object.global == false || " + NOT_PASSWORD_AUTH;

    @SerializedName(AWS_MODEL)
    private String model;

    @SerializedName(AWS_REGION)
    private String regionId;

    @SerializedName(AWS_CONTEXT_WINDOW_SIZE)
    private Integer contextWindowSize;

    @SerializedName(AWS_SHOW_INFERENCES)
    private boolean showInferences;

    /**
     * Created on first use in getCredentialsProvider, or injected through setAuthProvider.
     */
    private AICredentialsProvider<AuthModelAWSCredentials> authProvider;

    @SerializedName(AWS_EMBEDDING_MODEL)
    private String embeddingModelName;

    public AwsBedrockProperties() {

    }

    public boolean isValidConfiguration() {
        // Exactly one of the two key variables being set is a misconfiguration; for example, only
        // AWS_ACCESS_KEY_ID set returns false before anything else is checked.
        if ((getEnvironmentValue(ENV_ACCESS_KEY) == null) != (getEnvironmentValue(ENV_SECRET_KEY) == null)) {
            return false;
        }
        // Also needs credentials from the environment or from the provider, a context window that
        // is neither null nor zero, and a non-empty effective model.
        return (hasEnvironmentCredentials() || getCredentialsProvider().isValid()) &&
            contextWindowSize != null &&
            contextWindowSize != 0 &&
            !CommonUtils.isEmpty(getEffectiveModel());
    }

    @Property(order = 1, listProvider = AuthTypeListProvider.class, features = "large")
    public String getAuthType() {
        // Derives the title from flags in the serialized credential map, checked in order: default
        // AWS chain, session credentials (multi-user only), user/password, otherwise keys. For
        // example, iam.use_default_aws=true gives DEFAULT even if iam.use_password is also true.
        AuthModelAWSCredentials authModelAWSCredentials = getCredentialsProvider().getCredentials();
        if (authModelAWSCredentials != null) {
            Map<String, String> authProperties = new LinkedHashMap<>();
            AuthModelAWSAbstract.saveCredentialsToMap(authModelAWSCredentials, authProperties);
            if (CommonUtils.getBoolean(authProperties.get("iam.use_default_aws"), Boolean.FALSE)) {
                return AWSAuthType.DEFAULT.getTitle();
            } else if (isMultiUserApplication() && CommonUtils.toBoolean(authProperties.get("iam.use_session_credentials"))) {
                return AWSAuthType.SESSION_CREDENTIALS.getTitle();
            } else if (CommonUtils.getBoolean(CommonUtils.toString(authProperties.get("iam.use_password")))) {
                return AWSAuthType.USER_PASSWORD.getTitle();
            }
        }
        return AWSAuthType.KEY.getTitle();
    }

    @Property(order = 2, nonSecuredProperty = true, required = true, listProvider = AwsRegionValuesProvider.class, localizationOwner = AuthModelAWSCredentialsForm.class)
    public String getRegion() {
        // An explicit region wins; otherwise the credentials' region is used, or null when there
        // are no credentials.
        if (regionId != null) {
            return regionId;
        }
        AuthModelAWSCredentials configuredCredentials = getResolvedCredentials();
        return configuredCredentials == null ? null : configuredCredentials.getRegion();
    }

    @Property(order = 3, hideExpr = HIDE_ACCESS_KEY_CREDENTIALS)
    @AuthProperty(authContextType = "aws", unavailableIf = NOT_KEY_AUTH)
    public String getAwsAccessKey() {
        return getResolvedCredentials().getAwsAccessKey();
    }

    @Property(order = 4, password = true, keyName = "iam.aws_secret_key", hideExpr = HIDE_ACCESS_KEY_CREDENTIALS)
    @AuthProperty(authContextType = "aws", unavailableIf = NOT_KEY_AUTH)
    public String getAwsSecretKey() {
        return getResolvedCredentials().getAwsSecretKey();
    }

    @Property(order = 5, password = true, keyName = "iam.aws_session_token", hideExpr = HIDE_ACCESS_KEY_CREDENTIALS)
    @AuthProperty(authContextType = "aws", unavailableIf = NOT_KEY_AUTH)
    public String getAwsSessionToken() {
        return getResolvedCredentials().getAwsSessionToken();
    }

    @Property(order = 3, hideExpr = HIDE_USER_PASSWORD_CREDENTIALS)
    @AuthProperty(authContextType = "aws", unavailableIf = NOT_PASSWORD_AUTH)
    public String getUserName() {
        // User name and password reuse the access key and secret key fields of the same
        // credentials.
        return getResolvedCredentials().getAwsAccessKey();
    }

    @Property(order = 4, password = true, hideExpr = HIDE_USER_PASSWORD_CREDENTIALS, localizationOwner = AuthModelAWSCredentialsForm.class)
    @AuthProperty(authContextType = "aws", unavailableIf = NOT_PASSWORD_AUTH)
    public String getUserPassword() {
        return getResolvedCredentials().getAwsSecretKey();
    }

    @Property(order = 10, nonSecuredProperty = true)
    public String getAwsAssumeRoleName() {
        return getResolvedCredentials().getAwsAssumeRoleName();
    }

    @Property(order = 11)
    public String getModel() {
        return model;
    }

    @Property(order = 80, nonSecuredProperty = true, category = "3rd party account")
    public boolean isCrossAccountAccess() {
        // Reads through the provider, so the first call creates it if none was set.
        return getResolvedCredentials().isCrossAccountAccess();
    }

    public void setAwsExternalId(String externalId) {
        getResolvedCredentials().setAwsExternalId(externalId);
    }

    public void setUserName(String userName) {
        getResolvedCredentials().setAwsAccessKey(userName);
    }

    public void setUserPassword(String userPassword) {
        getResolvedCredentials().setAwsSecretKey(userPassword);
    }

    public void setAwsSessionToken(String sessionToken) {
        getResolvedCredentials().setAwsSessionToken(sessionToken);
    }

    public void setAuthType(String authType) {
        Map<String, String> properties = new HashMap<>();
        properties.put("authType", authType);
        // The auth type is applied by passing it under "authType" through the credentials'
        // complex-property update rather than a dedicated setter.
        getResolvedCredentials().updateCredentialsFromComplexProperties(properties);
    }

    public void setAwsSecretKey(String secretKey) {
        getResolvedCredentials().setAwsSecretKey(secretKey);
    }

    public void setAwsAssumeRoleName(String roleName) {
        getResolvedCredentials().setAwsAssumeRoleName(roleName);
    }

    /**
     * Every credential accessor funnels through here; calling one before setAuthProvider creates
     * the default provider.
     */
    private AuthModelAWSCredentials getResolvedCredentials() {
        return getCredentialsProvider().getCredentials();
    }

    public void setCrossAccountAccess(boolean crossAccountAccess) {
        getResolvedCredentials().setCrossAccountAccess(crossAccountAccess);
    }

    public void setAwsAccessKey(String awsAccessKey) {
        getResolvedCredentials().setAwsAccessKey(awsAccessKey);
    }

    public boolean isShowInferences() {
        return showInferences;
    }

    @Property(order = 13, min = 1)
    public Integer getContextWindowSize() {
        return contextWindowSize;
    }

    @Property(order = 14)
    public double getTemperature() {
        // The inherited temperature value is normalized on read rather than when it is set.
        return AIUtils.normalizeTemperature(temperature);
    }

    public Region getAwsRegion() {
        // An empty effective region gives null instead of an SDK Region built from an empty id.
        return CommonUtils.isEmpty(getEffectiveRegion()) ? null : Region.of(getEffectiveRegion());
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setRegion(String awsRegion) {
        this.regionId = awsRegion;
    }

    public void setShowInferences(boolean showInferences) {
        this.showInferences = showInferences;
    }

    public void setContextWindowSize(Integer contextWindowSize) {
        this.contextWindowSize = contextWindowSize;
    }

    public void clearUserCredentials() {
        // Clears both the stored credentials and the provider's copy, since in single-user mode
        // the provider holds a separate object.
        clearCredentials(credentials);
        if (authProvider instanceof AWSBedrockBasicCredentialsProvider basicProvider) {
            clearCredentials(basicProvider.getCredentials());
        }
    }

    private static void clearCredentials(AuthModelAWSCredentials credentials) {
        if (credentials != null) {
            credentials.setAwsAccessKey(null);
            credentials.setAwsSecretKey(null);
            credentials.setAwsSessionToken(null);
        }
    }

    public AICredentialsProvider<AuthModelAWSCredentials> getCredentialsProvider() {
        if (authProvider == null) {
            // Single-user desktop: the region is copied from the stored credentials, then the
            // provider starts with empty credentials. Distributed or multi-user: the provider
            // wraps the stored credentials object itself.
            if (!DBWorkbench.isDistributed() && !DBWorkbench.getPlatform().getApplication().isMultiuser()) {
                if (regionId == null && credentials != null) {
                    regionId = credentials.getRegion();
                }
                authProvider = new AWSBedrockBasicCredentialsProvider();
            } else {
                authProvider = new AWSBedrockBasicCredentialsProvider(credentials);
            }
            final AuthModelAWSCredentials authModelAWSCredentials = authProvider.getCredentials();
            // If the region is still unset, the provider's credentials supply it.
            if (regionId == null && authModelAWSCredentials != null) {
                regionId = authModelAWSCredentials.getRegion();
            }
        }
        return authProvider;
    }

    public void setAuthProvider(AICredentialsProvider<AuthModelAWSCredentials> authProvider) {
        this.authProvider = authProvider;
    }

    @Property(order = 16, hidden = true)
    public String getEmbeddingModelName() {
        // A null or empty name falls back to the Cohere English v3 model id.
        if (CommonUtils.isEmpty(embeddingModelName)) {
            return "cohere.embed-english-v3";
        }
        return embeddingModelName;
    }

    public void setEmbeddingModelName(String embeddingModelName) {
        this.embeddingModelName = embeddingModelName;
    }

    public int getEmbeddingContextLimit() {
        // This engine sets no context limit for embedding input.
        return Integer.MAX_VALUE;
    }

    @Override
    public int getEmbeddingDimension() {
        // Uses the interface's default dimension unchanged.
        return AIEnginePropertiesEmbedding.super.getEmbeddingDimension();
    }

    public int getEmbeddingBatchSize() {
        // Fixed number of texts per embedding batch.
        return 96;
    }

    public int getMaxEmbeddingDocumentLength() {
        // Fixed maximum document length for embedding.
        return 2000;
    }

    private boolean isMultiUserApplication() {
        return DBWorkbench.isDistributed() || DBWorkbench.getPlatform().getApplication().isMultiuser();
    }

    public static class AuthTypeListProvider implements IPropertyValueListProvider<AwsBedrockProperties> {
        public AuthTypeListProvider() {
        }

        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AwsBedrockProperties object) {
            // A null object yields null, and allowCustomValue keeps the choice to this list.
            return object == null ? null : object.applicableAuthTypes.stream().map(AWSAuthType::getTitle).toArray();
        }
    }

    public static class AwsRegionValuesProvider implements IPropertyValueListProvider<AwsBedrockProperties> {
        public AwsRegionValuesProvider() {
        }

        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(AwsBedrockProperties object) {
            // Every region known to the SDK except global ones, as ids sorted alphabetically.
            return Region.regions().stream().filter(r -> !r.isGlobalRegion()).map(Region::id).sorted().toArray();
        }
    }

    /**
     * Names of every environment variable this engine reads, for display or lookup.
     */
    public List<String> getEnvironmentVariables() {
        return List.of(
            ENV_ACCESS_KEY,
            ENV_SECRET_KEY,
            ENV_SESSION_TOKEN,
            ENV_REGION,
            ENV_PROFILE,
            ENV_METADATA_ENDPOINT,
            ENV_RUNTIME_ENDPOINT,
            ENV_ENDPOINT,
            ENV_MODEL
        );
    }

    protected String getEnvironmentModel() {
        return getEnvironmentValue(ENV_MODEL);
    }

    public String getEffectiveRegion() {
        String environmentRegion = getEnvironmentValue(ENV_REGION);
        // A region from AWS_REGION overrides both the explicit region and the credentials' region.
        return environmentRegion == null ? getRegion() : environmentRegion;
    }

    public String getEnvironmentEndpoint(boolean runtime) {
        // runtime selects the runtime endpoint variable, otherwise the metadata one; the generic
        // AWS_ENDPOINT_URL is passed as a second name.
        return getEnvironmentValue(runtime ? ENV_RUNTIME_ENDPOINT : ENV_METADATA_ENDPOINT, ENV_ENDPOINT);
    }

    public boolean hasEnvironmentCredentials() {
        String accessKey = getEnvironmentValue(ENV_ACCESS_KEY);
        String secretKey = getEnvironmentValue(ENV_SECRET_KEY);
        // With neither key variable set, a profile name in AWS_PROFILE counts as environment
        // credentials; with exactly one key set the result is false.
        if (accessKey == null && secretKey == null) {
            return getEnvironmentValue(ENV_PROFILE) != null;
        }
        return accessKey != null && secretKey != null;
    }

    public AwsCredentialsProvider getEffectiveCredentialsProvider(DBRProgressMonitor monitor) throws DBException {
        String accessKey = getEnvironmentValue(ENV_ACCESS_KEY);
        String secretKey = getEnvironmentValue(ENV_SECRET_KEY);
        // Neither key variable set: use the named profile if AWS_PROFILE is set, otherwise build
        // the provider from the configured credentials with the effective region.
        if (accessKey == null && secretKey == null) {
            String profile = getEnvironmentValue(ENV_PROFILE);
            if (profile != null) {
                return ProfileCredentialsProvider.builder().profileName(profile).build();
            }
            AuthModelAWSCredentials configuredCredentials = getResolvedCredentials();
            if (configuredCredentials == null) {
                // The provider returned no credentials, so there is nothing to authenticate with.
                throw new DBException("AWS credentials are not configured");
            }
            return configuredCredentials.getAuthCredentialsProvider(monitor, null, getEffectiveRegion());
        }
        // Only one of the two key variables is set, which cannot form a credential pair.
        if (accessKey == null || secretKey == null) {
            throw new DBException("Both " + ENV_ACCESS_KEY + " and " + ENV_SECRET_KEY + " must be set");
        }
        String sessionToken = getEnvironmentValue(ENV_SESSION_TOKEN);
        // Keys from the environment are used as-is: with a session token they become session
        // credentials, otherwise basic credentials.
        return StaticCredentialsProvider.create(sessionToken == null
            ? AwsBasicCredentials.create(accessKey, secretKey)
            : AwsSessionCredentials.create(accessKey, secretKey, sessionToken));
    }
}
