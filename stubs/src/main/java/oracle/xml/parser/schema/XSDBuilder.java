// Stand-in for the outside toolkit's XML Schema builder: compiles a schema document and the
// documents it imports or includes with the Xerces grammar preparser.
package oracle.xml.parser.schema;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;

import oracle.xml.parser.v2.XMLError;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.parsers.XMLGrammarPreparser;
import org.apache.xerces.util.EntityResolverWrapper;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.XNIException;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.parser.XMLErrorHandler;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.apache.xerces.xni.parser.XMLParseException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XSDBuilder {
  private EntityResolver resolver;
  private XMLError error;
  // The grammars built so far: a builder's schema holds the ones it built before, so that the
  // schemas of several imports stay in scope together.
  private Grammar[] built = new Grammar[0];

  public XSDBuilder() throws XSDException {
  }

  /** Resolves the schema documents that the one built imports or includes; null for none. */
  public void setEntityResolver(EntityResolver resolver) {
    this.resolver = resolver;
  }

  /** Receives the messages of the errors found while building. */
  public void setError(XMLError error) {
    this.error = error;
  }

  public XMLSchema build(Reader in, URL baseURL) throws XSDException {
    String base = baseURL == null ? null : baseURL.toString();
    return build(new XMLInputSource(null, base, base, in, null), null);
  }

  public XMLSchema build(InputSource in) throws XSDException {
    return build(new XMLInputSource(in.getPublicId(), in.getSystemId(), in.getSystemId(),
                                    in.getCharacterStream(), in.getEncoding()), null);
  }

  /** Builds the schema at url, whose target namespace must be targetNS. */
  public XMLSchema build(String targetNS, URL url) throws XSDException {
    return build(new XMLInputSource(null, url.toString(), null), targetNS == null ? "" : targetNS);
  }

  private XMLSchema build(XMLInputSource in, String expectedNS) throws XSDException {
    XMLGrammarPoolImpl pool = new XMLGrammarPoolImpl();
    for (int i = 0; i < built.length; i++)
      pool.putGrammar(built[i]);
    XMLGrammarPreparser preparser = new XMLGrammarPreparser();
    preparser.registerPreparser(XMLGrammarDescription.XML_SCHEMA, null);
    preparser.setGrammarPool(pool);
    preparser.setFeature("http://xml.org/sax/features/namespaces", true);
    preparser.setErrorHandler(new Errors());
    if (resolver != null)
      preparser.setEntityResolver(new EntityResolverWrapper(resolver));
    SchemaGrammar grammar;
    try {
      grammar = (SchemaGrammar) preparser.preparseGrammar(XMLGrammarDescription.XML_SCHEMA, in);
    } catch (XNIException e) {
      throw new XSDException(e.getMessage(), e.getException() != null ? e.getException() : e);
    } catch (IOException e) {
      throw new XSDException(e.getMessage(), e);
    }
    String ns = grammar.getTargetNamespace() == null ? "" : grammar.getTargetNamespace();
    if (expectedNS != null && !expectedNS.equals(ns))
      throw new XSDException("The schema's target namespace \"" + ns + "\" is not \""
                             + expectedNS + "\"", null);
    built = pool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
    return new XMLSchema(ns, pool);
  }

  /** Records the messages in the error holder; errors stop the build, warnings do not. */
  private final class Errors implements XMLErrorHandler {
    public void warning(String domain, String key, XMLParseException e) {
      if (error != null)
        error.error(e.getMessage());
    }

    public void error(String domain, String key, XMLParseException e) throws XNIException {
      warning(domain, key, e);
      throw e;
    }

    public void fatalError(String domain, String key, XMLParseException e) throws XNIException {
      error(domain, key, e);
    }
  }
}
