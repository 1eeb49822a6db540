// Stand-in for the host CMS's MessagesManager: a bundle looked up by its base name.
package info.magnolia.cms.i18n;

import java.util.ResourceBundle;

public final class MessagesManager {

    public static Messages getMessages(String basename) {
        return new Messages(ResourceBundle.getBundle(basename));
    }
}
