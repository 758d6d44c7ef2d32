/*
 * Static shortcuts that create FSSequenceType, FSChoiceType and FSPrimeChoiceType objects, each
 * passing its optional capacity straight to the matching constructor.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.FSChoiceType;
import oracle.xml.xqxp.datamodel.FSPrimeChoiceType;
import oracle.xml.xqxp.datamodel.FSSequenceType;

final class StateHelper {

    static FSSequenceType newSequenceType(int capacity) {
        return new FSSequenceType(capacity);
    }

    static FSChoiceType newChoiceType() {
        return new FSChoiceType();
    }

    static FSChoiceType newChoiceType(int capacity) {
        return new FSChoiceType(capacity);
    }

    static FSPrimeChoiceType newPrimeChoiceType() {
        return new FSPrimeChoiceType();
    }
}
