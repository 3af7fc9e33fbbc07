// The stand-in SSO server. Not the real product: a sign-in service is not rebuilt here, only stood
// in for. It runs in the caller's JVM, holds tenants (see Tenant) seeded from a plain data file,
// listens with TLS on a localhost port with the key pair of a keystore so that clients can reach
// it and read its certificate, and issues token XML signed with that same key. The client library
// stand-ins in stubs/ reach it by the host and port of the URL they are given.
package standin.sso;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.admin.Group;
import com.vmware.vim.sso.admin.SolutionUser;
import com.vmware.vim.sso.admin.exception.NotAuthenticatedException;
import com.vmware.vim.sso.admin.exception.ServiceException;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.sso.client.exception.CertificateValidationException;
import com.vmware.vim.sso.client.exception.ServerCommunicationException;
import com.vmware.vim.sso.client.exception.SsoException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SsoServer {

    private static final Map<Integer, SsoServer> RUNNING = new ConcurrentHashMap<Integer, SsoServer>();

    private final Map<String, Tenant> tenants = new LinkedHashMap<String, Tenant>();
    private final PrivateKey key;
    private final X509Certificate certificate;
    private final SSLServerSocket serverSocket;

    private SsoServer(String dataFile, String keystoreFile, String password, int port) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        String alias = keyStore.aliases().nextElement();
        key = (PrivateKey) keyStore.getKey(alias, password.toCharArray());
        certificate = (X509Certificate) keyStore.getCertificate(alias);
        Tenant tenant = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|", -1);
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            } else if ("tenant".equals(fields[0])) {
                tenant = new Tenant(fields[1]);
                tenants.put(tenant.name, tenant);
            } else {
                tenant.load(fields);
            }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        serverSocket = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a server on a localhost port (0: any free one) with its data file and keystore. */
    public static SsoServer start(String dataFile, String keystoreFile, String password, int port) throws Exception {
        final SsoServer server = new SsoServer(dataFile, keystoreFile, password, port);
        RUNNING.put(server.getPort(), server);
        // The acceptor only completes a TLS handshake and closes the socket, so clients can check
        // the server certificate. Tokens are then issued by direct method calls on the server
        // found in RUNNING, unlike a real security token service, which answers WS-Trust requests
        // sent over that HTTPS connection.
        Thread acceptor = new Thread(() -> {
            while (!server.serverSocket.isClosed()) {
                try (Socket socket = server.serverSocket.accept()) {
                    socket.setSoTimeout(5000);
                    ((SSLSocket) socket).startHandshake();
                } catch (IOException e) {
                    // a client that went away or a closed socket; the loop condition decides
                }
            }
        }, "sso-standin-" + server.getPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public void stop() throws IOException {
        RUNNING.remove(getPort());
        serverSocket.close();
    }

    /**
     * Reaches the server listening at host and port: a TLS handshake in which the server's
     * certificate must satisfy trust, then the running server behind that port.
     */
    public static SsoServer connect(String host, int port, Predicate<X509Certificate> trust) throws SsoException {
        final boolean[] refused = {false};
        TrustManager tm = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                if (!trust.test(chain[0])) {
                    refused[0] = true;
                    throw new CertificateException("Untrusted server certificate " + chain[0].getSubjectX500Principal());
                }
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {tm}, null);
            try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket()) {
                socket.connect(new InetSocketAddress(host, port), 5000);
                socket.setSoTimeout(5000);
                socket.startHandshake();
            }
        } catch (Exception e) {
            if (refused[0]) {
                throw new CertificateValidationException("Server certificate of " + host + ":" + port + " is not trusted", e);
            }
            throw new ServerCommunicationException("Cannot reach the SSO server at " + host + ":" + port, e);
        }
        // The host takes part only in the handshake. The server comes from RUNNING by port alone,
        // so it must have been started in this JVM.
        SsoServer server = RUNNING.get(port);
        if (server == null) {
            throw new ServerCommunicationException("No SSO server answers at " + host + ":" + port);
        }
        return server;
    }

    /** Trusts exactly the given certificates. */
    public static Predicate<X509Certificate> trusting(X509Certificate... certificates) {
        List<X509Certificate> trusted = Arrays.asList(certificates == null ? new X509Certificate[0] : certificates);
        return trusted::contains;
    }

    public Tenant tenant(String name) throws SsoException {
        Tenant tenant = tenants.get(name);
        if (tenant == null) {
            throw new SsoException("No such tenant: " + name);
        }
        return tenant;
    }

    /** The proof of a key's possession that holder-of-key requests carry: the tenant name signed. */
    public static byte[] prove(PrivateKey key, String tenant) {
        try {
            return sign(key, tenant);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot sign with the holder-of-key", e);
        }
    }

    private static byte[] sign(PrivateKey key, String text) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return signature.sign();
    }

    /** The registered solution user whose certificate signed the proof. */
    private SolutionUser solution(Tenant tenant, X509Certificate certificate, byte[] proof) throws SsoException {
        SolutionUser solution = certificate == null ? null : tenant.solutionByCertificate(certificate);
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(certificate);
            signature.update(tenant.name.getBytes(StandardCharsets.UTF_8));
            if (solution != null && signature.verify(proof)) {
                return solution;
            }
        } catch (Exception e) {
            throw new SsoException("Invalid holder-of-key proof", e);
        }
        throw new SsoException("No solution user of " + tenant.name + " holds this certificate");
    }

    /** A token of this server, still valid, read back from its XML. */
    private SamlToken verify(SamlToken token) throws SsoException {
        SamlToken read = SamlToken.parse(token.toXml(), certificate);
        if (read.getExpirationTime().getTime() <= System.currentTimeMillis()) {
            throw new SsoException("The token has expired");
        }
        return read;
    }

    /** A token for a person user and password: delegable, not renewable. */
    public String issueToken(String tenantName, String user, String password, long lifetimeSec) throws SsoException {
        Tenant tenant = tenant(tenantName);
        return issue(tenant, tenant.authenticate(user, password), lifetimeSec, false, true, false, Arrays.asList());
    }

    /** A token for the solution user that holds the certificate: neither renewable nor delegable. */
    public String issueSolutionToken(String tenantName, X509Certificate certificate, byte[] proof, long lifetimeSec)
            throws SsoException {
        Tenant tenant = tenant(tenantName);
        return issue(tenant, solution(tenant, certificate, proof).getId(), lifetimeSec, false, false, true, Arrays.asList());
    }

    /** An act-as token for the user and password, delegated to the solution user that holds the certificate. */
    public String issueActAs(String tenantName, String user, String password, X509Certificate certificate, byte[] proof,
            long lifetimeSec) throws SsoException {
        Tenant tenant = tenant(tenantName);
        PrincipalId subject = tenant.authenticate(user, password);
        return issue(tenant, subject, lifetimeSec, true, true, false, Arrays.asList(actor(tenant, certificate, proof)));
    }

    /** An act-as token for a delegable token, with the solution user added to its delegation chain. */
    public String issueActAs(String tenantName, SamlToken token, X509Certificate certificate, byte[] proof,
            long lifetimeSec) throws SsoException {
        Tenant tenant = tenant(tenantName);
        SamlToken read = verify(token);
        if (!read.isDelegable()) {
            throw new SsoException("The token of " + read.getSubject() + " is not delegable");
        }
        List<PrincipalId> chain = chainOf(read);
        chain.add(actor(tenant, certificate, proof));
        return issue(tenant, read.getSubject(), lifetimeSec, true, true, read.isSolution(), chain);
    }

    /** A renewable token issued anew for another lifetime, to the holder of the certificate. */
    public String renew(String tenantName, SamlToken token, X509Certificate certificate, byte[] proof, long lifetimeSec)
            throws SsoException {
        Tenant tenant = tenant(tenantName);
        SamlToken read = verify(token);
        if (!read.isRenewable()) {
            throw new SsoException("The token of " + read.getSubject() + " is not renewable");
        }
        solution(tenant, certificate, proof);
        return issue(tenant, read.getSubject(), lifetimeSec, true, read.isDelegable(), read.isSolution(), chainOf(read));
    }

    private static List<PrincipalId> chainOf(SamlToken token) {
        List<PrincipalId> chain = new ArrayList<PrincipalId>();
        token.getDelegationChain().forEach(d -> chain.add(d.getSubject()));
        return chain;
    }

    private PrincipalId actor(Tenant tenant, X509Certificate certificate, byte[] proof) throws SsoException {
        PrincipalId solution = solution(tenant, certificate, proof).getId();
        if (!tenant.mayActAs(solution)) {
            throw new SsoException(solution + " has no right to act as another user");
        }
        return solution;
    }

    /** Opens an admin session for a token of this server; a solution token needs its key's proof too. */
    public Tenant.Session login(String tenantName, SamlToken token, PrivateKey holderKey) throws ServiceException {
        try {
            Tenant tenant = tenant(tenantName);
            SamlToken read = verify(token);
            if (read.isSolution()) {
                solution(tenant, tenant.findSolutionUser(read.getSubject().getName()).getDetails().getCertificate(),
                        prove(holderKey, tenantName));
            }
            return tenant.new Session(read.getSubject(), read.getExpirationTime().getTime());
        } catch (SsoException | RuntimeException e) {
            throw new NotAuthenticatedException("Not authenticated: " + e.getMessage());
        }
    }

    private String issue(Tenant tenant, PrincipalId subject, long lifetimeSec, boolean renewable, boolean delegable,
            boolean solution, List<PrincipalId> chain) {
        long now = System.currentTimeMillis();
        // NotBefore and NotOnOrAfter are epoch milliseconds on the Assertion element here: a
        // lifetime of 600 gives NotOnOrAfter = now + 600000. Renewable, Delegable and Solution are
        // plain attributes there, and Version and IssueInstant are absent. SAML 2.0 instead
        // requires Version and IssueInstant and puts the validity times as xsd:dateTime on a
        // Conditions element.
        StringBuilder xml = new StringBuilder("<saml2:Assertion xmlns:saml2=\"urn:oasis:names:tc:SAML:2.0:assertion\"")
                .append(" ID=\"_").append(UUID.randomUUID()).append("\" NotBefore=\"").append(now)
                .append("\" NotOnOrAfter=\"").append(now + lifetimeSec * 1000).append("\" Renewable=\"").append(renewable)
                .append("\" Delegable=\"").append(delegable).append("\" Solution=\"").append(solution).append("\">")
                .append("<saml2:Issuer>https://localhost:").append(getPort()).append("/websso/SAML2/Metadata/")
                .append(tenant.name).append("</saml2:Issuer>");
        principal(xml, "Subject", subject);
        for (Group group : tenant.parents(subject, true)) {
            principal(xml, "Group", group.getId());
        }
        for (PrincipalId delegate : chain) {
            principal(xml, "Delegate", delegate);
        }
        try {
            // The signature is a base64 SHA256withRSA value over the exact text built so far,
            // wrapped in a saml2:Signature tag, rather than the XML Signature (ds:Signature)
            // element that SAML assertions carry, so SamlToken.parse must see that text unchanged.
            String signature = Base64.getEncoder().encodeToString(sign(key, xml.toString()));
            xml.append(SamlToken.SIGNATURE_TAG).append(signature);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign the token", e);
        }
        return xml.append("</saml2:Signature></saml2:Assertion>").toString();
    }

    private static void principal(StringBuilder xml, String tag, PrincipalId id) {
        xml.append("<saml2:").append(tag).append(" Name=\"").append(escape(id.getName()))
                .append("\" Domain=\"").append(escape(id.getDomain())).append("\"/>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
