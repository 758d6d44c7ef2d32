// Stand-in for the outside toolkit's qualified name: a javax.xml.namespace.QName whose prefix is
// null when none was given, and which keeps its lexical "prefix:local" form.
package oracle.xml.util;

import javax.xml.namespace.QName;

public class QxName extends QName {
  private final String prefix;
  private final String qname;

  public QxName(String nsURI, String local) {
    this(nsURI, local, null, null);
  }

  public QxName(String nsURI, String local, String prefix, String qname) {
    super(nsURI, local, prefix == null ? "" : prefix);
    this.prefix = prefix;
    this.qname = qname != null ? qname
        : (prefix == null || prefix.length() == 0 ? local : prefix + ":" + local);
  }

  /** The prefix, null when the name was given without one. */
  public String getPrefix() {
    return prefix;
  }

  /** The lexical form, "prefix:local" or "local". */
  public String getQName() {
    return qname;
  }
}
