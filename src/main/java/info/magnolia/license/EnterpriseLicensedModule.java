package info.magnolia.license;

/**
 * A licensed module that accepts only licenses of the editions it supports.
 */
public interface EnterpriseLicensedModule extends LicensedModule {

    public String[] getSupportedEditions();

    public boolean isDemoAllowed();

    public boolean isForceCheck();
}
