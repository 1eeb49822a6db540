package info.magnolia.license;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Properties;

/**
 * The data of one license, read from the properties of its verified payload.
 */
public class License {

    private final Date expirationDate;
    private final String edition;

    /**
     * The license expires at the start of its expirationDate (yyyy-MM-dd); a missing or malformed
     * date throws a RuntimeException.
     */
    public License(Properties properties) {
        this.expirationDate = Date.from(LocalDate.parse(properties.getProperty("expirationDate")).atStartOfDay(ZoneId.systemDefault()).toInstant());
        this.edition = properties.getProperty("edition");
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public String getEdition() {
        return edition;
    }
}
