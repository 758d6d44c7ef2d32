package oracle.xquery.func;

import java.util.Hashtable;

import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xquery.XMLDataSource;

/**
 * A function library of type 2: it supplies data sources, by local name and arity, instead of
 * functions. Register it on the CompState under the namespace URI its data sources are called in.
 */
public class OXMLFunctionLibrary extends oracle.xml.xqxp.functions.OXMLFunctionLibrary {

    /**
     * Every key has a null namespace, so the library matches on local name and arity alone.
     */
    private Hashtable dataSources;   // FunctionId to XMLDataSource

    public OXMLFunctionLibrary() {
        dataSources = new Hashtable(10);
    }

    public int getLibObjType() {
        return 2;
    }

    public OXMLFunction getFunction(String localName, int arity) {
        // Never supplies a function: this library only holds data sources.
        return null;
    }

    public final void addDataSource(String localName, int arity, XMLDataSource source) {
        // Hashtable rejects a null value, so a null source throws NullPointerException. A source
        // registered again under an equal FunctionId replaces the earlier one.
        dataSources.put(new FunctionId(null, localName, arity), source);
    }

    public XMLDataSource getDataSource(String localName, int arity) {
        // Null when no source is registered for this name and arity.
        return (XMLDataSource) dataSources.get(new FunctionId(null, localName, arity));
    }
}
