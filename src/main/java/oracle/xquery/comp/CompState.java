package oracle.xquery.comp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;

import org.xml.sax.EntityResolver;

public class CompState {

    Vector resolvers;
    Hashtable connectionTable;
    Hashtable dataSourceTable;
    private Hashtable libraryModules;

    EntityResolver entityResolver;

    PrintWriter printWriter;

    XSDBuilder xsdBuilder;

    int optimizerFlags = 0;

    ModuleHandler moduleHandler;

    private boolean xqueryX = false;

    private boolean schemaImp = false;

    private boolean iniCtxitem = false;

    private boolean hasRevAxis = false;

    public CompState() {
        this.xqueryX = false;
        schemaImp = false;
        iniCtxitem = false;
        hasRevAxis = false;
        xsdBuilder = null;
        optimizerFlags = 0;
    }

    public void setResolvers(final Vector resolvers) { 
        this.resolvers = resolvers; 
    }

    public void setConnectionTable(final Hashtable connectionTable) { 
        this.connectionTable = connectionTable; 
    }

    public void setDataSourceTable(final Hashtable dataSourceTable) { 
        this.dataSourceTable = dataSourceTable; 
    }

    final LibraryModule getLibraryModule(final String namespace) {
        if (libraryModules == null) return null;
        return ((LibraryModule) libraryModules.get(namespace));
    }
    
    public final EntityResolver getEntityResolver() { 
        return entityResolver; 
    }

    public final void addOptimizerFlag(final int flag) {
        optimizerFlags |= flag;
    }

    public int getOptimizerFlag() {
        return optimizerFlags;
    }

    final boolean isOptimizerFlag2() {
        final boolean result;

        return result = ( (optimizerFlags & 2) == 2);
    }

    public final boolean isOptimizerFlag4() {
        final boolean result;

        return result = ( (optimizerFlags & 4) == 4);
    }

    public boolean isXQueryPushdown() { 
        final boolean result;

        return result = ( (optimizerFlags & 1) == 1);
    }

    public boolean noStaticTyping() { 
        final boolean result;

        return result = ( (optimizerFlags & 16) == 16);
    }

    public Connection getDefaultConnection() {
        if (connectionTable == null) return null;
        return ( (Connection) connectionTable.get("default-oracle-connection"));
    }

    public boolean isXQueryX() { 
        return xqueryX; 
    }

    public final void setSchemaImp(final boolean isSchemaImp) { 
        schemaImp = isSchemaImp; 
    }

    public boolean getSchemaImp() { 
        return schemaImp; 
    }

    public boolean getIniCtxitem() { 
        return iniCtxitem; 
    }

    public final void setHasRevAxis(final boolean hasReverseAxis) { 
        hasRevAxis = hasReverseAxis; 
    }

    public boolean getHasRevAxis() { 
        return hasRevAxis; 
    }

    public void setStringWriter(final StringWriter stringWriter) {}

    public void setPrintWriter(final PrintWriter printWriter) {
        this.printWriter = printWriter;
    }

    public final XSDBuilder getXSDBuilder() throws XSDException {
        if (xsdBuilder == null) {
            xsdBuilder = new XSDBuilder();
        }
        xsdBuilder.setEntityResolver(null);
        return xsdBuilder;
    }
}
