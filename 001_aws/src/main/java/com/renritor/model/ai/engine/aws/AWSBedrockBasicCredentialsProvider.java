/*
 * Holds one set of AWS Bedrock credentials for an AI configuration profile and moves it to and
 * from the global secret store as a JSON string. resolveSecrets reads the stored JSON when a
 * secret controller exists and rebuilds the credentials from it. saveSecrets writes the current
 * credentials under the same key, and deleteSecrets removes that entry. The credentials field is
 * serialized under "credentials", and isValid delegates to the credentials' own completeness
 * check.
 */
package com.renritor.model.ai.engine.aws;

import com.renritor.model.ai.auth.model.AILocalCredentialsProvider;
import com.renritor.net.auth.aws.AuthModelAWSCredentials;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.AIConfigurationProfile;
import org.jkiss.dbeaver.model.ai.utils.AIUtils;
import org.jkiss.dbeaver.model.data.json.JSONUtils;
import org.jkiss.dbeaver.model.runtime.LoggingProgressMonitor;
import org.jkiss.dbeaver.model.secret.DBSSecretController;
import org.jkiss.dbeaver.utils.PropertySerializationUtils;

public class AWSBedrockBasicCredentialsProvider implements AILocalCredentialsProvider<AuthModelAWSCredentials> {
    private static final Gson GSON = PropertySerializationUtils.baseSecurePropertiesGsonBuilder().create();
    /**
     * Secret key under which the whole credentials object is stored as JSON for a profile.
     */
    private static final String AWS_CREDENTIALS = "aws.credentials";

    private static final String CREDENTIALS = "credentials";

    @SerializedName(CREDENTIALS)
    private AuthModelAWSCredentials credentials;

    public AWSBedrockBasicCredentialsProvider() {
        this.credentials = new AuthModelAWSCredentials();
    }

    public AWSBedrockBasicCredentialsProvider(AuthModelAWSCredentials credentials) {
        this.credentials = credentials;
    }

    public String getProviderId() {
        return "bedrock-basic";
    }

    @Override
    public AuthModelAWSCredentials resolveSecrets(AIConfigurationProfile profile) throws DBException {
        DBSSecretController secretController = DBSSecretController.getGlobalSecretControllerOrNull();
        // Without a global secret controller nothing is read, so the in-memory credentials are
        // returned unchanged.
        if (secretController == null) {
            return credentials;
        }
        // A missing secret yields null and leaves the current credentials as they are.
        String secretValue = AIUtils.getSecretValueOrDefault(profile, AWS_CREDENTIALS, null);
        if (secretValue != null) {
            final Map<String, Object> secureCredentialsMap = GSON.fromJson(secretValue, JSONUtils.MAP_TYPE_TOKEN);
            // Works on a copy with the three secret fields cleared, so values absent from the
            // stored map end up null instead of keeping old in-memory secrets; the field is
            // replaced only after the update returns without throwing.
            final AuthModelAWSCredentials tmpCredentials = new AuthModelAWSCredentials(credentials);
            tmpCredentials.setAwsAccessKey(null);
            tmpCredentials.setAwsSecretKey(null);
            tmpCredentials.setAwsSessionToken(null);

            PropertySerializationUtils.updateCredentialsFromProperties(new LoggingProgressMonitor(),
                tmpCredentials,
                secureCredentialsMap);
            credentials = tmpCredentials;
        }
        return credentials;
    }

    @Override
    public AuthModelAWSCredentials getCredentials() {
        return credentials;
    }

    public void setCredentials(AuthModelAWSCredentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public boolean isValid() {
        return credentials.isComplete();
    }

    public void saveSecrets(AIConfigurationProfile profile) throws DBException {
        AIUtils.setSecretValue(profile, AWS_CREDENTIALS, GSON.toJson(getCredentials()));
    }

    public void deleteSecrets(AIConfigurationProfile profile) throws DBException {
        AIUtils.deleteSecretValue(profile, AWS_CREDENTIALS);
    }
}
