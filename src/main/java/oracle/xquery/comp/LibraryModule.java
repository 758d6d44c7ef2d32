package oracle.xquery.comp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.xml.namespace.QName;

import oracle.xquery.exec.QueryState;
import oracle.xquery.exec.Variable;
import oracle.xquery.func.FunctionDefn;
import oracle.xquery.func.FunctionId;

/**
 * A compiled library module: its prefix and target namespace, the location it was loaded from,
 * its prolog variables and function definitions, and the modules it imports.
 */
public final class LibraryModule {

    private String prefix;
    private String targetURI;
    private String moduleId;
    private HashMap prologVars = new LinkedHashMap();      // QName to Variable, in declaration order
    private HashMap functionDefns = new HashMap();         // FunctionId to FunctionDefn
    private HashMap importedModules = new LinkedHashMap(); // target namespace to LibraryModule, in import order

    public LibraryModule() {}

    public final void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    public final String getPrefix() {
        return prefix;
    }

    public final void setTargetURI(final String targetURI) {
        this.targetURI = targetURI;
    }

    public final String getTargetURI() {
        return targetURI;
    }

    public final void setModuleId(final String moduleId) {
        this.moduleId = moduleId;
    }

    public final String getModuleId() {
        return moduleId;
    }

    /**
     * Takes the prolog expressions of the module, each a Variable, and keeps them by name.
     */
    public final void setPrologVars(final ArrayList prologExprs) {
        // Null adds nothing. Every entry must be a Variable or the cast throws. A later variable
        // of the same name replaces the earlier one but keeps its place in the order.
        if (prologExprs == null) return;
        for (int i = 0; i < prologExprs.size(); i++) {
            final Variable var = (Variable) prologExprs.get(i);
            prologVars.put(var.getName(), var);
        }
    }

    public final HashMap getPrologVars() {
        return prologVars;
    }

    /**
     * Adds the prolog variables of the imported modules, then this module's own, to the prolog of
     * the importer's state, each once: executing the query binds them there in that order, before
     * the variables that use them.
     */
    final void addPrologVarsTo(final QueryState state) {
        // Imported modules go first, depth first, so their variables are bound before this
        // module's variables, which may read them.
        final Iterator modules = importedModules.values().iterator();
        while (modules.hasNext())
            ((LibraryModule) modules.next()).addPrologVarsTo(state);
        final Iterator vars = prologVars.values().iterator();
        while (vars.hasNext()) {
            final Variable var = (Variable) vars.next();
            // The contains check keeps a module that is reached through two imports from adding
            // its variables twice.
            if (state.getPrologExpressions() == null || !state.getPrologExpressions().contains(var))
                state.addPrologExpression(var);
        }
    }

    public final void setFunctionDefns(final HashMap functionDefns) {
        // The definitions are merged into the existing map, not swapped in for it; null adds
        // nothing.
        if (functionDefns != null) this.functionDefns.putAll(functionDefns);
    }

    public final HashMap getFunctionDefns() {
        return functionDefns;
    }

    public final void setImportedModules(final HashMap importedModules) {
        if (importedModules != null) this.importedModules.putAll(importedModules);
    }

    public final void addImportedModule(final LibraryModule module) {
        // Modules are keyed by target namespace, so a second module of the same namespace replaces
        // the first.
        importedModules.put(module.getTargetURI(), module);
    }

    /**
     * Merges a module loaded from another location of the same target namespace.
     */
    public final void append(final LibraryModule module) {
        // On a clash the appended module's entry wins, and a prolog variable that was already
        // present keeps its first position.
        prologVars.putAll(module.prologVars);
        functionDefns.putAll(module.functionDefns);
        importedModules.putAll(module.importedModules);
    }

    public final FunctionDefn getOwnFuncDefn(final FunctionId id) {
        return (FunctionDefn) functionDefns.get(id);
    }

    /**
     * Searches this module, then the imported module of the function's namespace.
     */
    public final FunctionDefn getFunctionDefn(final FunctionId id) {
        final FunctionDefn defn = getOwnFuncDefn(id);
        if (defn != null) return defn;
        // Only one level is searched: a function of a module imported by an imported module is not
        // found here.
        final LibraryModule module = (LibraryModule) importedModules.get(id.getNamespace());
        return (module == null) ? null : module.getOwnFuncDefn(id);
    }

    public final Variable getOwnPrologVar(final QName name) {
        return (Variable) prologVars.get(name);
    }

    /**
     * Searches this module, then the imported module of the variable's namespace.
     */
    public final Variable getPrologVar(final QName name) {
        final Variable var = getOwnPrologVar(name);
        if (var != null) return var;
        // The namespace of the variable's QName picks the imported module to search.
        final LibraryModule module = (LibraryModule) importedModules.get(name.getNamespaceURI());
        return (module == null) ? null : module.getOwnPrologVar(name);
    }
}
