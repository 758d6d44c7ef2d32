package oracle.xquery.comp;

import oracle.xquery.exec.FunctionCall;
import oracle.xquery.func.FunctionId;

/**
 * A call whose function is looked up once the whole module has been read.
 */
final class FnCallResolver {

    FunctionId id;
    String qname;
    FunctionCall fc;

    /**
     * id is the key looked up; fc is the call it resolves; qname keeps the name as text.
     */
    FnCallResolver(FunctionId id, String qname, FunctionCall fc) {
        this.id = id;
        this.qname = qname;
        this.fc = fc;
    }
}
