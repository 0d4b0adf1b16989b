/*
 * Holds the Vault address, the auth type and the per-type credentials that VaultParametersProvider
 * reads. The @Property getters feed a property editor: order sets the field sequence, and hideExpr
 * shows each credential only for its auth type. setAuthType clears credentials that belong to
 * other types. valid checks that the fields the chosen type needs are filled in.
 * AuthTypeListProvider limits the offered types to those whose visibility flag is set.
 */
package com.renritor.model.vault;

import com.renritor.model.datasource.parameters.DBPParametersConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.jkiss.dbeaver.model.meta.IPropertyValueListProvider;
import org.jkiss.dbeaver.model.meta.Property;
import org.jkiss.dbeaver.model.meta.SecureProperty;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.jkiss.utils.CommonUtils;

public class VaultParametersProviderConfiguration extends DBPParametersConfiguration {
    /**
     * Each type's visibility flag is computed once, when the enum is initialised, from whether the
     * application is multi-user. JWT is offered only in multi-user mode, OAUTH2 only in
     * single-user mode, and TOKEN and USERNAME_PASSWORD always.
     */
    public enum AuthType {
        JWT("JWT", DBWorkbench.getPlatform().getApplication().isMultiuser()),
        OAUTH2("OAuth2", !DBWorkbench.getPlatform().getApplication().isMultiuser()),
        TOKEN("Token", true),
        USERNAME_PASSWORD("Password", true);

        private final String name;
        private final boolean isShow;

        AuthType(String name, boolean isShow) {
            this.name = name;
            this.isShow = isShow;
        }

        public String getName() {
            return name;
        }

        public boolean canShow() {
            return isShow;
        }
    }

    private AuthType authType = AuthType.TOKEN;
    // Vault token auth parameters
    @SecureProperty
    private String token;

    // Vault common parameters
    private String vaultUrl;

    // Vault JWT auth parameters
    private String vaultJwtProviderId;
    private String vaultRoleClaim;

    // Vault userPass auth parameters
    @SecureProperty
    private String username;
    @SecureProperty
    private String password;

    //SSO Properties
    private String ssoAuthEndpointURL;
    private String ssoTokenEndpointURL;
    private String ssoClientId;
    @SecureProperty
    private String ssoClientSecret;
    /**
     * Local port passed to the OAuth2 authorization flow as its callback port.
     */
    private int ssoCallbackPort = 8000;

    /**
     * Null means never set, and isGlobalConfiguration treats null as true.
     */
    private Boolean globalConfiguration = null;

    public VaultParametersProviderConfiguration(String configurationId) {
        super(VaultParametersProvider.VAULT_PROVIDER_ID, configurationId);
    }

    @Property(required = true, order = 1)
    public String getVaultUrl() {
        // The value is trimmed both when stored and when read, so surrounding whitespace never
        // reaches the Vault client.
        return CommonUtils.trim(vaultUrl);
    }

    public void setVaultUrl(String vaultUrl) {
        this.vaultUrl = CommonUtils.trim(vaultUrl);
    }

