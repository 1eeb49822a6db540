/*
 * Tests how LicenseManager decides validity: which modules need a license at all, that a license
 * signed with a test key fails against the shipped keys, and that expiry and edition are checked
 * before a module's own checkLicense. The module classes below differ only in whether they declare
 * LICENSING_METHOD and whether they implement LicensedModule. Registrations go into the one
 * ModuleRegistry component that every test in the JVM shares. The license file setting is a system
 * property, so it is cleared after each test.
 */
package info.magnolia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.module.ModuleRegistry;
import info.magnolia.objectfactory.Components;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {

    public static class EnterpriseModule {
        public static final String LICENSING_METHOD = "ee";
    }

    /**
     * The tests expect looking up this licensing method to fail with IllegalArgumentException.
     */
    public static class UnknownMethodModule {
        public static final String LICENSING_METHOD = "none";
    }

    public static class PlainModule {
    }

    /**
     * This class declares LICENSING_METHOD but also implements LicensedModule, so LicenseManager
     * uses the instance itself and never asks for a default checker.
     */
    public static class SelfCheckingModule implements LicensedModule {
        public static final String LICENSING_METHOD = "ee";

        @Override
        public LicenseStatus checkLicense(License license) {
            return null;
        }
    }

    @AfterEach
    void removeSetting() {
        // System properties outlive a test, so without this a license file set by one test would
        // stay visible to the next.
        System.clearProperty(LicenseManager.LICENSE_FILE_PROPERTY);
    }

    /**
     * Builds a License without signing it; LocalDate.toString gives the yyyy-MM-dd form that
     * License parses, for example 2099-01-01.
     */
    private static License license(String edition, LocalDate expirationDate) {
        final Properties properties = new Properties();
        properties.setProperty("edition", edition);
        properties.setProperty("expirationDate", expirationDate.toString());
        return new License(properties);
    }

    @Test
    void onlyModulesWithoutLicensingPassWithoutAShippedKey(@TempDir Path dir) throws Exception {
        final ModuleRegistry registry = Components.getComponent(ModuleRegistry.class);
        registry.registerModuleInstance("plain", new PlainModule());
        registry.registerModuleInstance("ee", new EnterpriseModule());
        // A module with neither LICENSING_METHOD nor LicensedModule passes even though no license
        // file is set.
        assertTrue(LicenseUtil.isLicensed("plain"));
        // With no file setting, readLicense gives null, so a licensed module fails.
        assertFalse(LicenseUtil.isLicensed("ee"));

        final String license = new TestKey().sign("edition=enterprise\nexpirationDate=2099-01-01\n");
        System.setProperty(LicenseManager.LICENSE_FILE_PROPERTY, Files.writeString(dir.resolve("license"), license).toString());
        // The file holds a well-formed license signed with a key the test made. Verification with
        // the shipped keys therefore fails, readLicense catches the exception, and the result
        // stays false.
        assertFalse(LicenseUtil.isLicensed("ee"));

        registry.registerModuleInstance("unknown", new UnknownMethodModule());
        // The exception from an unknown method is raised outside readLicense's try, so it is not
        // caught and escapes isLicensed.
        assertThrows(IllegalArgumentException.class, () -> LicenseUtil.isLicensed("unknown"));
    }

    @Test
    void expirationAndEditionComeBeforeTheModulesOwnCheck() {
        final LicenseManager manager = LicenseManager.getInstance();
        final LicensedModule enterprise = SimpleLicensingMethod.DEFAULT_ENTERPRISE_LICENSED_MODULE;
        final License current = license("enterprise", LocalDate.now().plusDays(1));

        // An expiry of today already counts as past: License sets it to the start of today, which
        // is before new Date() in checkLicense.
        final LicenseStatus expired = manager.checkLicense(enterprise, license("enterprise", LocalDate.now()));
        assertEquals("license.invalid.expiration", expired.getMessage());
        assertFalse(expired.isValid());
        // The test relies on the default enterprise checker not listing enterprise-professional,
        // so the edition check rejects the license before any module code runs.
        final LicenseStatus otherEdition = manager.checkLicense(enterprise, license("enterprise-professional", LocalDate.now().plusDays(1)));
        assertEquals("license.invalid.edition", otherEdition.getMessage());
        assertFalse(otherEdition.isValid());
        assertTrue(manager.checkLicense(enterprise, current).isValid());

        final LicenseStatus own = new LicenseStatus(LicenseStatus.STATUS_INVALID, "own", current);
        // A lambda is a plain LicensedModule, not an EnterpriseLicensedModule. Only expiry is
        // checked, and the module's own status comes back as the very same object.
        assertSame(own, manager.checkLicense(license -> own, current));
    }

    @Test
    void aModuleThatChecksItselfGetsNoDefault() {
        assertFalse(SimpleLicensingMethod.definesMethod(new SelfCheckingModule()));
        assertFalse(SimpleLicensingMethod.definesMethod(new PlainModule()));
        // The ee method maps to the one shared default instance, which LicenseManager casts to
        // LicensedModule.
        assertSame(SimpleLicensingMethod.DEFAULT_ENTERPRISE_LICENSED_MODULE, SimpleLicensingMethod.getDefaultModuleInstance(new EnterpriseModule()));
    }
}
