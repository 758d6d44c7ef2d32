package oracle.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.xquery.exec.AlternativeExpr;
import oracle.xquery.exec.AxisStep2;
import oracle.xquery.exec.Expr;
import oracle.xquery.exec.Literal;
import oracle.xquery.exec.PathExpr;
import oracle.xquery.exec.XQueryUtils;

import org.junit.jupiter.api.Test;

/**
 * Nodes built by direct and computed constructors and the text they print as (job J3).
 */
class ConstructorTest {

    /**
     * The query mixes direct and computed constructors; the copied q:d must carry the binding it
     * had in $c, and xmlns:p prints after the attributes.
     */
    @Test
    void constructsADocumentAndPrintsIt() throws Exception {
        String query = "let $c := <c xmlns:q='urn:q'><q:d/></c> return document {"
            + " <p:a xmlns:p='urn:p' p:x='1' y='{1 + 1}'>t{1}&amp;x<!--n--><?pi data?>{"
            + " element p:b { attribute z {'3'}, text {'v'} }, comment {'k'},"
            + " processing-instruction t {'u'}, $c/* }</p:a> }";
        // The document node prints as its element alone, and since p:a holds text, nothing is
        // indented inside it.
        assertEquals("<p:a p:x=\"1\" y=\"2\" xmlns:p=\"urn:p\">t1&amp;x<!--n--><?pi data?>"
                     + "<p:b z=\"3\">v</p:b><!--k--><?t u?><q:d xmlns:q=\"urn:q\"/></p:a>",
                     QueryRunner.run(query));
    }

    @Test
    void buildsDocumentContentAndTextOnEveryEvaluation() throws Exception {
        // An empty sequence gives a document with no children at all.
        assertEquals("0", QueryRunner.run("count(document { () }/node())"));
        // Adjacent atomic values become one text node, joined by a single space.
        assertEquals("a b", QueryRunner.run("document { 'a', 'b' }"));
        // Each evaluation builds its own text, and the &amp; stays escaped on output; results are
        // joined by a newline.
        assertEquals("<a>v&amp;1</a>\n<a>v&amp;2</a>",
                     QueryRunner.run("for $x in (1, 2) return <a>v&amp;{$x}</a>"));
        // An enclosed string is content, not literal text: neither dropped as blank nor unescaped.
        assertEquals("<a> </a>\n<a>x&amp;lt;</a>", QueryRunner.run("<a>{' '}</a>, <a>{'x&amp;lt;'}</a>"));
        // Enclosed values are not unescaped or normalized as the literal text of a value is.
        assertEquals("<a b=\"&amp;lt; x y\"/>\n<a b=\" x\"/>",
                     QueryRunner.run("let $v := '&amp;lt;' return (<a b='{$v} x\ny'/>, <a b='{'', 'x'}'/>)"));
        // Two attributes of one name on the same element are a dynamic error.
        assertError("XQDY0025", "element a { attribute b {''}, attribute b {'x'} }");
        // Whitespace beside a CDATA section, or in computed content, is no boundary whitespace.
        assertEquals("<a> x </a>\n<a>  </a>", QueryRunner.run("<a> <![CDATA[x]]> </a>, element a {'  '}"));
        // No text node for empty content; a PI loses the leading whitespace of its content, and
        // its computed name is cast to xs:NCName.
        assertEquals("<?p x ?>", QueryRunner.run("for $t in text {()} return 1, processing-instruction {' p '} {' x '}"));
        // A document of more than one element child is still a document node.
        assertEquals("1", QueryRunner.run("count(document { <a/>, <!--c--> }/self::document-node(element(a)))"));
        // A processing instruction may not be named xml; the engine reports this under its own
        // code.
        assertError("XQE-0310", "<?xml x?>");
    }

