/*
 * Gives modules that do not implement LicensedModule a ready-made license checker, chosen by the
 * String value of their public static LICENSING_METHOD field. definesMethod tells whether a module
 * qualifies. getDefaultModuleInstance maps the values "module", "ee" and "ee_pro" to one of three
 * shared default instances.
 */
package info.magnolia.license;

/**
 * Support class for modules using the licensing method specified with the LICENSING_METHOD constant.
 * This class allows obtaining default instances of the supported licensing module interfaces for use
 * in modules that do not implement their own licensing logic.
 *
 */
@SuppressWarnings("static-access")
class SimpleLicensingMethod {

    public static final String LICENSING_METHOD_CONSTANT_NAME = "LICENSING_METHOD";

    public static String MODULE = "module";
    public static String EE = "ee";
    public static String EE_PRO = "ee_pro";

    /**
     * Accepts every license, returning STATUS_VALID with an empty message without inspecting the
     * license.
     */
    public static LicensedModule DEFAULT_LICENSED_MODULE = new LicensedModule() {
        @Override
        public LicenseStatus checkLicense(License license) {
            return new LicenseStatus(LicenseStatus.STATUS_VALID, "", license);
        }
    };

    /**
     * Declares the edition "enterprise", allows demo licenses and does not force a check; like the
     * plain default, it reports every license as valid.
     */
    public static EnterpriseLicensedModule DEFAULT_ENTERPRISE_LICENSED_MODULE = new EnterpriseLicensedModule() {

        @Override
        public String[] getSupportedEditions() {
            return new String[] { "enterprise" };
        }

        @Override
        public boolean isDemoAllowed() {
            return true;
        }

        @Override
        public boolean isForceCheck() {
            return false;
        }

        @Override
        public LicenseStatus checkLicense(License license) {
            return new LicenseStatus(LicenseStatus.STATUS_VALID, "", license);
        }
    };

    /**
     * Same as the enterprise default except that its only edition is "enterprise-professional".
     */
    public static EnterpriseLicensedModule DEFAULT_ENTERPRISE_PRO_LICENSED_MODULE = new EnterpriseLicensedModule() {

        @Override
        public String[] getSupportedEditions() {
            return new String[] { "enterprise-professional" };
        }

        @Override
        public boolean isDemoAllowed() {
            return true;
        }

        @Override
        public boolean isForceCheck() {
            return false;
        }

        @Override
        public LicenseStatus checkLicense(License license) {
            return new LicenseStatus(LicenseStatus.STATUS_VALID, "", license);
        }
    };


    /**
     * Any other value, including null when the field is absent, ends in the
     * IllegalArgumentException. definesMethod checks only for a non-null value, not for one of
     * these three.
     */
    public static Object getDefaultModuleInstance(Object moduleInstance) {
        final String licenseMethod = getLicenseMethod(moduleInstance);
        if (MODULE.equals(licenseMethod)) {
            return DEFAULT_LICENSED_MODULE;
        } else if (EE.equals(licenseMethod)) {
            return DEFAULT_ENTERPRISE_LICENSED_MODULE;
        } else if (EE_PRO.equals(licenseMethod)) {
            return DEFAULT_ENTERPRISE_PRO_LICENSED_MODULE;
        } else {
            throw new IllegalArgumentException("Module does not support the simple licensing method.");
        }
    }

    public static boolean definesMethod(Object moduleInstance) {
        // A module implementing LicensedModule is excluded even if it declares the field, so it
        // keeps its own checkLicense.
        return !(moduleInstance instanceof LicensedModule) && getLicenseMethod(moduleInstance) != null;
    }

    private static String getLicenseMethod(Object moduleInstance) {
        try {
            // getField finds only public fields, inherited ones included, and get(null) works only
            // for a static field. A missing field, an instance field or a non-String value ends in
            // the catch and gives null.
            return (String) moduleInstance.getClass().getField(LICENSING_METHOD_CONSTANT_NAME).get(null);
        } catch (Exception e) {
            return null;
        }
    }
}
