/*
 * Holds settings that compilation reads: connection and data-source tables, function libraries and
 * library modules keyed by namespace URI, an entity resolver, a debug writer, a reused schema
 * builder, optimizer flag bits and boolean switches. Callers fill it through the setters, and
 * compiler code reads it back through the getters. The library and module tables are created on
 * first add, so lookups made before any add find nothing.
 */
package oracle.xquery.comp;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.xqxp.functions.OXMLFunctionLibrary;

import org.xml.sax.EntityResolver;

public class CompState {

    /**
     * setResolvers replaces this vector with the caller's own object.
     */
    Vector resolvers = new Vector();
    Hashtable connectionTable;
    Hashtable dataSourceTable;
    Hashtable functionLibraries;
    private Hashtable libraryModules;

    EntityResolver entityResolver;

    PrintWriter debugWriter;

    XSDBuilder xsdBuilder;

    /**
     * Bits are only ever added by addOptimizerFlag; for example, adding 1 and then 16 gives 17, so
     * isXQueryPushdown and noStaticTyping both return true and isOptimizerFlag4 returns false.
     */
    int optimizerFlags = 0;

    ModuleHandler moduleHandler;

    private boolean xqueryX = false;

    private boolean schemaImp = false;

    private boolean iniCtxitem = false;

    private boolean hasRevAxis = false;

    private boolean subtypeMatching = false;

    private boolean undeclaredVariables = false;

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

    /**
     * Registers the library of functions or data sources for a namespace URI.
     */
    public final void addFunctionLibrary(final String namespace, final OXMLFunctionLibrary library) {
        if (functionLibraries == null) functionLibraries = new Hashtable();
        // A second library for the same namespace replaces the first; a null namespace or library
        // makes Hashtable throw NullPointerException.
        functionLibraries.put(namespace, library);
    }

    final LibraryModule getLibraryModule(final String namespace) {
        // Returns null both when no module has been added at all and when none has this namespace.
        if (libraryModules == null) return null;
        return ((LibraryModule) libraryModules.get(namespace));
    }

    /**
     * Makes a compiled library module importable by its target namespace.
     */
    public final void addLibraryModule(final LibraryModule module) {
        if (libraryModules == null) libraryModules = new Hashtable();
        // Keyed by the module's target URI, so a later module with the same target URI replaces an
        // earlier one.
        libraryModules.put(module.getTargetURI(), module);
    }
    
    public final EntityResolver getEntityResolver() { 
        return entityResolver; 
    }

    /**
     * Sets the resolver of module locations; without one they are opened as URLs or files.
     */
    public final void setEntityResolver(final EntityResolver entityResolver) { 
        this.entityResolver = entityResolver; 
    }

    public final boolean useSubtypeMatching() { 
        return subtypeMatching; 
    }

    /**
     * With subtype matching, an external function's declared types need only be subtypes of
     * its implementation's types instead of matching them exactly.
     */
    public final void setSubtypeMatching(final boolean subtypeMatching) { 
        this.subtypeMatching = subtypeMatching; 
    }

    public final boolean allowsUndeclaredVariables() { 
        return undeclaredVariables; 
    }

    /**
     * When allowed, an undeclared variable becomes an implicit external variable.
     */
    public final void setAllowUndeclaredVariables(final boolean allow) { 
        undeclaredVariables = allow; 
    }

    public final void addOptimizerFlag(final int flag) {
        // ORs the bit in; nothing in this class clears a bit once it is set.
        optimizerFlags |= flag;
    }

    public int getOptimizerFlag() {
        return optimizerFlags;
    }

    final boolean isOptimizerFlag2() {
        // Each test checks that all bits of its mask are set, which for these single-bit masks
        // means that one bit.
        return ( (optimizerFlags & 2) == 2);
    }

    public final boolean isOptimizerFlag4() {
        return ( (optimizerFlags & 4) == 4);
    }

    public boolean isXQueryPushdown() { 
        return ( (optimizerFlags & 1) == 1);
    }

    public boolean noStaticTyping() { 
        return ( (optimizerFlags & 16) == 16);
    }

    public Connection getDefaultConnection() {
        if (connectionTable == null) return null;
        // The default connection is the connectionTable entry under a fixed key; null if no table
        // was set or the key is absent.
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
        this.debugWriter = printWriter;
    }

    public final XSDBuilder getXSDBuilder() throws XSDException {
        // The builder is created once and then handed out again on every call.
        if (xsdBuilder == null) {
            xsdBuilder = new XSDBuilder();
        }
        // Reset on every call, so an entity resolver that one caller set on the shared builder
        // does not carry over to the next.
        xsdBuilder.setEntityResolver(null);
        return xsdBuilder;
    }
}
