// Stand-in for the host CMS's Messages: a ResourceBundle whose texts are MessageFormat patterns.
package info.magnolia.cms.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class Messages {

    private final ResourceBundle bundle;

    Messages(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    public String get(String key, Object[] args) {
        return MessageFormat.format(bundle.getString(key), args);
    }

    public String getWithDefault(String key, String defaultMsg) {
        return bundle.containsKey(key) ? bundle.getString(key) : defaultMsg;
    }
}
