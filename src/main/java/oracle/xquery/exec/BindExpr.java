/*
 * A variable whose value is bound from outside before evaluation, either as one item (the integer,
 * float, boolean, string and item binders) or as a sequence (bindNode and bindSequence). Item
 * binders check the value's type against declaredType, clear any bound sequence, and the typed
 * ones reuse one item object across rebinds. Sequence binders materialize the value and check it
 * the same way. evaluate returns the bound sequence when there is one and otherwise wraps the
 * bound item; with neither bound it throws.
 */
package oracle.xquery.exec;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

/**
 * Bind Expr
 */
public class BindExpr extends Variable {

    private OXMLItem boundItem;
    private OXMLSequence boundSequence;

    public BindExpr(QName name, OXMLSequenceType type) {
        super(name, type);
    }
    
    public final boolean isBound() {
        // Either a bound sequence or a bound item counts as bound.
        if (boundSequence != null) return true;
        if (boundItem != null) return true;
        return false;
    }
    
    public final void bindInteger(QueryState state, int val) {
        checkType(OXMLSequenceType.TINTEGER);
        // The item is created on the first bind and overwritten in place by later binds.
        if (boundItem == null)
            boundItem = state.createItem();
        boundItem.setInt(OXMLSequenceType.TINTEGER, val);
        // type becomes the bound value's own type, for example TINTEGER even when the declared
        // type is wider.
        type = OXMLSequenceType.TINTEGER;
    }

    public final void bindFloat(QueryState state, float val) {
        checkType(OXMLSequenceType.TFLOAT);
        if (boundItem == null) {
            boundItem = state.createItem();
        }
        // A float is stored through setDouble but tagged with type TFLOAT.
        boundItem.setDouble(OXMLSequenceType.TFLOAT, val);
        type = OXMLSequenceType.TFLOAT;
    }

    public final void bindNode(QueryState state, XMLNode val) {
        // The node itself is matched against the declared type (e.g. element() or document-node()).
        OXMLItem item = state.createItem();
        item.setNode(val);
        // Goes through bindSequence, so a node is checked as a one-item sequence against the
        // declared type.
        bindSequence(state.createSequenceWithItem(item));
    }

    public final void bindBoolean(QueryState state, boolean val) {
        checkType(OXMLSequenceType.TBOOLEAN);
        if (boundItem == null) {
            boundItem = state.createItem();
        }
        boundItem.setBoolean(OXMLSequenceType.TBOOLEAN, val);
        type = OXMLSequenceType.TBOOLEAN;
    }

    public final void bindString(QueryState state, String val) {
        checkType(OXMLSequenceType.TSTRING);
        if (boundItem == null) {
            boundItem = state.createItem();
        }
        boundItem.setString(OXMLSequenceType.TSTRING, val);
        type = OXMLSequenceType.TSTRING;
    }
    
    public final void bindItem(OXMLItem item) {
        checkType(item.getItemType());
        // Keeps the caller's item object itself as the bound value.
        boundItem = item;
        type = item.getItemType();
    }

    public final void bindSequence(OXMLSequence sequence) {
        // The argument must be an OXQuerySequence, or the cast throws ClassCastException; the
        // materialized copy is what gets stored.
        OXMLSequence value = ((OXQuerySequence)sequence).toMaterialized(); //<= cache sequence values

        // A value of the wrong type is not bound: the value bound before stays.
        if (declaredType != null) {
            if (!sequence.isOfType(declaredType))
                throw new XQException(XQMesg.getInstance().getMessage0("XPTY0004"));
        }
        boundSequence = value;
    }

    private void checkType(OXMLSequenceType type) {
        if (declaredType != null) {
            if (!type.isOfType(declaredType))
                throw new XQException(XQMesg.getInstance().getMessage0("XPTY0004"));
        }
        // Reached only when the check passed; when it fails, the sequence bound before stays.
        boundSequence = null; // a single item replaces a sequence bound before
    }

    public final OXMLSequence evaluate(QueryState state) {

        // The sequence is tried first; since every item binder clears it, whichever kind was bound
        // last is the one returned.
        if (boundSequence != null) {
            ((OXQuerySequence)boundSequence).restart();
            // With more than one reference, each use gets its own clone to iterate; the restart
            // above makes iteration begin at the first item.
            if (referenceCount > 1) {
                return (OXMLSequence)boundSequence.clone();
            }
            return boundSequence;
        }

        // At this point boundSequence is null, so this checks only for a bound item.
        if (!isBound())
            throw new XQException(" Value for bind variable "
                        + XQueryUtils.toPrefixedString(name) + " not set ");

        return state.createSequenceWithItem(boundItem);
    }
}
