package oracle.xquery.exec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.URL;

import oracle.xquery.XQException;

/**
 *  Utilities for turning strings into URLs and opening streams on them.
 */
public class Utils
{
    /**
     * A constructor that creates a new <code>Utils</code> object and sets authentication prompt.
     */
    public Utils() {
        // Authenticator.setDefault is JVM-wide, so each new Utils replaces the default
        // authenticator for every URL connection.
        Authenticator.setDefault(new PromptAuthenticator());
    }

   /** 
    * @param  url 	String representation of URL or a file path
    * @return a URL intializated with the argument string, or null for a null or empty argument
    */
    public static URL toUrl(String url) {
    	URL retUrl = null;

    	// Null or empty input yields null, not an exception.
    	if (url == null || url.length() == 0) {
            return null;
        }

    	try {
                // The text is tried as a URL first, and only a MalformedURLException falls back to
                // a file path, which must exist.
                retUrl = new URL(url);
            } catch (MalformedURLException mue) {
                // check if it exists and turn it into a file url
                File f = new File(url);
                if (!f.exists()) {
                    throw new XQException("File not found - " + url);
                }
                try {
                    url = f.getAbsolutePath();
                    // convert pathnames to urls
                    String fileSep = System.getProperty("file.separator");
                    if (fileSep.length() == 1) {
                        char fs = fileSep.charAt(0);
                        if (fs != '/') {
                            url = url.replace(fs, '/');
                        }
                        if (url.charAt(0) != '/') {
                            url = '/' + url;
                        }
                    }
                    url = "file://" + url;
                    // Directories get a trailing slash so relative URLs resolve inside them.
                    if (f.isDirectory()) {
                        url = url + '/';
                    }
                    retUrl = new URL(url);
                } catch (MalformedURLException mue2) {
                    throw new XQException(mue2);
                }
        }
        
        return retUrl;
    }

    /**
     * @param  value The URL or file path to open.
     * @return The content of the resource as a stream.
     */
    public static InputStream getStream(String value) {
           try {
        	   URL url = toUrl(value);
               return url.openStream();
           } catch (IOException ioe) {
            throw new XQException(ioe);
           }
    }
}
