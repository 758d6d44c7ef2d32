package oracle.xquery.comp;

import java.util.ArrayList;

/**
 * A module or schema import while its prefix, target namespace and locations are read.
 */
final class ImportDecl {

    static final int MODULE_IMPORT = 1;
    static final int SCHEMA_IMPORT = 2;

    int kind;
    String namespacePrefix;
    boolean isDefaultElementNS = false;
    String targetNS;
    ArrayList targetLoc;    // of String, null until the first location

    /**
     * kind holds MODULE_IMPORT or SCHEMA_IMPORT; the other fields are filled in later.
     */
    ImportDecl(int kind) {
        this.kind = kind;
    }
}
