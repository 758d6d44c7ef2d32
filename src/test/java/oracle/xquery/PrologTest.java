/*
 * Tests that compile and run XQuery through PreparedXQuery. They check prolog declarations of
 * namespaces, variables and functions, binding and rebinding external variables, and calls into
 * caller-registered function libraries and data sources. They also check the error codes these
 * raise. Most tests print results through QueryRunner.run, one item per line. The prepare helper
 * registers a library under urn:ext whose only function is twice with one argument; assertError
 * and assertSignatureError build their queries through prepare and compare the leading code of the
 * exception message.
 */
package oracle.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLFunctionContext;
import oracle.xml.xqxp.functions.OXMLFunctionLibrary;
import oracle.xquery.comp.CompState;
import oracle.xquery.exec.QueryState;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

/**
 * The prolog, variables and functions (job J4), and external functions and data sources served
 * by the caller's libraries (job J10).
 */
class PrologTest {

    /**
     * Binds prefix e to urn:ext, the namespace prepare registers its library under, so a query
     * that starts with this can reach e:twice.
     */
    private static final String EXT = "declare namespace e = 'urn:ext'; ";

    @Test
    void runsAQueryWithADeclaringProlog() throws Exception {
        // The default function namespace urn:f lets the unprefixed fact resolve in the same
        // namespace at its declaration and at its recursive calls.
        PreparedXQuery query = new PreparedXQuery(new StringReader(
            "declare namespace a = 'urn:a'; declare default function namespace 'urn:f';"
            + " declare variable $base := 2; declare variable $n as xs:integer external;"
            + " declare function fact($k) { if ($k le 1) then $base - 1 else $k * fact($k - 1) };"
            + " (fact($n), <a:r>{$base}</a:r>)"));
        QName n = new QName("n");
        // Only $n is reported because $base has an initializer and needs no binding.
        assertEquals(Arrays.asList(n), Arrays.asList(query.getAllUnboundExternalVariables()));
        query.setInt(n, 5);
        assertEquals(0, query.getAllUnboundExternalVariables().length);
        // Trace with $n = 5: fact(5) = 5*4*3*2*fact(1), and fact(1) takes the then branch, $base -
        // 1 = 1, giving 120. The element follows on its own line with its urn:a declaration.
        assertEquals("120\n<a:r xmlns:a=\"urn:a\">2</a:r>", QueryRunner.run(query));
    }

    @Test
    void functionBodyNamesElementsInItsOwnScope() throws Exception {
        // The <a/> is built in the function's scope, where no default element namespace is
        // declared, so inside x (default urn:1) the serializer writes xmlns="" on it.
        assertEquals("<x xmlns=\"urn:1\">\n  <a xmlns=\"\"/>\n</x>", QueryRunner.run(
            "declare function local:f() { <a/> }; <x xmlns=\"urn:1\">{local:f()}</x>"));
        CompState untyped = new CompState();
        // Flag 16 is the setting StaticTypingTest uses to move type errors from preparing to
        // running; the scoping must hold on that path too.
        untyped.addOptimizerFlag(16);
        // Inside the function p is urn:0 from the prolog, not urn:1 from the caller's constructor,
        // so p is redeclared on p:c.
        assertEquals("<x xmlns:p=\"urn:1\">\n  <p:c xmlns:p=\"urn:0\"/>\n</x>", QueryRunner.run(prepare(
            "declare namespace p = 'urn:0'; declare function local:f() { element p:c {} };"
            + " <x xmlns:p=\"urn:1\">{local:f()}</x>", untyped)));
    }

    /**
     * prepare's twice doubles the sum of its integer argument: 4 gives 8 and 21 gives 42. The
     * range 1 to 1 yields the single item 1, giving 2.
     */
    @Test
    void callsAnExternalFunctionOfTheCallersLibrary() throws Exception {
        // The first call comes before the declaration, the second after it.
        assertEquals("8\n42", QueryRunner.run(prepare(
            EXT + "declare function local:g() { e:twice(4) };"
            + " declare function e:twice($x as xs:integer) as xs:integer external;"
            + " (local:g(), e:twice(21))", new CompState())));
        // A streamed argument is checked as it is read once, not again when it is kept.
        assertEquals("2", QueryRunner.run(prepare(
            EXT + "declare function e:twice($x as xs:integer) as xs:integer external;"
            + " e:twice(1 to 1)", new CompState())));
    }

