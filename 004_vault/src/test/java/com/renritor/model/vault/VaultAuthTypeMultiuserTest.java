/*
 * Checks that when the platform's application is multiuser, the Vault auth type choices are JWT,
 * token and username/password, with no OAuth2. VaultParametersProviderTest expects OAuth2 in JWT's
 * place.
 */
package com.renritor.model.vault;

import com.renritor.model.vault.VaultParametersProviderConfiguration.AuthType;
import org.jkiss.dbeaver.model.app.DBPApplication;
import org.jkiss.dbeaver.model.app.DBPPlatform;
import org.jkiss.dbeaver.model.app.DBPWorkspace;
import org.jkiss.dbeaver.runtime.DBWorkbench;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VaultAuthTypeMultiuserTest {
    @Test
    void multiuserApplicationsOfferJwtInsteadOfOAuth2() {
        DBPApplication application = new DBPApplication();
        application.setMultiuser(true);
        // The platform is installed globally through DBWorkbench, which is where the list provider
        // finds the multiuser flag. The list is requested with a null configuration.
        DBWorkbench.setPlatform(new DBPPlatform(application, new DBPWorkspace(Path.of("."))));
        assertEquals(List.of(AuthType.JWT, AuthType.TOKEN, AuthType.USERNAME_PASSWORD),
            List.of(new VaultParametersProviderConfiguration.AuthTypeListProvider().getPossibleValues(null)));
    }
}
