package oracle.xquery.exec;

import oracle.xml.xqxp.datamodel.OXMLSequence;

/**
 * A bare name as the compiler first reads it. It becomes the name of a step or node test; met on
 * its own, as in the query "a", it is the step child::a.
 */
public final class NameStep extends Expr
{
  private final String qname;
  private final String namespace;
  private final String localName;

  public NameStep(String qname, String namespace, String localName)
  {
    this.qname = qname;
    this.namespace = namespace;
    this.localName = localName;
  }

  public final String getQName()
  {
    return qname;
  }

  public final String getNamespace()
  {
    return namespace;
  }

  public final String getLocalName()
  {
    return localName;
  }

  // The path child::name, which this name stands for.
  private PathExpr toPath()
  {
    AxisStep2 step = new AxisStep2(3, localName, namespace, null);
    step.setOrdered(false);
    PathExpr path = new PathExpr();
    path.addStep(step);
    return path;
  }

  @Override
  public final Expr normalize()
  {
    // A new path is built on each call, so normalize and evaluate never share one.
    return toPath().normalize();
  }

  @Override
  public final OXMLSequence evaluate(QueryState state)
  {
    // Works without normalize too: the child::name path is built and evaluated on the spot.
    return toPath().evaluate(state);
  }

  @Override
  public final void appendTo(StringBuffer s)
  {
    // Prints the name as written, prefix included, not the path it stands for.
    s.append(qname);
  }

  @Override
  public final void acceptVisitor(Visitor v)
  {
    v.visitNameStep(this);
  }
}
