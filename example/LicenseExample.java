/*
 * Runs the whole license cycle from the command line. It signs the properties text of args[0] with
 * the secret key of args[1] and the passphrase args[3], then checks the signature with the public
 * key of args[2]. It then writes the signed text to a temporary file and puts that file's path
 * into the system property LicenseManager reads. The modules are registered in the shared
 * ModuleRegistry component before isLicensed is asked, so the check can find them by name.
 */
import info.magnolia.license.License;
import info.magnolia.license.LicenseManager;
import info.magnolia.license.LicenseProcessor;
import info.magnolia.license.LicenseUtil;
import info.magnolia.module.ModuleRegistry;
import info.magnolia.objectfactory.Components;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Signs a license, verifies it, installs it and asks which registered modules are licensed.
 * Arguments: license-data.properties secret-key.asc public-key.asc passphrase
 */
public class LicenseExample {

    /** Uses the simple licensing method, so it needs a license verified with the shipped keys. */
    public static class EnterpriseModule {
        /**
         * The LICENSING_METHOD constant, not an interface, marks this class as licensed, so
         * LicenseManager asks SimpleLicensingMethod for a default checker for it.
         */
        public static final String LICENSING_METHOD = "ee";
    }

    /** Uses no licensing. */
    public static class PlainModule {
    }

    public static void main(String[] args) throws Exception {
        final LicenseProcessor processor = LicenseProcessor.getInstance();
        // The result is the signed license text that is verified below and later written to the
        // license file.
        final String license = processor.createLicense(Files.readString(Path.of(args[0])), args[3], new FileInputStream(args[1]));
        // Verifying with the matching public key gives back the properties text of args[0]; the
        // tests expect a license from another key to throw GeneralSecurityException here.
        final String payload = processor.extractLicense(license, new FileInputStream(args[2]));
        System.out.println("Verified payload:\n" + payload);
        System.out.println("Expires: " + new License(LicenseUtil.getStringAsProperties(payload)).getExpirationDate());

        final Path licenseFile = Files.createTempFile("license", ".txt");
        // The temporary file is removed when the JVM exits normally.
        licenseFile.toFile().deleteOnExit();
        Files.writeString(licenseFile, license);
        // LicenseManager reads this property again on every check, so the license only becomes
        // visible to the checks from here on.
        System.setProperty(LicenseManager.LICENSE_FILE_PROPERTY, licenseFile.toString());

        final ModuleRegistry registry = Components.getComponent(ModuleRegistry.class);
        registry.registerModuleInstance("enterprise-module", new EnterpriseModule());
        registry.registerModuleInstance("plain-module", new PlainModule());
        // This can print false even after the verification above succeeded, because LicenseManager
        // verifies the installed file with its shipped keys, not with the public key given in
        // args[2].
        System.out.println("enterprise-module licensed: " + LicenseUtil.isLicensed("enterprise-module"));
        System.out.println("plain-module licensed: " + LicenseUtil.isLicensed("plain-module"));
        System.out.println("Host version: " + LicenseUtil.getMagnoliaVersion());
    }
}
