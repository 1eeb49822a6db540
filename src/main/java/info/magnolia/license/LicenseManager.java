package info.magnolia.license;

import info.magnolia.module.ModuleRegistry;
import info.magnolia.objectfactory.Components;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

/**
 * Decides whether a module's license is valid, against the license file that the system property
 * LICENSE_FILE_PROPERTY names. It holds no state, so one shared instance serves all callers.
 */
public final class LicenseManager {

    public static final String LICENSE_FILE_PROPERTY = "info.magnolia.license.file";

    private static final LicenseManager instance = new LicenseManager();

    public static LicenseManager getInstance() {
        return instance;
    }

    /**
     * A module that neither implements LicensedModule nor defines a simple licensing method uses no
     * licensing and is valid. Any other needs the installed license, verified with the shipped keys.
     */
    public boolean isLicenseValid(String moduleName) {
        final Object module = Components.getComponent(ModuleRegistry.class).getModuleInstance(moduleName);
        final LicensedModule checker;
        if (module instanceof LicensedModule) {
            checker = (LicensedModule) module;
        } else if (SimpleLicensingMethod.definesMethod(module)) {
            checker = (LicensedModule) SimpleLicensingMethod.getDefaultModuleInstance(module);
        } else {
            return true;
        }
        final License license = readLicense();
        return license != null && checkLicense(checker, license).isValid();
    }

    LicenseStatus checkLicense(LicensedModule checker, License license) {
        if (license.getExpirationDate().before(new Date())) {
            return new LicenseStatus(LicenseStatus.STATUS_INVALID, "license.invalid.expiration", license);
        }
        if (checker instanceof EnterpriseLicensedModule
            && !Arrays.asList(((EnterpriseLicensedModule) checker).getSupportedEditions()).contains(license.getEdition())) {
            return new LicenseStatus(LicenseStatus.STATUS_INVALID, "license.invalid.edition", license);
        }
        return checker.checkLicense(license);
    }

    /**
     * No setting, no file, a license that fails verification or malformed license data all give null.
     */
    private License readLicense() {
        final String licenseFile = System.getProperty(LICENSE_FILE_PROPERTY);
        if (licenseFile == null) {
            return null;
        }
        try {
            return new License(LicenseUtil.getStringAsProperties(LicenseProcessor.getInstance().extractLicense(new File(licenseFile))));
        } catch (Exception e) {
            return null;
        }
    }
}
