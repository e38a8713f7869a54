/*
 * Looks up message text in the "messages" resource bundle, loaded once for en_US when the class
 * initialises. A missing key comes back as the key wrapped in exclamation marks instead of
 * failing.
 */
package apex.jorje.services;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18nSupport {

    private static final Locale LOCALE = new Locale("en", "US");

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("messages", LOCALE);

    private I18nSupport() {}

    public static String getLabel(String key) {
        try {
            return RESOURCE_BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

    public static String getLabel(String key, Object... params) {
        try {
            return MessageFormat.format(getLabel(key), params);
        } catch (MissingResourceException e) {
            return "!" + key + "!";
        }
    }

}
