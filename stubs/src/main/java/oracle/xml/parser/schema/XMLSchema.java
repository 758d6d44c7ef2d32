// Stand-in for the outside toolkit's compiled XML Schema: the Xerces grammars of a schema and its
// imports, as a grammar pool for validating parsers, a javax.xml.validation Schema and an XSModel
// for looking up element, attribute and type declarations.
package oracle.xml.parser.schema;

import javax.xml.validation.Schema;

import org.apache.xerces.impl.xs.SchemaGrammar;
import org.apache.xerces.impl.xs.XSModelImpl;
import org.apache.xerces.jaxp.validation.XMLSchemaFactory;
import org.apache.xerces.util.XMLGrammarPoolImpl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xs.XSModel;
import org.xml.sax.SAXException;

public class XMLSchema {
  private final String targetNS;
  private final XMLGrammarPoolImpl pool;
  private XSModel model;
  private Schema schema;

  XMLSchema(String targetNS, XMLGrammarPoolImpl pool) {
    this.targetNS = targetNS == null ? "" : targetNS;
    this.pool = pool;
    pool.lockPool();
  }

  /** The target namespace of the schema document built, "" when it has none. */
  public String getSchemaTargetNS() {
    return targetNS;
  }

  /** The grammars of this schema and its imports, for a validating Xerces parser. */
  public XMLGrammarPool getGrammarPool() {
    return pool;
  }

  /** The declarations and type definitions of this schema and its imports. */
  public synchronized XSModel getXSModel() {
    if (model == null) {
      Grammar[] gs = pool.retrieveInitialGrammarSet(XMLGrammarDescription.XML_SCHEMA);
      SchemaGrammar[] sgs = new SchemaGrammar[gs.length];
      System.arraycopy(gs, 0, sgs, 0, gs.length);
      model = new XSModelImpl(sgs);
    }
    return model;
  }

  /** The schema for javax.xml.validation validators. */
  public synchronized Schema getSchema() throws SAXException {
    if (schema == null)
      schema = new XMLSchemaFactory().newSchema(pool);
    return schema;
  }
}
