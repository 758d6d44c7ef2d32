// Stand-in for the outside toolkit's DOM printer: writes nodes as XML with escaping, indentation
// (none inside mixed content) and namespace declaration bookkeeping, for subclasses that print
// elements in their own printNode.
package oracle.xml.parser.v2;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.XMLConstants;

import org.w3c.dom.Node;

public abstract class XMLPrintDriver {
  /** The output, with the indentation state. */
  protected Output out;
  /** Prefixes and namespaces recorded for the open start tags; [0, prevSize) for the ancestors. */
  protected Vector prefixVector = new Vector();
  protected Vector nsVector = new Vector();
  protected int prevSize;
  /** Prefix to namespace of the declarations recorded for the current start tag. */
  protected Hashtable nsDeclToPrint = new Hashtable();
  /** Number of prefixes made up so far in the current scope. */
  protected int prefixCount;

  public XMLPrintDriver(PrintWriter writer) {
    out = new Output(writer);
  }

  /** Prints a node of any kind, elements included; serialize and printChildNodes call it. */
  public abstract void printNode(XMLNode node) throws IOException;

  public void serialize(XMLNode node) throws IOException {
    prefixVector.setSize(0);
    nsVector.setSize(0);
    nsDeclToPrint.clear();
    prevSize = 0;
    prefixCount = 0;
    printNode(node);
    out.flush();
  }

  public void flush() {
    out.flush();
  }

  protected void printChildNodes(XMLNode node) throws IOException {
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
      printNode((XMLNode) c);
  }

  protected void printDocument(XMLDocument doc) throws IOException {
    printTopLevel(doc);
  }

  protected void printDocumentFragment(XMLDocumentFragment frag) throws IOException {
    printTopLevel(frag);
  }

