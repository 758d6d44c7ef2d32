/*
 * Keeps a stack of name-to-value maps, with the innermost scope last in the list. beginScope
 * pushes a map and endScope pops one; define writes into the innermost map and defineGlobal into
 * the outermost. lookup searches from the innermost map outward, so an inner definition shadows an
 * outer one with the same name until its scope ends.
 */
package oracle.xquery.comp;

import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.namespace.QName;

import oracle.xquery.XQException;

public final class VariableScopes {
    private ArrayList scopes = new ArrayList();

    public VariableScopes() {
    }

    private HashMap currentScope() {
        if (scopes.isEmpty()) return null;
        return ( (HashMap) scopes.get(scopes.size() - 1));
    }

    private HashMap outermostScope() {
        if (scopes.isEmpty()) return null;
        return ( (HashMap) scopes.get(0));
    }

    public final void beginScope() {
        scopes.add(new HashMap());
    }

    public final void endScope() throws XQException {
        if (currentScope() == null) {
            // Ending a scope when none is open throws.
            throw new XQException() {};
        }
        scopes.remove(scopes.size() - 1);
    }
    
    public final Object lookup(final QName name) {
        for (int i = scopes.size() - 1; i >= 0; i--) {
            final HashMap scope = (HashMap) scopes.get(i);
            final Object result = scope.get(name);
            // A name mapped to null counts as absent here, so the search goes on into outer
            // scopes.
            if (result != null) return result;
        }
        return null;
    }
    
    public final Object lookupLocal(final QName name) {
        final HashMap scope = currentScope();
        // Needs at least one open scope, and it looks only at the innermost one, so names defined
        // in outer scopes are not found.
        return scope.get(name);
    }

    public final void define(final QName name, final Object value) throws XQException {
        final HashMap scope = currentScope();
        if (scope == null) {
            throw new XQException() {};
        }
        // Defining a name already present in the same scope replaces its value.
        scope.put(name, value);
    }

    public final void defineGlobal(final QName name, final Object value) throws XQException {
        final HashMap scope = outermostScope();
        if (scope == null) {
            throw new XQException() {};
        }
        scope.put(name, value);
    }
    
}
