/*
 * Verifies that SSOSettings reads conf/sso.properties under server.home.dir, derives values from
 * it, and reads it again when the file's modification time changes. The test writes three versions
 * of the file into a temporary home. Each time it moves lastModified forward by 2000 ms and checks
 * that one instance reflects that version, including defaults for keys that were removed.
 * server.home.dir is set back to StandIn.HOME afterward.
 */
package com.vmware.o11n.security.sso;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.o11n.security.StandIn;
import com.vmware.o11n.security.services.IVcoAdministratorGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SSOSettingsTest {

    @Test
    void settingsAreReadFromTheFileAndAgainWhenItChanges() throws Exception {
        Path home = Files.createTempDirectory("settings");
        File file = Files.createDirectories(home.resolve("conf")).resolve("sso.properties").toFile();
        // Each admin group pairs a name key and a domain key, and a numeric suffix such as .1 adds
        // another group with an optional tenant key of its own. The lifetime value soon is not a
        // number.
        Files.write(file.toPath(), ("com.vmware.o11n.sso.sts.url=https://sso.test:7444/sts/STSService/t1\n"
                + "com.vmware.o11n.sso.admin.url=sso.test:7444\n"
                + "com.vmware.o11n.sso.default.tenant=t1\n"
                + "com.vmware.o11n.sso.admin.group.name=Admins\ncom.vmware.o11n.sso.admin.group.domain=d0\n"
                + "com.vmware.o11n.sso.admin.group.name.1=Ops\ncom.vmware.o11n.sso.admin.group.domain.1=d1\n"
                + "com.vmware.o11n.sso.admin.group.tenant.1=t2\n"
                + "com.vmware.o11n.sso.token.lifetime=soon\ncom.vmware.o11n.sso.clock.tolerance.sec=42\n").getBytes());
        long stamp = file.lastModified();
        String previous = StandIn.HOME.toString();
        System.setProperty("server.home.dir", home.toString());
        try {
            SSOSettings settings = new SSOSettings();
            assertEquals("https://sso.test:7444/sts/STSService/t1", settings.getSTSURL());
            // The admin URL is built from the host:port value as https, then the
            // sso-adminserver/sdk path, then the default tenant t1.
            assertEquals("https://sso.test:7444/sso-adminserver/sdk/t1", settings.getAdminURL());
            // Group 0 has no tenant key and takes the default tenant t1, while group 1 uses its
            // own t2.
            assertEquals(Arrays.asList("Admins@d0/t1", "Ops@d1/t2"), names(settings));
            // The unreadable lifetime soon falls back to 90 days, which is 7776000 seconds.
            assertEquals(TimeUnit.DAYS.toSeconds(90), settings.getTokenLifetimeInSeconds());
            assertEquals(90, settings.getTokenLifeTimeInDays());
            // The delegate count 5, the system tenant vsphere.local and the principal
            // security-solution come from defaults, since the file has no keys for them.
            assertEquals(5, settings.getTokenDelegateCount());
            assertEquals(42, settings.getClockTolerance());
            assertEquals("vsphere.local", settings.getSystemTenant());
            assertEquals("security-solution", settings.getSSOSolutionPrincipal());

            // a change seen first by another getter still rebuilds the admin groups
            Files.write(file.toPath(), ("com.vmware.o11n.sso.default.tenant=t3\ncom.vmware.o11n.sso.token.lifetime=3600\n"
                    + "com.vmware.o11n.sso.admin.group.name=Admins\ncom.vmware.o11n.sso.admin.group.domain=d0\n"
                    + "com.vmware.o11n.sso.admin.group.name.1=Dev\ncom.vmware.o11n.sso.admin.group.domain.1=d2\n"
                    + "com.vmware.o11n.sso.admin.group.name.2=Ops\ncom.vmware.o11n.sso.admin.group.domain.2=d1\n").getBytes());
            // Moving the stamp forward 2000 ms guarantees a changed modification time even when
            // the second write lands within the same second.
            file.setLastModified(stamp += 2000);
            assertEquals("t3", settings.getDefaultTenant());
            // Reading getDefaultTenant first still leaves the groups rebuilt. Groups .1 and .2 are
            // both read, and all take the new default tenant t3.
            assertEquals(Arrays.asList("Admins@d0/t3", "Dev@d2/t3", "Ops@d1/t3"), names(settings));
            // A lifetime of 3600 gives 1 from getTokenLifeTimeInDays.
            assertEquals(1, settings.getTokenLifeTimeInDays());

            // keys taken out of the file fall back, on the same instance
            Files.write(file.toPath(), ("com.vmware.o11n.sso.admin.group.name=Admins\ncom.vmware.o11n.sso.admin.group.domain=d0\n"
                    + "com.vmware.o11n.sso.admin.group.name.2=Ops\ncom.vmware.o11n.sso.admin.group.domain.2=d1\n").getBytes());
            file.setLastModified(stamp += 2000);
            // With the lifetime and tolerance keys gone, the defaults return: 90 days and 300
            // seconds.
            assertEquals(TimeUnit.DAYS.toSeconds(90), settings.getTokenLifetimeInSeconds());
            assertEquals(300, settings.getClockTolerance());
            // Only Admins remains. With no .1 entry the .2 group is not read, and with no default
            // tenant key the tenant falls back to vsphere.local.
            assertEquals(Arrays.asList("Admins@d0/vsphere.local"), names(settings));
        } finally {
            System.setProperty("server.home.dir", previous);
        }
    }

    /**
     * Flattens the groups to name@domain/tenant strings so whole lists can be compared in order.
     */
    private static List<String> names(SSOSettings settings) {
        List<String> groups = new ArrayList<>();
        for (IVcoAdministratorGroup group : settings.getAdministratorGroups()) {
            groups.add(group.getName() + "@" + group.getDomain() + "/" + group.getTenant());
        }
        return groups;
    }
}
