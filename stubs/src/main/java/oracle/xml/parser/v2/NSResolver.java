// Stand-in for the outside toolkit's namespace prefix resolver interface.
package oracle.xml.parser.v2;

public interface NSResolver {
  String resolveNamespacePrefix(String prefix);
}
