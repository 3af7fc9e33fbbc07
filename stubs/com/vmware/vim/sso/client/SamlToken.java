// Stand-in for the SSO client library's SAML token: the parsed, signature-checked form of the
// token XML that the stand-in SSO server (standin.sso) issues.
package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.exception.SsoException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SamlToken {

    public static final String SIGNATURE_TAG = "<saml2:Signature>";

    private final String xml;
    private final Element root;
    private final PrincipalId subject;
    private final List<PrincipalId> groups;
    private final List<TokenDelegate> delegationChain = new ArrayList<TokenDelegate>();

    private SamlToken(String xml) throws Exception {
        this.xml = xml;
        this.root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        this.subject = principals("saml2:Subject").get(0);
        this.groups = principals("saml2:Group");
        for (PrincipalId delegate : principals("saml2:Delegate")) {
            delegationChain.add(new TokenDelegate(delegate));
        }
    }

    /**
     * Reads token XML, accepting it only when its signature was made with the key of one of the
     * signing certificates.
     */
    public static SamlToken parse(String xml, X509Certificate... signers) throws SsoException {
        int at = xml == null ? -1 : xml.indexOf(SIGNATURE_TAG);
        if (at < 0 || !xml.startsWith("<saml2:Assertion")) {
            throw new SsoException("Not a signed token");
        }
        try {
            String value = xml.substring(at + SIGNATURE_TAG.length(), xml.indexOf("</saml2:Signature>"));
            for (X509Certificate signer : signers) {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initVerify(signer.getPublicKey());
                signature.update(xml.substring(0, at).getBytes(StandardCharsets.UTF_8));
                if (signature.verify(Base64.getDecoder().decode(value))) {
                    return new SamlToken(xml);
                }
            }
        } catch (Exception e) {
            throw new SsoException("Invalid token: " + e.getMessage(), e);
        }
        throw new SsoException("The token signature does not match a trusted signing certificate");
    }

    private List<PrincipalId> principals(String tag) {
        List<PrincipalId> result = new ArrayList<PrincipalId>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            Element e = (Element) nodes.item(i);
            result.add(new PrincipalId(e.getAttribute("Name"), e.getAttribute("Domain")));
        }
        return Collections.unmodifiableList(result);
    }

    public PrincipalId getSubject() {
        return subject;
    }

    public List<PrincipalId> getGroupList() {
        return groups;
    }

    public Date getStartTime() {
        // NotBefore is read as epoch milliseconds on the root element here, whereas SAML 2.0 puts
        // it as an xsd:dateTime on Conditions.
        return new Date(Long.parseLong(root.getAttribute("NotBefore")));
    }

    public Date getExpirationTime() {
        return new Date(Long.parseLong(root.getAttribute("NotOnOrAfter")));
    }

    public String getId() {
        return root.getAttribute("ID");
    }

    public boolean isRenewable() {
        return Boolean.parseBoolean(root.getAttribute("Renewable"));
    }

    public boolean isDelegable() {
        return Boolean.parseBoolean(root.getAttribute("Delegable"));
    }

    public boolean isSolution() {
        return Boolean.parseBoolean(root.getAttribute("Solution"));
    }

    public List<TokenDelegate> getDelegationChain() {
        return delegationChain;
    }

    public String toXml() {
        return xml;
    }

    public static class TokenDelegate {

        private final PrincipalId subject;

        TokenDelegate(PrincipalId subject) {
            this.subject = subject;
        }

        public PrincipalId getSubject() {
            return subject;
        }
    }
}
