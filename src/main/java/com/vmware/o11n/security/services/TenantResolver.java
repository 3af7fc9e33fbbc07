package com.vmware.o11n.security.services;

import com.vmware.o11n.security.sso.SSOSettings;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Finds the SSO tenant a token or a user belongs to.
 */
public class TenantResolver {

    /**
     * Its own settings rather than the bean, which would make a bean cycle.
     */
    private SSOSettings ssoSettings;

    /**
     * The tenant named in the token's issuer: the text after the issuer's last '/'.
     *
     * @throws IllegalArgumentException when the XML is malformed or names no issuer
     */
    public String resolveTenantFromToken(String tokenXml) {
        NodeList elements;
        try {
            elements = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(tokenXml)))
                    .getElementsByTagName("*");
        } catch (Exception e) {
            throw new IllegalArgumentException("Malformed token XML: " + e.getMessage(), e);
        }
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            if (element.getTagName().endsWith("Issuer")) {
                String issuer = element.getTextContent().trim();
                return issuer.substring(issuer.lastIndexOf('/') + 1);
            }
        }
        throw new IllegalArgumentException("The token names no issuer");
    }

    /**
     * The default tenant of the SSO settings.
     */
    public synchronized String resolveTenantFromUsername(String username) {
        if (ssoSettings == null) {
            ssoSettings = new SSOSettings();
        }
        return ssoSettings.getDefaultTenant();
    }
}