    @Test
    void bindsNamespacesOfConstructedAndCopiedElements() throws Exception {
        // An unprefixed attribute is in no namespace; xmlns="" takes the default namespace away.
        assertEquals("<a b=\"1\" xmlns=\"urn:d\">\n  <c xmlns=\"\"/>\n</a>",
                     QueryRunner.run("<a xmlns='urn:d' b='1'><c xmlns=''/></a>"));
        // A copy keeps its own binding and takes the nearest ancestor's, not an outer one.
        assertEquals("<r>\n  <b xmlns:p=\"v\">\n    <c/>\n  </b>\n  <c xmlns:p=\"v\"/>\n</r>",
                     QueryRunner.run("let $x := <a xmlns:p='u'><b xmlns:p='v'><c/></b></a>"
                                     + " return <r>{$x/b, $x/b/c}</r>"));
        // The prefix of an ancestor's name stays in scope in a copy; an unprefixed computed
        // attribute name is in no namespace, and a QName xmlns is refused as the string is.
        assertEquals("<r>\n  <f xmlns:p=\"urn:1\"/>\n</r>\n<a b=\"1\" xmlns=\"urn:d\"/>",
                     QueryRunner.run("declare namespace p = 'urn:1'; declare default element namespace"
                                     + " 'urn:d'; <r xmlns=''>{<p:e><f xmlns=''/></p:e>/f}</r>,"
                                     + " element {'a'} { attribute {'b'} {1} }"));
        assertError("XQDY0044", "attribute {xs:QName('xmlns')} {1}");
        // A declaration is in scope in the attributes written before it.
        assertEquals("<a b=\"1\" xmlns:p=\"urn:p\"/>",
                     QueryRunner.run("<a b='{count(<p:c/>/self::p:c)}' xmlns:p='urn:p'/>"));
    }

    @Test
    void printsItemsAndExpressions() throws Exception {
        // A QName item prints as {namespace}local, without its prefix.
        assertEquals("{urn:p}l", QueryRunner.run("declare namespace p = 'urn:p'; xs:QName('p:l')"));
        // Each item on a line of its own, text and attributes too.
        assertEquals("a=\"1\"\nx\ny\n1", QueryRunner.run("attribute a {1}, text {'x'}, document {'y'}, 1"));
        // A document with text is mixed content: nothing is added between its children.
        assertEquals("<a/>t<b/>\n1", QueryRunner.run("document { <a/>, 't', <b/> }, 1"));
        // The arguments are a char array, an offset and a length: offset 2 and length 5 of x"a&b"<
        // take a&b"<. With false a quote stays as it is, but & and < are escaped.
        assertEquals("a&amp;b\"&lt;", XQueryUtils.escapeXml("x\"a&b\"<".toCharArray(), 2, 5, false));
        // With true a quote becomes &quot; as well.
        assertEquals("&quot;a&gt;", XQueryUtils.escapeXml("\"a>".toCharArray(), 0, 3, true));

        // Every appendTo writes into one shared buffer, so the expected text is the three forms
        // run together.
        StringBuffer text = new StringBuffer();
        // A null branch array prints as the empty sequence ().
        new AlternativeExpr(null).appendTo(text);
        // Branches are printed in parentheses and separated by " , ".
        new AlternativeExpr(new Expr[] { new Literal("a"), new Literal(1) }).appendTo(text);
        PathExpr path = new PathExpr(new Literal("x"));
        // After the literal's quoted form, this step prints as /b.
        path.addStep(new AxisStep2(3, "b", "", null));
        path.appendTo(text);
        assertEquals("()(\"a\" , 1)\"x\"/b", text.toString());
    }

    /**
     * Only the start of the message is compared, because messages begin with the error code and
     * then carry detail text.
     */
    private static void assertError(String code, String query) {
        // The query text is the failure message, so a failing case names itself.
        XQException e = assertThrows(XQException.class, () -> QueryRunner.run(query), query);
        assertTrue(e.getMessage().startsWith(code), query + ": " + e.getMessage());
    }
}
