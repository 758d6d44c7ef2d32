/*
 * Generates variable names from a per-handler counter, for example V0 on the first call and V1 on
 * the second; synchronization keeps two threads from getting the same name from one handler.
 */
package oracle.xquery;

import javax.xml.namespace.QName;

/**
 * Hands out generated names V0, V1, ... wrapping around at Integer.MAX_VALUE.
 */
public  class XQueryContextHandler {

    private int counter = 0;

    public XQueryContextHandler() {
    }
    
    public final synchronized QName getQName() {
        StringBuffer buffer = new StringBuffer(3);
        buffer.append('V');
        buffer.append(String.valueOf(counter));
        if (counter == Integer.MAX_VALUE)
            counter = 0;
        else
            counter++;
        return new QName("", buffer.toString());
    }
}