    @Test
    void readsTheDataSourcesOfATypeTwoLibrary() throws Exception {
        // This is the library class of oracle.xquery.func, not the imported
        // oracle.xml.xqxp.functions one that prepare extends.
        oracle.xquery.func.OXMLFunctionLibrary library = new oracle.xquery.func.OXMLFunctionLibrary();
        // Registers books with arity 1, matching the one-argument call d:books('x'); the returned
        // Reader is read as XML that the query then walks with /books/b.
        library.addDataSource("books", 1, new XMLDataSource() {
            public Reader getXML(OXMLSequence[] args) {
                // next() must come before getItem(), as in QueryRunner's loop; here it moves to
                // the first and only argument item, 'x'.
                args[0].next();
                return new StringReader("<books><b>" + args[0].getItem().getString() + "</b></books>");
            }
        });
        // With arity 0 the argument array is empty, so the attribute reads n='0'.
        library.addDataSource("all", 0, new XMLDataSource() {
            public Reader getXML(OXMLSequence[] args) {
                return new StringReader("<all n='" + args.length + "'/>");
            }
        });
        CompState compState = new CompState();
        // The library answers for urn:ds, which the query binds to prefix d.
        compState.addFunctionLibrary("urn:ds", library);
        assertEquals("<b>x</b>\n<all n=\"0\"/>", QueryRunner.run(new PreparedXQuery(compState,
            new QueryState(false), new StringReader(
                "declare namespace d = 'urn:ds'; (d:books('x')/books/b, d:all())"))));
    }

    @Test
    void reportsTheErrorsOfDeclarationsAndCalls() {
        // XQST0054: $a calls local:f, which calls local:g, which reads $a, so the initializer
        // depends on itself through two functions.
        assertError("XQST0054", "declare variable $a := local:f();"
                    + " declare function local:f() { local:g() }; declare function local:g() { $a + 1 }; $a");
        // XQST0034: two functions share a name and an arity.
        assertError("XQST0034", "declare function local:f() { 1 }; declare function local:f() { 2 }; 1");
        // XPST0017: no function local:nope takes one argument.
        assertError("XPST0017", "local:nope(1)");
        // XPST0008: $u is never declared and undeclared variables are not allowed by default.
        assertError("XPST0008", "$u");
        // $x is declared external but never bound, so running fails; the message must name the
        // variable.
        XQException e = assertThrows(XQException.class,
                                     () -> QueryRunner.run("declare variable $x external; $x"));
        assertTrue(e.getMessage().contains("x"), e.getMessage());
    }

    @Test
    void bindsAnUndeclaredVariableOnlyWhenAllowed() throws Exception {
        CompState compState = new CompState();
        // With this set, an undeclared $u is not XPST0008 as above but becomes an external
        // variable to bind.
        compState.setAllowUndeclaredVariables(true);
        PreparedXQuery query = prepare("$u + 1", compState);
        assertEquals(Arrays.asList(new QName("u")), Arrays.asList(query.getAllUnboundExternalVariables()));
        query.setInt(new QName("u"), 4);
        // $u bound to 4 gives 4 + 1 = 5.
        assertEquals("5", QueryRunner.run(query));
    }

    @Test
    void bindsNodesAndRebindsExternalVariables() throws Exception {
        PreparedXQuery query = new PreparedXQuery(new StringReader(
            "declare variable $d as document-node() external; declare variable $x external;"
            + " count($d/a/b), $x"));
        DOMParser parser = new DOMParser();
        parser.parse(new InputSource(new StringReader("<a><b/><b/></a>")));
        // The parsed document node matches the declared document-node() type.
        query.setNode(new QName("d"), (XMLNode) parser.getDocument());
        // Items and the sequence come from the query's own QueryState.
        OXMLSequence pair = query.getQueryState().createSequence();
        pair.appendItem(query.getQueryState().createItem());
        pair.appendItem(query.getQueryState().createItem());
        query.setSequence(new QName("x"), pair);
        // This binding replaces the two-item sequence bound just before, so $x prints as 7.
        query.setInt(new QName("x"), 7);
        // A node of the wrong type is refused: the document bound before stays.
        assertThrows(XQException.class, () -> query.setNode(new QName("d"),
            (XMLNode) parser.getDocument().getDocumentElement()));
        // The document has two b children under a, so the count is 2, then $x is 7.
        assertEquals("2\n7", QueryRunner.run(query));
    }

