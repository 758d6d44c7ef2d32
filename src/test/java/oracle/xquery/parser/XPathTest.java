/*
 * Tests the parser: parse turns query text into a tree whose dumpSAX, through XQXGen, writes
 * XQueryX as SAX events, which Recorder flattens into a string. Two static flags on XPath change
 * the output, xqueryx2005 for the 2005 form and traceAsXml for printing the XQueryX during
 * prepare. Tests set them and draftForm resets them after each test, since static state would
 * otherwise leak into later tests. The last test checks the line and column in a syntax error.
 */
package oracle.xquery.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import oracle.xquery.PreparedXQuery;
import oracle.xquery.XQMesg;
import oracle.xquery.comp.CompState;
import oracle.xquery.exec.QueryState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

class XPathTest {

    /**
     * The query covers a namespace declaration, a FLWOR with a predicated path, a where clause, an
     * enclosed attribute value, the references &amp; and &lt;, and a doubled brace that stands for
     * one literal {.
     */
    static final String QUERY =
        "declare namespace p = \"urn:p\";\n" +
        "for $b in doc(\"b.xml\")/a/b[@id = 1] where $b > 0\n" +
        "return <r n=\"{$b}&amp;\">x&lt;{{</r>";

    /** Writes each SAX event as a tag, its attributes, or its text in brackets. */
    static final class Recorder extends DefaultHandler {
        /**
         * Collects every event in the order the parser writes them.
         */
        final StringBuffer events = new StringBuffer();

        @Override
        public void startElement(String uri, String local, String qName, Attributes atts) {
            // Start tags use the qualified name but end tags the local name, so <q:module> closes
            // as </module> in the expected strings; attribute values appear without quotes.
            events.append("<" + qName);
            for (int i = 0; i < atts.getLength(); i++)
                events.append(" " + atts.getQName(i) + "=" + atts.getValue(i));
            events.append(">");
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            // Each characters call gets its own brackets, so text delivered in pieces shows as
            // adjacent bracketed parts.
            events.append("[" + new String(ch, start, length) + "]");
        }

        @Override
        public void endElement(String uri, String local, String qName) {
            events.append("</" + local + ">");
        }
    }

    /**
     * A ParseException from parse propagates to the caller, which
     * reportsASyntaxErrorWithItsLineAndColumn relies on.
     */
    static String events(String query) throws ParseException {
        Recorder recorder = new Recorder();
        new XPath(new StringReader(query)).parse()
            .dumpSAX(new XQXGen(recorder, XQMesg.getInstance()));
        return recorder.events.toString();
    }

    static void setXQueryX2005(boolean on) {
        XPath.xqueryx2005 = on;
    }

    /**
     * Runs even after a failed test, so neither the 2005 form nor trace mode reaches the next
     * test.
     */
    @AfterEach
    void draftForm() {
        setXQueryX2005(false);
        XPath.traceAsXml = false;
    }

    @Test
    void writesTheDraftFormThatTheCompilerReads() throws Exception {
        // In this form the attribute text keeps the reference as [&amp;] and the element content
        // as [x&lt;{], while the 2005 form below writes [&] and [x<{].
        assertEquals("<q:module xmlns:q=http://www.w3.org/2001/06/xqueryx><q:query><q:prolog>"
            + "<q:namespaceDecl defaultElemNS=false defaultFuncNS=false prefix=p value=urn:p>"
            + "</namespaceDecl></prolog><q:flwr><q:variableInExpr variable=b>"
            + "<q:xpathStep step=SLASH><q:xpathStep step=SLASH><q:functionCall name=doc>"
            + "<q:constant datatype=CHARSTRING>[b.xml]</constant></functionCall>"
            + "<q:identifier>[a]</identifier></xpathStep><q:predicatedExpr><q:identifier>[b]"
            + "</identifier><q:predicate><q:function name=EQUALS><q:nameWithAxis><q:xpathAxis>[@]"
            + "</xpathAxis><q:identifier>[id]</identifier></nameWithAxis>"
            + "<q:constant datatype=INTEGER_LITERAL>[1]</constant></function></predicate>"
            + "</predicatedExpr></xpathStep></variableInExpr><q:where>"
            + "<q:function name=GREATER-THAN><q:variable>[b]</variable>"
            + "<q:constant datatype=INTEGER_LITERAL>[0]</constant></function></where><q:return>"
            + "<q:elementConstructor><q:tagName>[r]</tagName><q:attributeConstructor>"
            + "<q:attributeName>[n]</attributeName><q:attributeValue><q:variable>[b]</variable>"
            + "[&amp;]</attributeValue></attributeConstructor>"
            + "<q:constant datatype=CHARSTRING>[x&lt;{]</constant></elementConstructor></return>"
            + "</flwr></query></module>",
            events(QUERY));
        // A step in parentheses is filtered as ./step, in document order, not along its axis.
        String events = events("(ancestor::a)[1]");
        assertTrue(events.contains("<q:predicatedExpr><q:xpathStep step=SLASH><q:dot></dot>"
                                   + "<q:nameWithAxis>"), events);
        // A slash followed by a direct constructor begins a path, whose step is the constructor.
        events = events("/<a/>");
        assertTrue(events.contains("<q:elementConstructor><q:tagName>[a]</tagName>"
                                   + "</elementConstructor></xpathStep>"), events);
    }

