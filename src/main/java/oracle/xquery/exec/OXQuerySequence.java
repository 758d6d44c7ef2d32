/*
 * A sequence that is either materialized, meaning an appendable linked list read through a cursor,
 * or lazy, pulling items one at a time from a cursor created from an expression. next drives both
 * modes. When an expected type has been set, next also checks cardinality and item types as items
 * are read, atomizing and promoting them where allowed. Reading is one-pass unless the sequence is
 * materialized, because restart only rewinds a list. For that reason isOfType and
 * getItemOccurrence call materialize first, and atomize, clone and toMaterialized refuse a
 * sequence that has already started.
 */
package oracle.xquery.exec;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

public class OXQuerySequence
  extends OXMLSequence
{
  /**
   * head and tail bound the list; keeping tail makes each append constant time.
   */
  private sequenceItem head;
  
  // Linked list node of a materialized sequence.
  private static class sequenceItem
  {
    private OXMLItem item;
    private sequenceItem next;
    
    sequenceItem(OXMLItem item)
    {
      this.item = item;
      this.next = null;
    }
  }
  
  private sequenceItem tail;
  
  /**
   * cursor is the entry last returned; started tells whether next has read anything since creation
   * or the last restart.
   */
  private sequenceItem cursor;
  protected OXMLItem currentItem;
  private ItemCursor source;
  private boolean materialized;
  private boolean started;
  /**
   * Set by setExpectedType; restart and materialization drop it, so items read a second time are
   * not checked again.
   */
  private SequenceCursor typeConstraint;
  /**
   * Cached by isOfType so that later calls can answer without reading.
   */
  private OXMLSequenceType knownType;
  protected QueryState queryState;
  
  public OXQuerySequence(boolean materialized)
  {
    this.started = false;
    
    setMaterialized(materialized);
  }
  
  public OXQuerySequence(QueryState queryState, Expr source)
    throws XQException
  {
    this.materialized = false;
    this.started = false;
    
    this.queryState = queryState;
    // The cursor is created at once, but it is only reset and read on the first call to next.
    this.source = source.createCursor(queryState);
  }
  
  final void setSource(ItemCursor source)
  {
    this.source = source;
  }
  
  public void setContext(QueryState queryState)
  {
    this.queryState = queryState;
  }
  
  @Override
  public void setKnownType(OXMLSequenceType knownType)
  {
    this.knownType = knownType;
  }
  
  final void setExpectedType(OXMLSequenceType expectedType, int occurrence)
  {
    this.typeConstraint = new SequenceCursor(expectedType, occurrence);
  }
  
  public final void appendNode(XMLNode node)
  {
    OXMLItem item = this.queryState.createItem();
    item.setNode(node);
    appendItem(item);
  }
  
  @Override
  public void appendItem(OXMLItem item)
  {
    if (!this.materialized) {
      throw new XQException("OXQuerySequence:appendItem() not supported on non-materialized sequences");
    }
    sequenceItem entry = new sequenceItem(item);
    if (this.tail != null)
    {
      this.tail.next = entry;
      this.tail = entry;
    }
    else
    {
      this.tail = entry;
      this.head = entry;
    }
  }
  
  public void atomizeInPlace()
  {
    throw new XQException("OXQuerySequence:atomizeInPlace() not supported ");
  }
  
  @Override
  public OXMLSequence atomize()
  {
    if (this.started) {
      throw new XQException("OXQuerySequence:atomize() - cannot atomize a sequence which has already been started");
    }
    OXQuerySequence seq = (OXQuerySequence)this.queryState.createSequence();
    while (next())
    {
      OXMLItem item = getItem();
      item.atomize(seq);
    }
    return seq;
  }
  
  @Override
  public boolean next()
  {
    // When the constraint's advance reports an item, that item is returned directly, without
    // reading the list or source and without counting or checking it again.
    if ((this.typeConstraint != null) && (this.typeConstraint.advance()))
    {
      this.currentItem = this.typeConstraint.getItem();
      return true;
    }
    boolean found;
    if (this.materialized)
    {
      if (!this.started)
      {
        this.cursor = this.head;
        this.started = true;
      }
      else
      {
        // Once the cursor has run past the tail it stays null, so further calls keep returning
        // false.
        if (this.cursor != null) {
          this.cursor = this.cursor.next;
        }
      }
      if (this.cursor != null)
      {
        this.currentItem = this.cursor.item;
        found = true;
      }
      else
      {
        found = false;
      }
    }
    else
    {
      if (!this.started)
      {
        // The source is reset only on the first read; a null from nextItem ends the sequence.
        this.source.reset();
        this.started = true;
      }
      this.currentItem = this.source.nextItem();
      if (this.currentItem != null) {
        found = true;
      } else {
        found = false;
      }
    }
    // checkItemType runs even when no item was found, which is how a sequence that ends too early,
    // such as an empty one, fails its cardinality check.
    if (this.typeConstraint != null)
    {
      if (found) {
        this.typeConstraint.incrementPosition();
      }
      checkItemType();
    }
    return found;
  }
  
  // Checks the cardinality and type of the current item against the expected
  // sequence type, atomizing and converting it where the type allows it.
  private void checkItemType()
  {
    boolean valid = true;
    OXMLSequenceType st = this.typeConstraint.getSequenceType();
    int occurence = st.getOccurence();
    // Position counts the items read so far. Example: with occurrence code 2 and two items, the
    // first next leaves position 1, which passes, and the second leaves position 2, which falls to
    // the default case and raises XPTY0004. Reaching the end at position 0 fails for codes 1 and
    // 3.
    switch (this.typeConstraint.getPosition())
    {
    case 0: 
      if ((occurence == 1) || (occurence == 3)) {
        valid = false;
      }
      break;
    case 1: 
      if (occurence == 0) {
        valid = false;
      }
      break;
    default: 
      if ((occurence == 1) || (occurence == 2) || (occurence == 0)) {
        valid = false;
      }
      break;
    }
    if (!valid) {
      throw new XQException(XQMesg.getInstance().getMessage0("XPTY0004"));
    }
    if (this.currentItem == null) {
      return;
    }
    if (this.typeConstraint.isAnyAtomicZeroOrMore())
    {
      XMLNode node = null;
      if (this.typeConstraint.requiresAtomization())
      {
        // The node is kept before atomizing because it is passed to QName resolution below.
        if (FNUtil.isNode(this.currentItem)) {
          node = this.currentItem.getNode();
        }
        // Only the first atomized item becomes current here; the whole result is handed to the
        // constraint with setSequence.
        OXMLSequence result = this.currentItem.atomize();
        result.next();
        this.currentItem = result.getItem();
        this.typeConstraint.setSequence(result);
      }
      if (this.typeConstraint.isAtomicSingleOrOptional()) {
        return;
      }
      try
      {
        // a copy is converted: the caller's items keep their types
        OXMLItem copy = this.queryState.createItem();
        copy.copyItem(this.currentItem);
        this.currentItem = copy;
        if ((this.typeConstraint.convertsUntyped()) && 
          (this.currentItem.matchesType(OXMLSequenceType.TUNTYPED)))
        {
          // Untyped values headed for a numeric type become xs:double.
          if (this.typeConstraint.isNumericZeroOrOne())
          {
            this.currentItem.convert(OXMLSequenceType.TDOUBLE);
            return;
          }
          else
          {
            // For a QName target, the string is resolved against the query state and the saved
            // node instead of being converted.
            if (st.isOfTypeIgnoreOccurence(OXMLSequenceType.TQNAME))
            {
              QName qname = XQueryUtils.toQNameResolved(this.currentItem.getString(), this.queryState, node);
              this.currentItem.setQName(OXMLSequenceType.TQNAME, qname);
            }
            else
            {
              this.currentItem.convert(st);
            }
            return;
          }
        }
        else if ((this.typeConstraint.allowsPromotion()) && 
          (this.typeConstraint.isNumericZeroOrMore()))
        {
          // Numeric promotion turns float or decimal into double, and decimal into float. For
          // example, a decimal 1.5 checked against a double type becomes the double 1.5.
          if (this.typeConstraint.isDouble())
          {
            if ((this.currentItem.matchesType(OXMLSequenceType.TFLOAT)) || 
              (this.currentItem.matchesType(OXMLSequenceType.TDECIMAL)))
            {
              this.currentItem.convert(OXMLSequenceType.TDOUBLE);
              return;
            }
          }
          else if ((this.typeConstraint.isFloat()) && 
            (this.currentItem.matchesType(OXMLSequenceType.TDECIMAL)))
          {
            this.currentItem.convert(OXMLSequenceType.TFLOAT);
            return;
          }
        }
        else if ((this.typeConstraint.allowsPromotion()) && 
          (this.typeConstraint.isString()) && 
          (this.currentItem.matchesType(OXMLSequenceType.TANYURI)))
        {
          this.currentItem.convert(OXMLSequenceType.TSTRING);
        }
      }
      catch (oracle.xml.xqxp.XQException e)
      {
        String msg = e.getMessage();
        String code = e.getErrorCode();
        // Conversion errors are rethrown as query errors: FORG0008 maps to FORG0001 and FOTY0001
        // maps to XPTY0004, each with the original code's message as detail. Any other failure
        // uses its own code's message.
        if (msg.equals("FORG0008")) {
          throw new XQException(XQMesg.getInstance().getMessage0("FORG0001"), XQMesg.getInstance().getMessage0(code));
        }
        if (msg.equals("FOTY0001")) {
          throw new XQException(XQMesg.getInstance().getMessage0("XPTY0004"), XQMesg.getInstance().getMessage0(code));
        }
        throw new XQException(XQMesg.getInstance().getMessage0(code));
      }
    }
    // Items that reach this point, including atomized ones that did not return early, must still
    // match the sequence type when the constraint asks for an item check.
    if ((this.typeConstraint.checksItemType()) && 
      (!this.currentItem.matchesType(st))) {
      throw new XQException(XQMesg.getInstance().getMessage0("XPTY0004"));
    }
  }
  
  @Override
  public OXMLItem getItem()
  {
    return this.currentItem;
  }
  
  @Override
  public Object clone()
  {
    if (this.started) {
      throw new XQException("OXQuerySequence:clone() - cannot clone a sequence which has already been started");
    }
    OXQuerySequence sequence;
    if (this.materialized)
    {
      // The clone gets a new sequence that shares this one's list entries rather than copies of
      // them.
      sequence = 
        (OXQuerySequence)this.queryState.createSequence();
      sequence.head = this.head;
      sequence.tail = this.tail;
    }
    else
    {
      // A lazy sequence is first materialized in place, so afterwards this sequence and its clone
      // read the same list.
      sequence = (OXQuerySequence)toMaterialized();
    }
    return sequence;
  }
  
  final void materialize()
  {
    if (this.materialized) {
      return;
    }
    // Only the adopted list is kept; the temporary sequence that built it is given back to the
    // query state.
    OXMLSequence sequence = toMaterialized();
    this.queryState.releaseSequence(sequence);
  }
  
  final OXMLSequence toMaterialized()
  {
    if (this.materialized) {
      return this;
    }
    if (this.started) {
      throw new XQException("OXQuerySequence:materializeIt() - cannot materialize a sequence which has already been started");
    }
    OXMLSequence sequence = this.queryState.createSequence();
    // Reading goes through next, so any expected type set earlier is enforced once, while the
    // items are copied.
    while (next()) {
      sequence.appendItem(getItem());
    }
    // Clearing started lets the adopted list be read again from the head; its items were checked
    // as they were read, so the type constraint goes, as on restart.
    this.started = false;
    this.typeConstraint = null;
    this.materialized = true;
    this.source = null;
    this.head = ((OXQuerySequence)sequence).head;
    this.tail = ((OXQuerySequence)sequence).tail;
    
    return sequence;
  }
  
  @Override
  public boolean getEffectiveBooleanValue()
  {
    boolean result = false;
    if (!next())
    {
      result = false;
    }
    else
    {
      OXMLItem item = getItem();
      // A first item that is a node gives true without reading further, so such a sequence is
      // never rejected for its length.
      if (FNUtil.isNode(item))
      {
        result = true;
      }
      else
      {
        // An atomic item must be alone; a second item raises FORG0006.
        if (next()) {
          throw new XQException(XQMesg.getInstance().getMessage0("FORG0006"));
        }
        switch (item.getPrimitiveType())
        {
        case 0: 
        case 1: 
        case 17: 
          result = item.getString().length() != 0;
          break;
        case 5: 
        case 22: 
          // Integers that fit are tested as int, and larger ones through their decimal value.
          if (item.withinRange()) {
            result = item.getInt() != 0;
          } else {
            result = item.getDecimal().doubleValue() != 0.0D;
          }
          break;
        case 2: 
          result = item.getBoolean();
          break;
        case 3: 
        case 4: 
          double d = item.getDouble();
          // NaN counts as false, as do positive and negative zero.
          if (Double.isNaN(d))
          {
            result = false;
          }
          else
          {
            result = d != 0.0D;
          }
          break;
        default: 
          throw new XQException(XQMesg.getInstance().getMessage0("FORG0006"));
        }
      }
    }
    // A lazy sequence is left consumed; only a materialized one is rewound for later reads.
    if (this.materialized) {
      restart();
    }
    return result;
  }
  
  @Override
  public boolean isOfType(OXMLSequenceType expectedType)
  {
    if ((this.knownType != null) && 
      (this.knownType.isOfType(expectedType))) {
      return true;
    }
    materialize();
    
    boolean result = true;
    
    int occurence = expectedType.getOccurence();
    if (!next())
    {
      switch (occurence)
      {
      case 4: 
      case 2: 
      case 0: 
        result = true;
        break;
      case 1: 
      case 3: 
        result = false;
      }
      // Only a knownType that passes isOfType short-circuits later calls; any other cached type
      // falls back to reading.
      this.knownType = OXMLSequenceType.EMPTY_SEQUENCE;
    }
    else if (occurence == 0)
    {
      result = false;
    }
    else
    {
      OXMLItem item = getItem();
      if (next())
      {
        if ((occurence == 1) || (occurence == 2))
        {
          result = false;
        }
        else if (item.matchesType(expectedType))
        {
          // The first item was matched before the loop, so the do loop starts from the second
          // item, which the earlier next already made current.
          do
          {
            item = getItem();
            if (!item.matchesType(expectedType))
            {
              result = false;
              break;
            }
          } while (next());
        }
        else
        {
          result = false;
        }
        if (this.knownType == null) {
          this.knownType = OXMLSequenceType.ITEM_ONE_OR_MORE;
        }
      }
      else
      {
        result = item.matchesType(expectedType);
        // For a single item, the cache keeps that item's own type.
        this.knownType = item.getItemType();
      }
    }
    restart();
    
    return result;
  }
  
  public void reset()
  {
    // Clears every field, including the cached type and the constraint, leaving an empty lazy
    // sequence with no source.
    this.materialized = false;
    this.started = false;
    this.cursor = null;
    this.tail = null;
    this.head = null;
    this.currentItem = null;
    this.source = null;
    this.typeConstraint = null;
    this.knownType = null;
  }
  
  public void restart()
  {
    if (!this.started) {
      return;
    }
    if (this.materialized)
    {
      // Rewinding only sets a flag; the next call to next starts again from head.
      this.started = false;
      this.typeConstraint = null;
    }
    else
    {
      throw new XQException("OXQuerySequence:restart() not supported on non-materialized sequences");
    }
  }
  
  final void setMaterialized(boolean b)
  {
    this.materialized = b;
  }
  
  public int getItemOccurrence()
  {
    materialize();
    
    int n;
    // Reads at most two items, so 2 means two or more; for example, a three-item sequence yields
    // 2.
    if (!next()) {
      n = 0;
    } else if (!next()) {
      n = 1;
    } else {
      n = 2;
    }
    restart();
    
    return n;
  }
  
  public final Focus toItemList()
  {
    // Drains the sequence from its current position without restarting it.
    Focus f = new Focus();
    while (next()) {
      f.addItem(getItem());
    }
    return f;
  }
}