  /** The children of a document or fragment, printed as mixed content when one is text. */
  private void printTopLevel(XMLNode node) throws IOException {
    boolean mixed = out.isMixed();
    for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling())
      if (c.getNodeType() == Node.TEXT_NODE)
        out.setMixed(true);
    printChildNodes(node);
    out.setMixed(mixed);
  }

  /** An attribute on its own, as name="value". */
  protected void printAttribute(XMLAttr attr) throws IOException {
    out.writeChars(attr.getNodeName());
    writeValue(attr.getValue());
  }

  protected void printTextNode(XMLText text) throws IOException {
    out.writeChars(escape(text.getData(), false));
  }

  protected void printCDATASection(XMLCDATA cdata) throws IOException {
    out.writeIndent();
    out.writeChars("<![CDATA[" + cdata.getData().replace("]]>", "]]]]><![CDATA[>") + "]]>");
    out.writeNewLine();
  }

  protected void printComment(XMLComment comment) throws IOException {
    out.writeIndent();
    out.writeChars("<!--" + comment.getData() + "-->");
    out.writeNewLine();
  }

  protected void printProcessingInstruction(XMLPI pi) throws IOException {
    String data = pi.getData();
    out.writeIndent();
    out.writeChars("<?" + pi.getTarget()
                   + (data == null || data.length() == 0 ? "" : " " + data) + "?>");
    out.writeNewLine();
  }

  /** The attributes of a start tag, namespace declarations left out. */
  protected void printAttributeNodes(XMLElement el) throws IOException {
    for (XMLAttr attr = el.getFirstAttribute(); attr != null; attr = attr.getNextAttribute()) {
      if (attr.isNodeFlag(262144))
        continue;
      String pref = checkConflicts(attr.getNodePrefix(), attr.getNamespace(), false);
      out.write(' ');
      if (pref == null)
        out.writeChars(attr.getNodeName());
      else
        out.writeChars(pref.length() == 0 ? attr.getNodeLocalName()
                                          : pref + ":" + attr.getNodeLocalName());
      writeValue(attr.getValue());
    }
  }

  /**
   * Makes sure the prefix of an element (element true) or attribute is bound to its namespace
   * in the start tag being printed, recording the declaration when needed. Returns null when the
   * node's own name can be printed, otherwise the prefix to print instead ("" for none).
   */
  protected String checkConflicts(String prefix, String ns, boolean element) throws IOException {
    String p = prefix == null ? "" : prefix;
    String n = ns == null ? "" : ns;
    if (p.equals("xml") || p.equals(XMLConstants.XMLNS_ATTRIBUTE))
      return null;
    if (!element && n.length() == 0)
      return null;
    if (!element && p.length() == 0) {
      // An attribute in a namespace needs a prefix: one recorded for it, else a new one.
      for (int i = nsVector.size() - 1; i >= 0; i--)
        if (n.equals(nsVector.elementAt(i)) && ((String) prefixVector.elementAt(i)).length() > 0
            && n.equals(nsDeclToPrint.get(prefixVector.elementAt(i))))
          return (String) prefixVector.elementAt(i);
      return newPrefix(n);
    }
    String recorded = (String) nsDeclToPrint.get(p);
    if (recorded == null && (element || p.length() > 0)) {
      addNsDeclPrinted(p, n);
      return null;
    }
    if (n.equals(recorded))
      return null;
    if (element) {
      // The element's own binding wins over one recorded for the same prefix.
      nsDeclToPrint.put(p, n);
      for (int i = nsVector.size() - 1; i >= prevSize; i--)
        if (p.equals(prefixVector.elementAt(i)))
          nsVector.setElementAt(n, i);
      return null;
    }
    return newPrefix(n);
  }

  /** Records and returns a prefix not yet used in the start tag, bound to ns. */
  private String newPrefix(String ns) throws IOException {
    String made;
    do
      made = "ns" + prefixCount++;
    while (nsDeclToPrint.get(made) != null);
    addNsDeclPrinted(made, ns);
    return made;
  }

  /** Records a declaration for the current start tag; the first one of a prefix stays. */
  protected void addNsDeclPrinted(String prefix, String ns) throws IOException {
    if (nsDeclToPrint.get(prefix) == null) {
      prefixVector.addElement(prefix);
      nsVector.addElement(ns);
      nsDeclToPrint.put(prefix, ns);
    }
  }

  /** Writes the declarations recorded for the current start tag that are not yet in scope. */
  protected void printNsDecls(XMLElement el) throws IOException {
    for (int i = prevSize; i < nsVector.size(); i++) {
      String prefix = (String) prefixVector.elementAt(i);
      String ns = (String) nsVector.elementAt(i);
      String inScope = "";
      for (int j = prevSize - 1; j >= 0; j--)
        if (prefix.equals(prefixVector.elementAt(j))) {
          inScope = (String) nsVector.elementAt(j);
          break;
        }
      if (ns.equals(inScope) || prefix.equals("xml") || (prefix.length() > 0 && ns.length() == 0))
        continue;
      out.writeChars(prefix.length() == 0 ? " xmlns" : " xmlns:" + prefix);
      writeValue(ns);
    }
  }

  private void writeValue(String value) throws IOException {
    out.writeChars("=\"" + escape(value, true) + "\"");
  }

  private static String escape(String s, boolean attr) {
    StringBuilder buf = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append(attr ? "&quot;" : "\""); break;
        case '\t': buf.append(attr ? "&#9;" : "\t"); break;
        case '\n': buf.append(attr ? "&#10;" : "\n"); break;
        case '\r': buf.append("&#13;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * The printer's output: indents and ends lines in the default style unless the content is
   * mixed; style COMPACT writes neither.
   */
  public static class Output {
    public static final int DEFAULT = 0;
    public static final int COMPACT = 1;

    private final PrintWriter writer;
    private boolean mixed;
    private int style = DEFAULT;
    private int indent;

    Output(PrintWriter writer) {
      this.writer = writer;
    }

    public boolean isMixed() {
      return mixed;
    }

    public void setMixed(boolean mixed) {
      this.mixed = mixed;
    }

    public int getOutputStyle() {
      return style;
    }

    public void setOutputStyle(int style) {
      this.style = style;
    }

    public void addIndent(int levels) {
      indent += levels;
    }

    public void writeIndent() throws IOException {
      if (!mixed && style == DEFAULT)
        for (int i = 0; i < indent; i++)
          writer.write("  ");
    }

    public void writeNewLine() throws IOException {
      if (!mixed && style == DEFAULT)
        writer.write('\n');
    }

    public void writeChars(String s) throws IOException {
      writer.write(s);
    }

    public void write(int c) throws IOException {
      writer.write(c);
    }

    public void flush() {
      writer.flush();
    }
  }
}
