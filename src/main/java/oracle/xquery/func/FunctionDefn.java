/*
 * Holds what is known about one function, keyed by namespace URI and local name: an optional body
 * and parameter list, an OXMLFunction implementation, its declared sequence and schema types, and
 * whether it counts as implemented. Only the three-argument constructor marks the definition
 * implemented at once; otherwise the flag stays false until setImplemented is called. Static
 * typing reaches it through accept.
 */
package oracle.xquery.func;

import oracle.xml.xqxp.datamodel.FSType;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xquery.exec.Expr;
import oracle.xquery.exec.StaticTypingVisitor;
import oracle.xquery.exec.Variable;

public class FunctionDefn {
    /**
     * Leaves uri and localName null, and can only be called from inside this class.
     */
    private FunctionDefn() {
        body = null;
        parameters = null;
        function = null;
        implemented = false;
    }

    public FunctionDefn(String localName, String uri) {
        this.uri = uri;
        this.localName = localName;
        implemented = false;
        body = null;
        parameters = null;
        function = null;
    }

    public FunctionDefn(String localName, String uri, OXMLFunction function) {
        this(localName, uri);
        this.function = function;
        implemented = true;
    }

    public final boolean isImplemented() {
        return implemented;
    }

    public final void setImplemented(boolean implemented) {
        this.implemented = implemented;
    }

    public final OXMLSequenceType getSequenceType() {
        return sequenceType;
    }

    public final void setSequenceType(OXMLSequenceType type) {
        // The sequence type also becomes the schema type, so a different schema type must be set
        // with setSchemaType after this call, not before.
        sequenceType = type;
        schemaType = sequenceType;
    }

    public final void setSchemaType(FSType type) {
        schemaType = type;
    }

    public final FSType getSchemaType() {
        return schemaType;
    }

    public final void setFunction(OXMLFunction function) {
        this.function = function;
    }

    public final OXMLFunction getFunction() {
        return function;
    }

    public final void setBody(Expr body) {
        this.body = body;
    }

    public final Expr getBody() {
        return body;
    }

    public final void setParameters(Variable parms[]) {
        parameters = parms;
    }

    public final Variable[] getParameters() {
        return parameters;
    }

    public final String getUri() {
        return uri;
    }

    public final String getLocalName() {
        return localName;
    }

    public final void accept(StaticTypingVisitor v) {
        // Double dispatch: the visitor's visitFunctionDefn does the typing work for this
        // definition.
        v.visitFunctionDefn(this);
    }

    String uri;
    String localName;
    OXMLSequenceType sequenceType;
    FSType schemaType;
    boolean implemented;

    // The body may be null if this is a reference to a builtin
    Expr body;

    // The parameters may be null if this is a reference to a builtin
    Variable parameters[];

    OXMLFunction function;
}
