/*
 * Parses XML into a UserToken for name and password login, from the user and password attributes
 * of a root element that must be UserToken.
 */
package com.vmware.o11n.security.support;

import ch.dunes.util.UserToken;
import ch.dunes.vso.sdk.api.IUserToken;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads a user name and password token from {@code <UserToken user=".." password=".."/>}.
 */
public class UsernamePasswordTokenXmlConverter implements XmlTokenConverter {

    @Override
    public IUserToken read(String xml) {
        Element root;
        try {
            // Uses default parser settings; any parse or configuration failure is rethrown below
            // as IllegalArgumentException.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("Malformed user token XML: " + e.getMessage(), e);
        }
        // Compared exactly, prefix included, so <ut:UserToken> is rejected.
        if (!"UserToken".equals(root.getTagName())) {
            throw new IllegalArgumentException("Not a user token: " + root.getTagName());
        }
        return new UserToken(root.getAttribute("user"), root.getAttribute("password"));
    }
}
