/*
 * Runs one SSO sign-in from the command line. It sets system properties, starts a local SSO
 * server, and builds and refreshes a context from createContext. It then creates the admin client
 * from the SSOSettings bean's STS and admin URLs, authenticates the given name and password
 * through the AuthenticationProvider bean, and prints the user's dn, rights and authorities. The
 * context is closed before the server is stopped, and store supplies both certificate handles from
 * PKCS12 files.
 */
package start;

import ch.dunes.model.users.VSOUser;
import ch.dunes.util.UserToken;

import com.vmware.o11n.security.auth.IVcoUserToken;
import com.vmware.o11n.security.auth.ldap.VcoUserAuthenticationToken;
import com.vmware.o11n.security.config.VcoSecurityGeneralConfig;
import com.vmware.o11n.security.config.VcoSecuritySsoConfig;
import com.vmware.o11n.security.services.ISsoAdminService;
import com.vmware.o11n.security.services.TenantResolver;
import com.vmware.o11n.security.sso.SSOSettings;
import com.vmware.vcac.platform.security.CertificateHandle;
import com.vmware.vcac.platform.security.ICertificateStore;

import java.io.File;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

import standin.sso.SsoServer;

/**
 * The example start: does the host's part. It starts the stand-in SSO server, points the module at
 * it through example/conf, builds the two Spring configs under the sso profile with the beans the
 * host hands in, registers the solution user and signs in the user and password given.
 * Usage: SsoExample user password
 */
public class SsoExample {

    public static void main(String[] args) throws Exception {
        // Set before any logger exists, since the simple logger reads its default level when it
        // starts.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        // VSOPathConstants reads this property on each call, so the module looks for
        // example/conf/sso.properties.
        System.setProperty("server.home.dir", "example");
        // Must be set before the first TLS connection, because the default JSSE context reads it
        // once; JSSECACertsCache also reads this path and reloads when it changes.
        System.setProperty("javax.net.ssl.trustStore", "example/conf/security/truststore.p12");
        // Started before the try, so a failure here leaves nothing to stop; the arguments are the
        // data file, the server's key store, its password and the port.
        SsoServer server = SsoServer.start("stubs/standin/sso/sso-data.txt", "stubs/standin/sso/sso-server.p12",
                "changeit", 7444);
        // The context is closed as the try block ends, before the catch or finally runs.
        try (AnnotationConfigApplicationContext context = createContext("sso")) {
            // Creates the beans, including both certificate handles, whose suppliers read their
            // PKCS12 files only now.
            context.refresh();
            SSOSettings settings = context.getBean(SSOSettings.class);
            // The URLs come from the refreshed context's settings, so this call must follow
            // refresh.
            context.getBean(ISsoAdminService.class).createSSOAdminClient(settings.getSTSURL(),
                    settings.getAdminURL(), "administrator@vsphere.local", "Admin!23");
            // Missing arguments throw ArrayIndexOutOfBoundsException, which the catch below does
            // not handle.
            Authentication auth = context.getBean(AuthenticationProvider.class)
                    .authenticate(new VcoUserAuthenticationToken(new UserToken(args[0], args[1])));
            // Assumes the provider returns an IVcoUserToken; any other Authentication type throws
            // ClassCastException here.
            VSOUser user = ((IVcoUserToken) auth).getVcoUser();
            System.out.println("User:        " + user.getDistinguishedName());
            System.out.println("Rights:      " + user.getRights());
            System.out.println("Authorities: " + auth.getAuthorities());
        } catch (AuthenticationException e) {
            System.out.println("Sign-in failed: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            // System.exit does not return, so the finally block does not run on this path.
            System.exit(1);
        } finally {
            server.stop();
        }
    }

    /** The two configs and the beans the host hands in, under the given profiles, not yet refreshed. */
    public static AnnotationConfigApplicationContext createContext(String... profiles) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // Profiles must be active before register, because @Profile on the config classes is
        // checked as they are registered.
        context.getEnvironment().setActiveProfiles(profiles);
        context.register(VcoSecurityGeneralConfig.class, VcoSecuritySsoConfig.class);
        context.registerBean(TenantResolver.class);
        // Two CertificateHandle beans exist, so only these names tell them apart.
        context.registerBean("solutionUserCertificateHandle", CertificateHandle.class,
                () -> new CertificateHandle(store("example/conf/security/sso-solution.p12"), "solution"));
        context.registerBean("ssoSslCertificateHandle", CertificateHandle.class,
                () -> new CertificateHandle(store("example/conf/security/truststore.p12"), "sso-standin"));
        return context;
    }

    /** The host's certificate store: a PKCS12 file read with the password changeit. */
    static ICertificateStore store(String file) {
        try {
            // Detects the file type and loads it at once; a missing file or a wrong password ends
            // in the IllegalStateException below.
            KeyStore keyStore = KeyStore.getInstance(new File(file), "changeit".toCharArray());
            return new ICertificateStore() {
                public void importCertificate(String alias, X509Certificate certificate, PrivateKey privateKey) {
                    throw new UnsupportedOperationException("read-only store");
                }

                public void importCertificate(String alias, X509Certificate certificate) {
                    throw new UnsupportedOperationException("read-only store");
                }

                public PrivateKey getPrivateKey(String alias) {
                    try {
                        return (PrivateKey) keyStore.getKey(alias, "changeit".toCharArray());
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }

                public List<X509Certificate> getCertificateChain(String alias) {
                    return null;
                }

                public X509Certificate getCertificate(String alias) {
                    try {
                        return (X509Certificate) keyStore.getCertificate(alias);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }

                public void deleteCertificate(String alias) {
                    throw new UnsupportedOperationException("read-only store");
                }
            };
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }
}
