/*
 * Tests the two things derived by LicenseStatus: validity from the status code, and a user message
 * looked up by message key in a resource bundle and filled with the license data.
 */
package info.magnolia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class LicenseStatusTest {

    @Test
    void onlyAnInvalidStatusIsNotValid() {
        assertTrue(new LicenseStatus(LicenseStatus.STATUS_VALID, "", null).isValid());
        // A warning still counts as valid; only STATUS_INVALID gives false.
        assertTrue(new LicenseStatus(LicenseStatus.STATUS_WARN, "", null).isValid());
        assertFalse(new LicenseStatus(LicenseStatus.STATUS_INVALID, "", null).isValid());
    }

    @Test
    void i18nMessageComesFromTheBundle() {
        final Properties properties = new Properties();
        properties.setProperty("expirationDate", "2020-03-04");
        final License license = new License(properties);
        // The expected text shows the bundle pattern filled with the expiration date in yyyy-MM-dd
        // form, 2020-03-04 here.
        assertEquals("The license expired on 2020-03-04.",
            new LicenseStatus(LicenseStatus.STATUS_INVALID, "license.invalid.expiration", license).getI18NMessage());
        // A key missing from the bundle comes back as the text itself, and so does an empty key.
        assertEquals("no such key", new LicenseStatus(LicenseStatus.STATUS_INVALID, "no such key", license).getI18NMessage());
        assertEquals("", new LicenseStatus(LicenseStatus.STATUS_INVALID, "", license).getI18NMessage());
    }
}
