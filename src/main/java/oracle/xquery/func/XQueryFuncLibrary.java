package oracle.xquery.func;

import java.util.Hashtable;

public class XQueryFuncLibrary {

    public XQueryFuncLibrary() {
        new Hashtable(10);
    }
}