    @Test
    void writesXQueryX2005WithTheFlagsSet() throws Exception {
        // Only the form changes; the same QUERY is parsed below.
        setXQueryX2005(true);
        assertEquals("<xqx:module xmlns:xqx=http://www.w3.org/2005/XQueryX"
            + " xmlns:xsi=http://www.w3.org/2001/XMLSchema-instance xsi:schemaLocation="
            + "http://www.w3.org/2005/XQueryX http://www.w3.org/2005/XQueryX/xqueryx.xsd>"
            + "<xqx:mainModule><xqx:prolog><xqx:namespaceDecl><xqx:prefix>[p]</prefix>"
            + "<xqx:uri>[urn:p]</uri></namespaceDecl></prolog><xqx:queryBody><xqx:flworExpr>"
            + "<xqx:forClause><xqx:forClauseItem><xqx:typedVariableBinding><xqx:varName>[b]"
            + "</varName></typedVariableBinding><xqx:forExpr><xqx:pathExpr><xqx:stepExpr>"
            + "<xqx:filterExpr><xqx:functionCallExpr><xqx:functionName>[doc]</functionName>"
            + "<xqx:arguments><xqx:stringConstantExpr><xqx:value>[b.xml]</value>"
            + "</stringConstantExpr></arguments></functionCallExpr></filterExpr></stepExpr>"
            + "<xqx:stepExpr><xqx:xpathAxis>[child]</xpathAxis><xqx:nameTest>[a]</nameTest>"
            + "</stepExpr><xqx:stepExpr><xqx:xpathAxis>[child]</xpathAxis><xqx:nameTest>[b]"
            + "</nameTest><xqx:predicates><xqx:equalOp><xqx:firstOperand><xqx:pathExpr>"
            + "<xqx:stepExpr><xqx:xpathAxis>[attribute]</xpathAxis><xqx:nameTest>[id]</nameTest>"
            + "</stepExpr></pathExpr></firstOperand><xqx:secondOperand><xqx:integerConstantExpr>"
            + "<xqx:value>[1]</value></integerConstantExpr></secondOperand></equalOp>"
            + "</predicates></stepExpr></pathExpr></forExpr></forClauseItem></forClause>"
            + "<xqx:whereClause><xqx:greaterThanOp><xqx:firstOperand><xqx:varRef><xqx:name>[b]"
            + "</name></varRef></firstOperand><xqx:secondOperand><xqx:integerConstantExpr>"
            + "<xqx:value>[0]</value></integerConstantExpr></secondOperand></greaterThanOp>"
            + "</whereClause><xqx:returnClause><xqx:elementConstructor><xqx:tagName>[r]</tagName>"
            + "<xqx:attributeList><xqx:attributeConstructor><xqx:attributeName>[n]</attributeName>"
            + "<xqx:attributeValueExpr><xqx:varRef><xqx:name>[b]</name></varRef>"
            + "<xqx:stringConstantExpr><xqx:value>[&]</value></stringConstantExpr>"
            + "</attributeValueExpr></attributeConstructor></attributeList><xqx:elementContent>"
            + "<xqx:stringConstantExpr><xqx:value>[x<{]</value></stringConstantExpr>"
            + "</elementContent></elementConstructor></returnClause></flworExpr></queryBody>"
            + "</mainModule></module>",
            events(QUERY));
        // The boundary-space declaration is kept, and a comment's text is written as it stands.
        String events = events("declare boundary-space strip; <!--x<y-->");
        // The boundary-space declaration appears in the prolog with its mode as text.
        assertTrue(events.contains("<xqx:prolog><xqx:boundarySpaceDecl>[strip]</boundarySpaceDecl>"), events);
        assertTrue(events.contains("<xqx:value>[x<y]</value>"), events);
        // A default namespace declaration with an enclosed value is written as an attribute.
        events = events("<a xmlns='{1}'/>");
        assertTrue(events.contains("<xqx:attributeConstructor><xqx:attributeName>[xmlns]"), events);
        // Boundary whitespace is left out, and a lone * is an empty Wildcard.
        events = events("<a> {*} </a>");
        // The two blanks around the enclosed expression leave no string constant in the element
        // content.
        assertTrue(events.contains("<xqx:elementContent><xqx:pathExpr><xqx:stepExpr><xqx:xpathAxis>"
                                   + "[child]</xpathAxis><xqx:Wildcard></Wildcard></stepExpr>"
                                   + "</pathExpr></elementContent>"), events);
    }

    @Test
    void tracesTheXQueryXAsXmlInsteadOfCompiling() {
        // The trace is written to the CompState's PrintWriter, which this writer captures.
        StringWriter out = new StringWriter();
        CompState compState = new CompState();
        compState.setPrintWriter(new PrintWriter(out));
        // Trace mode prints the XQueryX during prepare; as the next comment states, compiling
        // would fail, so this prepare must throw nothing.
        XPath.traceAsXml = true;
        // $p:x is not declared: compiling would fail.
        new PreparedXQuery(compState, new QueryState(false),
                           new StringReader("declare namespace p = 'a&amp;b'; $p:x")).prepare();
        // Unlike the SAX events, the trace is indented XML with quoted attribute values, and its
        // lines are compared after carriage returns are removed.
        assertEquals("<q:module xmlns:q=\"http://www.w3.org/2001/06/xqueryx\">\n  <q:query>\n"
            + "    <q:prolog>\n      <q:namespaceDecl defaultElemNS=\"false\" defaultFuncNS=\"false\""
            + " prefix=\"p\" value=\"a&amp;b\"/>\n    </q:prolog>\n    <q:variable>p:x</q:variable>\n"
            + "  </q:query>\n</q:module>\n", out.toString().replace("\r", ""));
    }

    @Test
    void reportsASyntaxErrorWithItsLineAndColumn() {
        ParseException e = assertThrows(ParseException.class,
            () -> events("for $x in (1, 2)\n  retrun $x"));
        assertTrue(e.getMessage().startsWith(
            "XQE-0310: Encountered \"retrun\" at line 2, column 3."), e.getMessage());
        // The message also lists the tokens the parser expected there, among them "return".
        assertTrue(e.getMessage().contains("\"return\""), e.getMessage());
    }
}
