package info.magnolia.license;

import info.magnolia.cms.pddescriptor.ProductDescriptorExtractor;
import info.magnolia.module.model.Version;
import info.magnolia.objectfactory.Components;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Magnolia licensing-related util methods.
 *
 */
public final class LicenseUtil {
    public static boolean isLicensed(String moduleName) {
        // Validity is decided by LicenseManager for the named module.
        return LicenseManager.getInstance().isLicenseValid(moduleName);
    }

    public static Version getMagnoliaVersion() {
        // The descriptor's version may carry extra text after a space, so keep only the part before it
        String versionNumber = StringUtils.substringBefore(Components.getComponent(ProductDescriptorExtractor.class).get("VersionNumber"), " ");
        return Version.parseVersion(versionNumber);
    }

    /**
     * Converts a {@link Properties} object to a String.
     *
     * @throws IOException
     */
    public static String getPropertiesAsString(Properties properties) throws IOException {
        final StringWriter stringWriter = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(stringWriter);
        // Null in gives null out, unlike getStringAsProperties, which never returns null.
        if (properties == null) {
            return null;
        }
        try {
            // store also writes a date comment line, so two calls on equal properties can produce
            // different strings.
            properties.store(printWriter, null);
            return stringWriter.toString();
        } finally {
            stringWriter.flush();
            printWriter.flush();
            printWriter.close();
        }
    }

    /**
     * Converts a String containing properties to a {@link Properties} object.
     *
     * @throws IOException
     */
    public static Properties getStringAsProperties(String string) throws IOException {
        final Properties properties = new Properties();
        if (string == null) {
            // Null input gives an empty Properties object rather than null.
            return properties;
        }
        // A reader, as getPropertiesAsString writes characters unescaped.
        try (final Reader reader = new StringReader(string)) {
            properties.load(reader);
        }
        return properties;
    }

}
