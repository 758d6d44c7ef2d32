/*
 * Turns a system id into a character stream for a parser. The id is tried first as a URL; if
 * building or opening the URL throws anything, it is tried as a file path. When the file is not
 * found either, an XQException is thrown whose text is the message under the key given to the
 * constructor.
 */
package oracle.xquery.comp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * EntityResolver that opens the system id as a URL, or else as a file.
 */
public final class ResourceEntityResolver implements EntityResolver {

    private String messageKey;

    public ResourceEntityResolver(String mesgKey) {
        this.messageKey = mesgKey;
    }
    
    public final InputSource resolveEntity(String publicId, String systemId) {

        // A null or empty id returns null, which under the SAX EntityResolver contract tells the
        // parser to open the id itself.
        if (systemId == null || systemId.length() == 0) {
            return null;
        }

        InputStream binaryStream;
        InputStreamReader charStream = null;
        URL resourceURL = null;
        File resourceFile;

        try {
            resourceURL = new URL(systemId);
            binaryStream = resourceURL.openStream();
            // InputStreamReader without a charset decodes with the platform default charset.
            charStream = new InputStreamReader(new BufferedInputStream(binaryStream));
        } catch (Exception urlException) {
            resourceFile = new File(systemId);
            try {
                // FileReader also decodes with the platform default charset.
                charStream = new FileReader(resourceFile);
            } catch (FileNotFoundException fileNotFoundException) {
                // Only FileNotFoundException is mapped to the message key.
                throw new XQException(XQMesg.getInstance().getMessage0(messageKey));
            }
        }

        // Always return a reader of a resource
        return new InputSource(charStream);
    }
}
