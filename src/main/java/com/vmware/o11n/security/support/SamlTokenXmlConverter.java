/*
 * Turns SAML token XML into a SamlTokenWrapper for its tenant: TenantResolver reads the tenant
 * from the issuer, then the extractor parses the token for that tenant.
 */
package com.vmware.o11n.security.support;

import ch.dunes.vso.sdk.api.IUserToken;

import com.vmware.o11n.security.auth.sso.SamlTokenWrapper;
import com.vmware.o11n.security.services.TenantResolver;
import com.vmware.vcac.authentication.http.SamlTokenExtractor;

/**
 * Reads SAML token XML into a {@link SamlTokenWrapper} for the tenant the token names.
 */
public class SamlTokenXmlConverter implements XmlTokenConverter {

    private final TenantResolver tenantResolver;
    private final SamlTokenExtractor samlTokenExtractor;

    public SamlTokenXmlConverter(TenantResolver tenantResolver, SamlTokenExtractor samlTokenExtractor) {
        this.tenantResolver = tenantResolver;
        this.samlTokenExtractor = samlTokenExtractor;
    }

    @Override
    public IUserToken read(String xml) {
        // Must run first because the extractor needs the tenant; an issuer "a/b/tenant1" gives
        // "tenant1", one without '/' is used whole, and a missing Issuer throws
        // IllegalArgumentException.
        String tenant = tenantResolver.resolveTenantFromToken(xml);
        return new SamlTokenWrapper(samlTokenExtractor.extractSamlToken(xml, tenant), tenant);
    }
}