    @Property(required = true, order = 2, listProvider = AuthTypeListProvider.class)
    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType authType) {
        // Clears the credentials of the other types. OAUTH2 has no case, so switching to it clears
        // nothing. A null argument makes the switch throw NullPointerException.
        this.authType = authType;
        switch (authType) {
            case JWT -> {
                this.token = null;
                this.username = null;
                this.password = null;
            }
            case TOKEN -> {
                this.username = null;
                this.password = null;
                this.vaultRoleClaim = null;
                this.vaultJwtProviderId = null;
            }
            case USERNAME_PASSWORD -> {
                this.token = null;
                this.vaultRoleClaim = null;
                this.vaultJwtProviderId = null;
            }
        }
    }

    @Property(order = 3, required = true, hideExpr = "object.authType != 'JWT'")
    public String getVaultJwtProviderId() {
        return CommonUtils.trim(vaultJwtProviderId);
    }

    public void setVaultJwtProviderId(String vaultJwtProviderId) {
        this.vaultJwtProviderId = CommonUtils.trim(vaultJwtProviderId);
    }

    @Property(order = 4, hideExpr = "object.authType != 'JWT'")
    public String getVaultRoleClaim() {
        return CommonUtils.trim(vaultRoleClaim);
    }

    public void setVaultRoleClaim(String vaultRoleClaim) {
        this.vaultRoleClaim = CommonUtils.trim(vaultRoleClaim);
    }

    @Property(order = 5, required = true, password = true, hideExpr = "object.authType != 'TOKEN'")
    public String getToken() {
        return CommonUtils.trim(token);
    }

    public void setToken(String vaultToken) {
        this.token = CommonUtils.trim(vaultToken);
    }

    @Property(order = 6, required = true, hideExpr = "object.authType != 'USERNAME_PASSWORD'")
    public String getUsername() {
        return CommonUtils.trim(username);
    }

    public void setUsername(String username) {
        this.username = CommonUtils.trim(username);
    }

    @Property(order = 7, required = true, password = true, hideExpr = "object.authType != 'USERNAME_PASSWORD'")
    public String getPassword() {
        return CommonUtils.trim(password);
    }

    public void setPassword(String password) {
        this.password = CommonUtils.trim(password);
    }

    public String getSsoAuthEndpointURL() {
        return ssoAuthEndpointURL;
    }

    public void setSsoAuthEndpointURL(String ssoAuthEndpointURL) {
        this.ssoAuthEndpointURL = ssoAuthEndpointURL;
    }

    public String getSsoTokenEndpointURL() {
        return ssoTokenEndpointURL;
    }

    public void setSsoTokenEndpointURL(String ssoTokenEndpointURL) {
        this.ssoTokenEndpointURL = ssoTokenEndpointURL;
    }

    public String getSsoClientId() {
        return ssoClientId;
    }

    public void setSsoClientId(String ssoClientId) {
        this.ssoClientId = ssoClientId;
    }

    public String getSsoClientSecret() {
        return ssoClientSecret;
    }

    public void setSsoClientSecret(String ssoClientSecret) {
        this.ssoClientSecret = ssoClientSecret;
    }

    public int getSsoCallbackPort() {
        return ssoCallbackPort;
    }

    public void setSsoCallbackPort(int ssoCallbackPort) {
        this.ssoCallbackPort = ssoCallbackPort;
    }

    @Property(order = 8, requiredFeatures = "distributed")
    public boolean isGlobalConfiguration() {
        // JWT forces true whatever was stored. For example, with stored false the result is true
        // for JWT and false for TOKEN.
        return globalConfiguration == null || globalConfiguration || authType == AuthType.JWT;
    }

    public void setGlobalConfiguration(boolean isGlobal) {
        this.globalConfiguration = isGlobal;
    }

    @Override
    public boolean valid() {
        boolean authValid = true;
        if (authType == AuthType.JWT && CommonUtils.isEmpty(getVaultJwtProviderId())) {
            authValid = false;
        } else if (authType == AuthType.TOKEN && CommonUtils.isEmpty(getToken())) {
            authValid = false;
        } else if (authType == AuthType.USERNAME_PASSWORD &&
            (CommonUtils.isEmpty(getUsername()) || CommonUtils.isEmpty(getPassword()))) {
            authValid = false;
        } else if (authType == AuthType.OAUTH2 && CommonUtils.isEmpty(getVaultJwtProviderId())
            && CommonUtils.isEmpty(getSsoClientId())
            && CommonUtils.isEmpty(getSsoAuthEndpointURL())
            && CommonUtils.isEmpty(getSsoTokenEndpointURL())
        ) {
            authValid = false;
        }
        return CommonUtils.isNotEmpty(getVaultUrl()) && authValid && super.valid();
    }

    /**
     * Supplies the auth type choices in enum declaration order, skipping types whose canShow is
     * false. No other values are accepted.
     */
    public static class AuthTypeListProvider implements IPropertyValueListProvider<VaultParametersProviderConfiguration> {

        public boolean allowCustomValue() {
            return false;
        }

        @Override
        public Object[] getPossibleValues(VaultParametersProviderConfiguration object) {
            List<AuthType> authTypes = new ArrayList<>();
            for (AuthType authType : AuthType.values()) {
                if (authType.canShow()) {
                    authTypes.add(authType);
                }
            }
            return authTypes.toArray();
        }
    }
}
