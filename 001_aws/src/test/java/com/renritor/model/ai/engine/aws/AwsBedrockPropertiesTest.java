/*
 * Unit tests of AwsBedrockProperties that run without a server. They cover validity, environment
 * overrides of region, model and credentials, the credentials provider handed to the SDK, the
 * reported auth type, and the value lists for editors. Each test builds its properties through
 * properties(), which points BaseAIEngineProperties.environment at this instance's map.
 * restoreEnvironment puts System::getenv back after every test.
 */
package com.renritor.model.ai.engine.aws;

import com.renritor.net.auth.aws.AWSAuthType;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.ai.engine.BaseAIEngineProperties;
import org.jkiss.dbeaver.model.runtime.VoidProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.regions.Region;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class AwsBedrockPropertiesTest {
    /**
     * JUnit 5 creates a new test instance per method by default, so each test starts with an empty
     * environment.
     */
    private final Map<String, String> env = new HashMap<>();

    private AwsBedrockProperties properties() {
        BaseAIEngineProperties.environment = env::get;
        AwsBedrockProperties properties = new AwsBedrockProperties();
        properties.setModel("amazon.nova-pro-v1:0");
        // A non-zero window is set so the first validity checks depend only on credentials.
        properties.setContextWindowSize(1000);
        return properties;
    }

    @AfterEach
    void restoreEnvironment() {
        BaseAIEngineProperties.environment = System::getenv;
    }

    @Test
    void validConfigurationNeedsCompleteCredentialsWindowAndModel() {
        AwsBedrockProperties properties = properties();
        // No stored keys and an empty environment: invalid.
        assertFalse(properties.isValidConfiguration());
        properties.setAwsAccessKey("AKID");
        properties.setAwsSecretKey("secret");
        assertTrue(properties.isValidConfiguration());
        // A window of 0 makes the configuration invalid even with both keys set.
        properties.setContextWindowSize(0);
        assertFalse(properties.isValidConfiguration());

        AwsBedrockProperties fromEnvironment = properties();
        // AWS_PROFILE alone is enough. Adding AWS_ACCESS_KEY_ID without a secret makes it invalid
        // again, even though the profile is still set.
        env.put("AWS_PROFILE", "team");
        assertTrue(fromEnvironment.isValidConfiguration());
        env.put("AWS_ACCESS_KEY_ID", "AKID");
        assertFalse(fromEnvironment.isValidConfiguration());
    }

    @Test
    void environmentOverridesRegionModelAndCredentials() throws DBException {
        AwsBedrockProperties properties = properties();
        properties.setRegion("eu-west-1");
        assertEquals(Region.EU_WEST_1, properties.getAwsRegion());
        // Environment values win over stored ones: AWS_REGION turns EU_WEST_1 into US_EAST_1, and
        // DBEAVER_AI_BEDROCK_MODEL replaces the model.
        env.put("AWS_REGION", "us-east-1");
        env.put("DBEAVER_AI_BEDROCK_MODEL", "amazon.nova-lite-v1:0");
        assertEquals(Region.US_EAST_1, properties.getAwsRegion());
        assertEquals("amazon.nova-lite-v1:0", properties.getEffectiveModel());

        env.put("AWS_PROFILE", "team");
        // With only AWS_PROFILE set, the SDK profile provider is returned. An access key without a
        // secret then throws. Once secret and session token are present, the resolved credentials
        // are session credentials.
        assertInstanceOf(ProfileCredentialsProvider.class, properties.getEffectiveCredentialsProvider(new VoidProgressMonitor()));
        env.put("AWS_ACCESS_KEY_ID", "AKID");
        assertThrows(DBException.class, () -> properties.getEffectiveCredentialsProvider(new VoidProgressMonitor()));
        env.put("AWS_SECRET_ACCESS_KEY", "secret");
        env.put("AWS_SESSION_TOKEN", "token");
        assertInstanceOf(AwsSessionCredentials.class, properties.getEffectiveCredentialsProvider(new VoidProgressMonitor()).resolveCredentials());
    }

    @Test
    void storedKeysReachTheSdkAndAuthTypeIsReported() throws DBException {
        AwsBedrockProperties properties = properties();
        // No stored keys and an empty environment: asking for a provider throws instead of
        // returning one that would fail later.
        assertThrows(DBException.class, () -> properties.getEffectiveCredentialsProvider(new VoidProgressMonitor()));
        properties.setAwsAccessKey("AKID");
        properties.setAwsSecretKey("secret");
        assertEquals("AKID", properties.getEffectiveCredentialsProvider(new VoidProgressMonitor()).resolveCredentials().accessKeyId());

        // Before any setAuthType call the keys title is reported, and user name/password and
        // default are reported back as set.
        assertEquals("Access/secret keys", properties.getAuthType());
        properties.setAuthType(AWSAuthType.USER_PASSWORD.getTitle());
        assertEquals("User name/password", properties.getAuthType());
        properties.setAuthType(AWSAuthType.SESSION_CREDENTIALS.getTitle());
        assertEquals("Access/secret keys", properties.getAuthType(), "session credentials count only in multi-user setups");
        properties.setAuthType(AWSAuthType.DEFAULT.getTitle());
        assertEquals(AWSAuthType.DEFAULT.getTitle(), properties.getAuthType());
    }

    @Test
    void listProviders() {
        // Only the keys title is offered for a properties object. A null owner gives null, not an
        // empty array.
        assertArrayEquals(new Object[]{"Access/secret keys"}, new AwsBedrockProperties.AuthTypeListProvider().getPossibleValues(properties()));
        assertNull(new AwsBedrockProperties.AuthTypeListProvider().getPossibleValues(null));
        List<Object> regions = List.of(new AwsBedrockProperties.AwsRegionValuesProvider().getPossibleValues(properties()));
        assertTrue(regions.contains("us-east-1"));
        // The regions include "us-east-1", leave out "aws-global", and must equal their own sorted
        // string copy, that is, be in ascending string order.
        assertFalse(regions.contains("aws-global"));
        assertEquals(regions.stream().map(Object::toString).sorted().toList(), regions);
    }
}