    @Test
    void checksTheSignatureOfAnExternalFunction() throws Exception {
        // The declared xs:short parameter differs from the library's xs:integer parameter.
        String shortParam = "declare function e:twice($x as xs:short) as xs:integer external; ";
        assertSignatureError(EXT + shortParam + "e:twice(xs:short(1))");
        // The call sits in a function declared before the external declaration, so the check must
        // also reach calls compiled earlier.
        assertSignatureError(EXT + "declare function local:g() { e:twice(1) }; " + shortParam + "local:g()");
        // One item is expected, the library reads two.
        assertError("XPTY0004", EXT + "declare function e:twice($x) external; e:twice((1, 2))");
        // Without an implementation in the library the function is unknown.
        assertError("XPST0017", EXT + "declare function local:g() { e:none(1) };"
                    + " declare function e:none($x) external; local:g()");
        // The declared xs:short is a subtype of the library's xs:integer.
        CompState compState = new CompState();
        // Subtype matching accepts the declared xs:short for the library's xs:integer; xs:short(1)
        // sums to 1 and doubles to 2.
        compState.setSubtypeMatching(true);
        assertEquals("2", QueryRunner.run(prepare(EXT + shortParam + "e:twice(xs:short(1))", compState)));
    }

    @Test
    void bindsXQJNamespacesInTheInnermostScope() {
        QueryState state = new QueryState(false);
        state.addNamespaceXQJ("xs", "urn:x");
        // A second default element namespace replaces the first in the same scope, so urn:d2 is
        // reported.
        state.setDefaultElemNSXQJ("urn:d1");
        state.setDefaultElemNSXQJ("urn:d2");
        assertEquals("urn:x", state.resolveNamespacePrefix("xs"));
        assertEquals("urn:d2", state.getDefaultElemNS());
        // A fresh state resolves xs to the XML Schema namespace, so the XQJ binding above
        // overrides a predeclared prefix.
        assertEquals("http://www.w3.org/2001/XMLSchema",
                     new QueryState(false).resolveNamespacePrefix("xs"));
        // A prefix declared twice in one scope fails and leaves that scope in place.
        state.setMessage(XQMesg.getInstance());
        state.addNamespace("p", "urn:p");
        assertThrows(XQException.class, () -> state.addNamespace("p", "urn:q"));
        // After the failed redeclaration the scope still accepts new prefixes, and p keeps urn:p.
        state.addNamespace("q", "urn:q");
        assertEquals("urn:p", state.resolveNamespacePrefix("p"));
        // Bindings live in their own QueryState; a new one knows no q.
        assertEquals(null, new QueryState(false).resolveNamespacePrefix("q"));
    }

    /** A query with the library of e:twice, over xs:integer, registered for urn:ext. */
    private static PreparedXQuery prepare(String query, CompState compState) {
        // Registration changes the CompState passed in, so the caller's state carries the library
        // into the PreparedXQuery built below.
        compState.addFunctionLibrary("urn:ext", new OXMLFunctionLibrary() {
            public int getLibObjType() {
                return 1;
            }

            // Any other name or arity returns null, which the engine reports as an unknown
            // function (XPST0017 in checksTheSignatureOfAnExternalFunction).
            public OXMLFunction getFunction(String localName, int arity) {
                if (!localName.equals("twice") || arity != 1)
                    return null;
                // Signature: one xs:integer parameter and an xs:integer result.
                return new OXMLFunction(new OXMLSequenceType[] { OXMLSequenceType.TINTEGER },
                                        OXMLSequenceType.TINTEGER) {
                    public OXMLSequence invoke(OXMLFunctionContext ctx, OXMLSequence[] args) {
                        // If the argument is not of integer type the loop is skipped and the
                        // result is 2 * 0 = 0.
                        int sum = 0;
                        // the library looks at the type of its argument before it reads it
                        if (args[0].isOfType(OXMLSequenceType.TINTEGER))
                            while (args[0].next())
                                sum += args[0].getItem().getInt();
                        // The result is a one-item sequence holding twice the sum, for example 4
                        // gives 8.
                        OXMLItem item = ctx.createItem();
                        item.setInt(OXMLSequenceType.TINTEGER, 2 * sum);
                        OXMLSequence result = ctx.createSequence();
                        result.appendItem(item);
                        return result;
                    }
                };
            }
        });
        // Each call gets a new QueryState, so bindings never carry from one query to the next.
        return new PreparedXQuery(compState, new QueryState(false), new StringReader(query));
    }

    /**
     * Uses a new CompState, so subtype matching is off, and requires the message to start with
     * XQE-0236; the query text labels any failure.
     */
    private static void assertSignatureError(String query) {
        XQException e = assertThrows(XQException.class,
                                     () -> QueryRunner.run(prepare(query, new CompState())), query);
        assertTrue(e.getMessage().startsWith("XQE-0236"), query + ": " + e.getMessage());
    }

    /**
     * Like assertSignatureError but for any code prefix; every query still gets the urn:ext
     * library through prepare.
     */
    private static void assertError(String code, String query) {
        XQException e = assertThrows(XQException.class,
                                     () -> QueryRunner.run(prepare(query, new CompState())), query);
        assertTrue(e.getMessage().startsWith(code), query + ": " + e.getMessage());
    }
}
