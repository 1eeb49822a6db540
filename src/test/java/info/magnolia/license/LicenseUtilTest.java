/*
 * Tests how LicenseUtil converts between Properties and their text form, and the host version it
 * reports.
 */
package info.magnolia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class LicenseUtilTest {

    @Test
    void propertiesSurviveTheRoundTripThroughText() throws Exception {
        final Properties properties = new Properties();
        properties.setProperty("edition", "enterprise");
        // The non-ASCII letters, & and = check that the text form escapes these characters and
        // restores them without loss.
        properties.setProperty("owner", "Ünïcode & Co = 1");
        assertEquals(properties, LicenseUtil.getStringAsProperties(LicenseUtil.getPropertiesAsString(properties)));
        // Null properties give null text, while null text parses to an empty Properties, not null.
        assertNull(LicenseUtil.getPropertiesAsString(null));
        assertTrue(LicenseUtil.getStringAsProperties(null).isEmpty());
    }

    @Test
    void versionDropsTheTextAfterTheNumber() {
        // Version here accepts only dot-separated numbers, so any suffix must already be gone for
        // this to read 6.2.4.
        assertEquals("6.2.4", LicenseUtil.getMagnoliaVersion().toString());
    }
}
