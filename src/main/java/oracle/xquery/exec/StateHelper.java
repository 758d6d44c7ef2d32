package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.FSChoiceType;
import oracle.xml.xqxp.datamodel.FSPrimeChoiceType;
import oracle.xml.xqxp.datamodel.FSSequenceType;

/**
 * Factory helpers that only wrap the type constructors; the int argument is passed through
 * unchanged.
 */
final class StateHelper {

    static FSSequenceType newSequenceType(int i) {
        return new FSSequenceType(i);
    }

    static FSChoiceType newChoiceType() {
        return new FSChoiceType();
    }

    static FSChoiceType newChoiceType(int i) {
        return new FSChoiceType(i);
    }

    static FSPrimeChoiceType newPrimeChoiceType() {
        return new FSPrimeChoiceType();
    }
}
