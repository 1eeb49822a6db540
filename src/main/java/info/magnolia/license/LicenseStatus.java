package info.magnolia.license;

import info.magnolia.cms.i18n.Messages;
import info.magnolia.cms.i18n.MessagesManager;
import info.magnolia.cms.util.DateUtil;

import java.util.Date;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Keeps information about the current status of module licenses.
 */
public class LicenseStatus {
    /** The license is valid. */
    public static final int STATUS_VALID = 0;
    /** The license is valid but something bad will happen soon. */
    public static final int STATUS_WARN = 1;
    /** The license is not valid. */
    public static final int STATUS_INVALID = 2;

    private int status;
    private String message;
    private License license;
    /**
     * Set at construction time; equals and hashCode ignore it.
     */
    private Date timestamp = new Date();

    public LicenseStatus(int status, String message, License license) {
        this.status = status;
        this.message = message;
        this.license = license;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * STATUS_WARN still counts as valid; only STATUS_INVALID does not.
     */
    public boolean isValid() {
        return status != STATUS_INVALID;
    }

    public License getLicense() {
        return this.license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    @Deprecated
    public Date getTimestamp() {
        return timestamp;
    }

    @Deprecated
    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LicenseStatus)) {
            return false;
        }
        final LicenseStatus that = (LicenseStatus) o;
        // License and message are dereferenced on this side, so both must be non-null here.
        // hashCode uses the same three fields to stay consistent.
        return status == that.status &&
            license.equals(that.license) &&
            message.equals(that.message);
    }

    @Override
    public int hashCode() {
        return Objects.hash(status, license, message);
    }

    /**
     * Returns the internationalized message or (if none found) the plain message. If the message is "license.invalid.expiration", the message will be embedded to include the expiration date of the license.
     * @return the message.
     */
    @Deprecated
    public String getI18NMessage() {
        // A null or empty message gives "" without looking up any bundle.
        if (StringUtils.isNotEmpty(getMessage())) {
            final Messages msgs = MessagesManager.getMessages("info.magnolia.license.messages");
            if (StringUtils.equals(getMessage(), "license.invalid.expiration")) {
                // This key takes the expiration date as its single argument, so a license must be
                // set.
                final String niceDate = DateUtil.formatDate(getLicense().getExpirationDate());
                return msgs.get(getMessage(), new String[] { niceDate });
            } else {
                // Any other key falls back to the raw message text when no translation exists.
                return msgs.getWithDefault(getMessage(), getMessage());
            }
        } else {
            return "";
        }
    }
}
