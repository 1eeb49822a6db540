// Stand-in for the host CMS's DateUtil: only the member this library calls.
package info.magnolia.cms.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateUtil {

    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
