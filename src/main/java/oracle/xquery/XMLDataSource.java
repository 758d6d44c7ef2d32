package oracle.xquery;

import java.io.Reader;

import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * A source of XML that a function library of type 2 hands out by name and arity; a query calls it
 * like a function.
 */
public interface XMLDataSource {

    /**
     * Gives the XML document of this source for the values of the call's arguments, one sequence
     * per argument (an empty array for a call without arguments).
     */
    Reader getXML(OXMLSequence[] args);
}
