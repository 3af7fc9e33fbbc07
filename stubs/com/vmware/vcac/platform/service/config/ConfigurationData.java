// Stand-in for the platform library's service configuration; the callers override the handle
// of the solution user's certificate.
package com.vmware.vcac.platform.service.config;

import com.vmware.vcac.platform.security.CertificateHandle;

import java.util.Properties;

public class ConfigurationData {

    public ConfigurationData(Properties properties) {
    }

    public CertificateHandle getSolutionUserCertificateHanlde() {
        return null;
    }
}
