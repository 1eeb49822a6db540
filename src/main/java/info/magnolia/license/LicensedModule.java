package info.magnolia.license;

/**
 * Interface needed for modules which want to use licensing.
 */
public interface LicensedModule {
    /**
     * Checks the validity of a given license. Return a LicenseStatus.STATUS_VALID if valid, LicenseStatus.STATUS_INVALID if invalid. You might
     * want to add a descriptive message to the LicenseStatus message.
     */
    public LicenseStatus checkLicense(License license);

}
