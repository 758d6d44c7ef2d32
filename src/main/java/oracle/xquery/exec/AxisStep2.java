/*
 * Holds one step of a path expression: an axis, a node test and an optional predicate set. execute
 * hands the step to its axis object, which reads the package-visible fields directly and replaces
 * the query state's context sequence. The node test is anyNode (node()), or else the sequence
 * type, or else kind with localName and namespaceUri. appendTo prints them in that order of
 * precedence. Standalone evaluation wraps the step in a new one-step PathExpr and returns that
 * path's result.
 */
package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;

public final class AxisStep2 extends Expr {

    /**
     * The kind numbers, as appendTo prints them, are 1 element, 2 attribute, 3 text, 7
     * processing-instruction, 8 comment and 9 document-node.
     */
    int kind;
    String localName;
    String namespaceUri;
    OXMLSequenceType sequenceType;
    /**
     * The axis object that execute delegates to. It is chosen by AxisStep.forIndex, and
     * getAxisKind reports its index.
     */
    AxisStep step;
    PredicateSet predicates;
    boolean ordered;
    /**
     * When true, the axis adds nodes without calling AxisStep.matchesNode, so kind, name and
     * sequence type are ignored.
     */
    boolean anyNode;
    /**
     * Can only be turned on, through markNormalized. The copy constructor carries it over
     * directly.
     */
    boolean normalized;

    /**
     * kind defaults to 1 (element test) and a null namespaceUri is stored as "", so namespaceUri
     * is never null.
     */
    public AxisStep2(int axis, String localName, String namespaceUri, PredicateSet predicates) {
        this.sequenceType = null;
        this.step = null;
        this.predicates = null;
        this.ordered = true;
        this.anyNode = false;
        this.normalized = false;
        this.step = AxisStep.forIndex(axis);
        this.localName = localName;
        setNamespaceUri(namespaceUri);
        this.kind = 1;
        this.predicates = predicates;
    }

    /**
     * Builds the same node test on another axis. The predicate set is the same object as in other,
     * so predicates appended later through setPredicates on either step show up in both.
     */
    public AxisStep2(int axis, AxisStep2 other) {
        this(axis, other.localName, other.namespaceUri, other.predicates);
        setAnyNode(other.anyNode);
        normalized = other.normalized;
        setKind(other.kind);
        setOrdered(other.ordered);
        setSequenceType(other.sequenceType);
    }

    @Override
    public final Expr optimize(OptimizeContext context) {
        // Predicates are optimized in place before the base class optimizes the step itself.
        if (predicates != null)
            predicates.optimize(context);
        return super.optimize(context);
    }

    public final void execute(QueryState queryState) {
        step.evaluate(this, queryState);
    }

    private void setNamespaceUri(String namespaceUri) {
        this.namespaceUri = namespaceUri;
        if (this.namespaceUri == null)
            this.namespaceUri = "";
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final void markNormalized() {
        normalized = true;
    }

    public final boolean isNormalized() {
        return normalized;
    }

    public final boolean isText() {
        if (kind == 3)
            return true;
        else
            return false;
    }

    public final void setSequenceType(OXMLSequenceType sequenceType) {
        this.sequenceType = sequenceType;
    }

    /**
     * A null set leaves the predicates unchanged; a set given to a step that already has one is
     * appended to it.
     */
    public final void setPredicates(PredicateSet predicateSet) {
        if (predicateSet == null)
            return;
        if (this.predicates == null)
            this.predicates = predicateSet;
        else
            this.predicates.predicates.addAll(predicateSet.predicates);
    }

    @Override
    public final void appendTo(StringBuffer buffer) {
        buffer.append("/");
        // node() and a sequence type take precedence over kind, so nothing else is printed after
        // them.
        if (anyNode) {
            buffer.append("node()");
            return;
        }
        if (sequenceType != null) {
            sequenceType.toString(buffer);
            return;
        }
        switch (kind) {
            default:
                break;

            case 1:
            case 2:
                // For an element or attribute test with no namespace and no name, this prints
                // "/element()" or "/attribute()".
                if (namespaceUri.equals("") && localName == null) {
                    if (kind == 1)
                        buffer.append("element()");
                    else
                        buffer.append("attribute()");
                    return;
                }
                if (!namespaceUri.equals("") && (!namespaceUri.equals("*") || !localName.equals("*")))
                    buffer.append(namespaceUri).append(":");
                if (localName != null)
                    buffer.append(localName);
                break;

            case 7:
                buffer.append("processing-instruction(");
                if (localName != null)
                    buffer.append(localName);
                buffer.append(")");
                break;

            case 9:
                buffer.append("document-node()");
                break;

            case 8:
                buffer.append("comment()");
                break;

            case 3:
                buffer.append("text()");
                break;
        }
    }

    @Override
    public final OXMLSequence evaluate(QueryState queryState) {
        PathExpr path = new PathExpr();
        path.addStep(this);
        return path.evaluate(queryState);
    }

    public final void setAnyNode(boolean anyNode) {
        this.anyNode = anyNode;
    }

    public final void setOrdered(boolean ordered) {
        this.ordered = ordered;
    }

    public final int getAxisKind() {
        return step.index;
    }

    /**
     * The primitive type of the selected nodes' typed value, from the step's sequence type;
     * 0 (untypedAtomic) when the step has none.
     */
    public final int getTypedValueType() {
        return sequenceType == null ? 0 : sequenceType.getPrimitiveId();
    }

    @Override
    public final Expr normalize() {
        // Predicates are normalized in place, and the step itself is kept as the result.
        if (predicates != null)
            predicates.normalize();
        return this;
    }

    @Override
    public final void acceptVisitor(Visitor visitor) {
        visitor.visitAxisStep2(this);
    }
}
