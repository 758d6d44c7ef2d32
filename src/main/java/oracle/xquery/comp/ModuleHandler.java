package oracle.xquery.comp;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The library modules loaded for one CompState, by target namespace, and the namespaces of the
 * modules still being loaded, through which a cyclic import is found.
 */
final class ModuleHandler {

    private HashMap modules = new HashMap();
    /**
     * This set holds only the namespaces still loading, while modules keeps every finished one. A
     * finished module is reused, not reported as a cycle.
     */
    private HashSet scopedModuleNS = new HashSet();

    ModuleHandler() {}

    final void resetScopedModuleNS() {
        scopedModuleNS.clear();
    }

    final boolean containsModuleNSInScope(final String namespace) {
        return scopedModuleNS.contains(namespace);
    }

    final void addModuleNS(final String namespace) {
        scopedModuleNS.add(namespace);
    }

    final void removeModuleFromScope(final String namespace) {
        scopedModuleNS.remove(namespace);
    }

    final LibraryModule getModule(final String namespace) {
        return (LibraryModule) modules.get(namespace);
    }

    final void addModule(final LibraryModule module) {
        // A later module of the same target namespace replaces the earlier one.
        modules.put(module.getTargetURI(), module);
    }
}
