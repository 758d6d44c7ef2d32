package oracle.xquery.parser;

/**
 * Literal text of the query: the content of a comment, CDATA section or processing instruction,
 * of a pragma or option, or a literal part of an attribute value. It is written as plain text.
 */
public final class LiteralNode extends ParseNode {
  // The text, as the place of the literal in the query needs it
  String value;

  public LiteralNode(int kind, String value) {
    super(kind);
    this.value = value;
  }

  public final String getValue() {
    return value;
  }

  @Override
  public final void dumpSAX(XQXGen generator) {
    // The whole value goes to the generator in one characters call.
    generator.characters(value);
  }
}
