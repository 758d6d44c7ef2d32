/*
 * Looks up message texts by key in a resource bundle and, for the one-, two- and three-argument
 * forms, fills the text's {0}, {1}, {2} placeholders with MessageFormat. One instance is shared
 * through a static field: getInstance creates it on first use with the default locale, and
 * newInstance replaces it with one for the given locale, so every later getInstance call returns
 * that replacement.
 */
package oracle.xquery;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class XQMesg {
    
    Locale locale = null;
    ResourceBundle bundle = null;

    private XQMesg() {
        this(null);
    }

    private XQMesg(Locale locale) {
        if (locale == null) {
            this.locale = Locale.getDefault();
            // A default locale of plain "en" becomes the root locale (empty language and country),
            // so lookup starts from the base bundle and not from an "en" variant.
            if (this.locale.toString().equals("en")) 
                this.locale = new Locale("", "");
        } else {
            this.locale = locale;
        }
        // getBundle throws MissingResourceException when no bundle of this base name can be found
        // for the locale.
        bundle = ResourceBundle.getBundle("oracle.xquery.mesg.XQMessages", this.locale);
    }

    private static XQMesg instance = null;

    public static XQMesg newInstance(Locale locale) {
        instance = new XQMesg(locale);
        return instance;
    }

    public static XQMesg getInstance() {
        if (instance == null)
            instance = new XQMesg();
        return instance;
    }

    public String getMessage0(String key) {
        // An unknown key makes getString throw MissingResourceException, which also holds for the
        // formatting methods below.
        return bundle.getString(key);
    }
    
    public String getMessage1(String key, String param) {
        Object[] args = {param};
        MessageFormat format = new MessageFormat(bundle.getString(key));
        return format.format(args);
    }

    public final String getMessage2(String key, String param1, String param2) {
        Object[] args = {param1, param2};
        MessageFormat format = new MessageFormat(bundle.getString(key));
        return format.format(args);
    }

    public final String getMessage3(String key, String param1, String param2, String param3) {
        Object[] args = {param1, param2, param3};
        MessageFormat format = new MessageFormat(bundle.getString(key));
        return format.format(args);
    }
}
