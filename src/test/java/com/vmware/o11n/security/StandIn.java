/*
 * Builds one shared test environment per JVM. The static initializer starts an SsoServer on a port
 * it picks itself, makes a temporary home with a conf folder, writes the SSO settings there and
 * points JVM properties at that home, the solution keystore and the trust store. context() then
 * builds the "sso" Spring context lazily and registers the solution user, so every bean fetched
 * through bean() sees a registered solution. The other helpers build URLs from the server's port,
 * get person tokens straight from the token service, make ad-hoc ISamlToken objects and sign in
 * through the context's AuthenticationProvider.
 */
package com.vmware.o11n.security;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.ISamlToken;

import com.vmware.o11n.security.auth.ldap.VcoUserAuthenticationToken;
import com.vmware.o11n.security.auth.sso.SamlAuthenticationToken;
import com.vmware.o11n.security.services.ISsoAdminService;

import com.vmware.vim.sso.client.DefaultSecurityTokenServiceFactory;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.SecurityTokenServiceConfig;
import com.vmware.vim.sso.client.TokenSpec;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.AuthenticationProvider;

import standin.sso.SsoServer;
import start.SsoExample;

/**
 * The tests' host: one stand-in SSO server on a free localhost port and one sso context, made by
 * the example start, for every test of the JVM.
 */
public final class StandIn {

    public static final String ADMIN = "administrator@vsphere.local";
    public static final String ADMIN_PASSWORD = "Admin!23";
    public static final SsoServer SERVER;
    public static final Path HOME;
    private static AnnotationConfigApplicationContext context;
    /**
     * Starts at class-load time and moves forward 2000 ms on each write, so each settings file
     * gets a strictly later modification time than the one before, even when two writes fall in
     * the same millisecond.
     */
    private static long stamp = System.currentTimeMillis();

    static {
        try {
            // Port 0 lets the server choose a free port, and getPort() reports it. For that reason
            // every URL here is built from SERVER at call time rather than fixed.
            SERVER = SsoServer.start("stubs/standin/sso/sso-data.txt", "stubs/standin/sso/sso-server.p12", "changeit", 0);
            HOME = Files.createTempDirectory("sso-home");
            Files.createDirectories(HOME.resolve("conf"));
            // Writes the settings with no extra lines, so the file exists before any context is
            // created. It must run after the server starts, because the URLs need its port.
            writeSettings("");
            // Set only after conf/sso.properties exists, so a context built later finds the file
            // under this home.
            System.setProperty("server.home.dir", HOME.toString());
            System.setProperty("net.sf.ehcache.skipUpdateCheck", "true");
            System.setProperty("com.vmware.o11n.sso.keystore", "example/conf/security/sso-solution.p12");
            System.setProperty("javax.net.ssl.trustStore", "example/conf/security/truststore.p12");
        } catch (Exception e) {
            // If any step fails, the class cannot be used. Later references to it then raise
            // NoClassDefFoundError instead of the original exception.
            throw new ExceptionInInitializerError(e);
        }
    }

    private StandIn() {
    }

    /** conf/sso.properties, with a modification time of its own, naming the stand-in, admin group ServerAdmins@vsphere.local, tokens of a day, plus the extra lines. */
    public static void writeSettings(String extra) throws Exception {
        Files.write(HOME.resolve("conf/sso.properties"), ("com.vmware.o11n.sso.sts.url=" + stsUrl()
                + "\ncom.vmware.o11n.sso.admin.url=localhost:" + SERVER.getPort()
                + "\ncom.vmware.o11n.sso.default.tenant=vsphere.local"
                + "\ncom.vmware.o11n.sso.admin.group.name=ServerAdmins"
                + "\ncom.vmware.o11n.sso.admin.group.domain=vsphere.local"
                + "\ncom.vmware.o11n.sso.token.lifetime=86400\n" + extra).getBytes());
        // The time is set explicitly and always forward, so anything comparing modification times
        // sees a change. For example, the first write gets stamp+2000 and the next gets
        // stamp+4000.
        HOME.resolve("conf/sso.properties").toFile().setLastModified(stamp += 2000);
    }

    public static String stsUrl() {
        return "https://localhost:" + SERVER.getPort() + "/sts/STSService/vsphere.local";
    }

    public static String adminUrl() {
        return "https://localhost:" + SERVER.getPort() + "/sso-adminserver/sdk/vsphere.local";
    }

    /** The sso context, with the solution user registered. */
    public static synchronized AnnotationConfigApplicationContext context() throws Exception {
        // Runs under the class lock and checks for null, so the refresh and the registration
        // happen only once even when tests run in parallel.
        if (context == null) {
            context = SsoExample.createContext("sso");
            context.refresh();
            // Runs after the field is set. bean() calls context() again on the same thread, and
            // the lock is re-entrant, so that call returns this context instead of building
            // another.
            registerSolution();
        }
        return context;
    }

    public static <T> T bean(Class<T> type) throws Exception {
        return context().getBean(type);
    }

    public static void registerSolution() throws Exception {
        // Uses the admin credentials against the current STS and admin URLs. Tests call it again
        // to restore the solution after removing it.
        bean(ISsoAdminService.class).createSSOAdminClient(stsUrl(), adminUrl(), ADMIN, ADMIN_PASSWORD);
    }

    /** A token of the stand-in's token service for a person user: delegable, not delegated. */
    public static SamlToken personToken(String user, String password, long lifetimeSec) throws Exception {
        // Builds a new token-service client on each call that trusts only the server's
        // certificate, both for the connection and for signing keys. It asks for a token whose
        // lifetime is given in seconds.
        return DefaultSecurityTokenServiceFactory.getSecurityTokenService(new SecurityTokenServiceConfig(
                new SecurityTokenServiceConfig.ConnectionConfig(new URL(stsUrl()),
                        new X509Certificate[] {SERVER.getCertificate()}, null),
                new X509Certificate[] {SERVER.getCertificate()}, Executors.newSingleThreadExecutor()))
                .acquireToken(user, password, new TokenSpec.Builder(lifetimeSec).createTokenSpec());
    }

    /** Another kind of SAML user token, carrying any payload. */
    public static ISamlToken samlToken(Object payload, String tenant, String principal) {
        // isDelegatedFor returns false for every solution name, so the provider never treats such
        // a token as already delegated.
        return new ISamlToken() {
            public Object getSamlToken() {
                return payload;
            }

            public String getTenant() {
                return tenant;
            }

            public String getPrincipal() {
                return principal;
            }

            public boolean isDelegatedFor(String solution) {
                return false;
            }
        };
    }

    /** A password sign-in through the context's authentication provider. */
    public static SamlAuthenticationToken signIn(String user, String password) throws Exception {
        // The cast assumes a password sign-in yields a SamlAuthenticationToken. Any other result
        // fails here with ClassCastException.
        return (SamlAuthenticationToken) bean(AuthenticationProvider.class)
                .authenticate(new VcoUserAuthenticationToken(new UserToken(user, password)));
    }
}
