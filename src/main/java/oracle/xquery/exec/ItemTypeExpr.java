/*
 * Represents a kind test such as element(a, t?), schema-attribute(b) or document-node(element(c)).
 * It does not evaluate by itself. createSequenceType builds the matching sequence type against the
 * query state's schema. normalize turns the test into a one-step path whose step carries the kind
 * and name, plus, for element, attribute and document-node tests, the type last stored by
 * resolveType. prepare or resolveType must therefore run before normalize, or that step gets a
 * null type.
 */
package oracle.xquery.exec;

import oracle.xml.util.QxName;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;

public final class ItemTypeExpr extends Expr {

    /**
     * The tested name. It is null when no name is given, and ("*", "*") for a wildcard.
     */
    private QxName name = null;
    /**
     * The optional type name, printed after a comma.
     */
    private QxName typeName = null;
    /**
     * When true, toString prints ? after the name and type.
     */
    private boolean optional = false;
    private int kind;
    private boolean schemaKind = false;
    /**
     * Marks the document-node(element(...)) form, which toString prints with a nested element
     * test.
     */
    boolean documentElement = false;
    /**
     * Set by resolveType and handed to the step built in normalize.
     */
    private OXMLSequenceType resolvedType;

    public ItemTypeExpr(QxName name, QxName typeName, boolean optional, int kind) {
        this(name, kind);
        this.typeName = typeName;
        this.optional = optional;
    }

    public ItemTypeExpr(QxName name, int kind) {
        this.name = name;
        // For an attribute or processing-instruction test (kind 2, 7) an unprefixed name carrying
        // a namespace URI is rebuilt from its local part only, since unprefixed attribute names
        // and PI targets are in no namespace. name must be non-null here.
        if ((kind == 2 || kind == 7) && (name.getPrefix() == null || name.getPrefix().length() == 0) && name.getNamespaceURI() != null && name.getNamespaceURI().length() != 0)
            this.name = new QxName("", name.getLocalPart());
        // The wildcard of element(*) and attribute(*) stands for any name in any namespace.
        if ("*".equals(name.getLocalPart()))
            this.name = new QxName("*", "*");
        this.kind = kind;
    }

    /**
     * A test with only a kind, such as text() or node(), has no name.
     */
    public ItemTypeExpr(int kind) {
        this.kind = kind;
    }

    public final void setSchemaKind(boolean schemaKind) {
        this.schemaKind = schemaKind;
    }

    public final int getKind() {
        return kind;
    }

    public final QxName getName() {
        return name;
    }

    /** The name a step tests; a schema-element name is left to the sequence type, which knows
     *  the substitution group. */
    public final String getLocalName() {
        if (name != null && !(schemaKind && kind == 1))
            return name.getLocalPart();
        else
            return null;
    }

    /**
     * Follows the same rule as getLocalName, so a schema-element test gives null here too.
     */
    public final String getNamespaceUri() {
        if (name != null && !(schemaKind && kind == 1))
            return name.getNamespaceURI();
        else
            return null;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final void setDocumentElement(boolean documentElement) {
        this.documentElement = documentElement;
    }

    public final void prepare(QueryState state) {
        resolveType(state);
    }

    @Override
    public final OXMLSequence evaluate(QueryState queryState) {
        throw new XQException("Evaluate not implemented");
    }

    public final OXMLSequenceType createSequenceType(QueryState state, int occurrence) {
        // Kind 0 is the node() test, as normalize treats it: any node, with no name or schema to
        // check.
        if (kind == 0)
            return OXMLSequenceType.createNodeType(occurrence);

        // A schema-element or schema-attribute test needs a schema in the state. Otherwise it
        // fails with XPST0008, and the detail message names the test through toString.
        if (schemaKind && state.getSchema() == null)
            throw new XQException(state.getMesg().getMessage0("XPST0008"), state.getMesg().getMessage1("XQE-0237", toString()));

        OXMLSequenceType type;
        // The type built from name, type name and flags must also be valid against the schema, or
        // the same error is raised.
        if (!(type = OXMLSequenceType.createNodeType(name, typeName, kind, optional, occurrence, state.getSchema(), documentElement, schemaKind)).isSchemaValid(state.getSchema()))
            throw new XQException(state.getMesg().getMessage0("XPST0008"), state.getMesg().getMessage1("XQE-0237", toString()));
        return type;
    }

    public final OXMLSequenceType resolveType(QueryState queryState) {
        // The type is resolved with occurrence 1, and the last result is kept for normalize.
        resolvedType = createSequenceType(queryState, 1);
        return resolvedType;
    }

    @Override
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        boolean nested = false;
        // Example: kind 9 with name e prints document-node(element(e)), and kind 1 with name a,
        // type t and optional prints element(a, t?).
        switch (kind) {
            case 1:
                if (schemaKind)
                    buffer.append("schema-element(");
                else
                    buffer.append("element(");
                break;

            case 2:
                if (schemaKind)
                    buffer.append("schema-attribute(");
                else
                    buffer.append("attribute(");
                break;

            case 7:
                buffer.append("processing-instruction(");
                break;

            case 9:
                buffer.append("document-node(");
                if (documentElement || name != null) {
                    if (schemaKind) {
                        buffer.append("schema-element(");
                    } else {
                        buffer.append("element(");
                    }
                    nested = true;
                }
                break;

            case 8:
                buffer.append("comment(");
                break;

            case 3:
                buffer.append("text(");
                break;

        }
        if (name != null)
            buffer.append(name.getQName());
        if (typeName != null)
            buffer.append(", ").append(typeName.getQName());

        if (optional)
            buffer.append('?');
        if (nested)
            buffer.append(')');
        buffer.append(')');
        return buffer.toString();
    }

    @Override
    public final Expr normalize() {
        PathExpr path = new PathExpr();
        // The step is built on axis number 3 with the names from getLocalName and getNamespaceUri.
        // A schema-element test therefore matches only through the sequence type it is given.
        AxisStep2 step = new AxisStep2(3, getLocalName(), getNamespaceUri(), null);
        if (kind == 0)
            step.setAnyNode(true);
        else {
            step.setKind(kind);
            // element, attribute and document-node tests carry their resolved type
            if (kind == 9 || kind == 2 || kind == 1) {
                step.markNormalized();
                step.setSequenceType(resolvedType);
            }
        }
        path.addStep(step);
        return path;
    }

    @Override
    public final void acceptVisitor(Visitor visitor) {
    }
}
