package oracle.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;

import oracle.xquery.comp.CompState;
import oracle.xquery.exec.QueryState;

import org.junit.jupiter.api.Test;

/**
 * Static typing while a query is prepared (job J8): static errors before any evaluation, and
 * checks it removes without changing the result.
 */
class StaticTypingTest {

    // Preparing the query must fail, before it runs.
    private static void assertPrepareError(String code, String query) {
        // prepare() is called on its own, so an error it raises comes before any evaluation.
        PreparedXQuery prepared = new PreparedXQuery(new StringReader(query));
        String message = assertThrows(XQException.class, prepared::prepare).getMessage();
        assertTrue(message.startsWith(code), message);
    }

    private static void assertRunError(String code, String query) {
        String message = assertThrows(XQException.class, () -> QueryRunner.run(query)).getMessage();
        assertTrue(message.startsWith(code), message);
    }

    @Test
    void raisesTypeErrorWhilePreparingUnlessTypingIsOff() {
        assertPrepareError("XPTY0004", "1 + \"a\"");

        CompState compState = new CompState();
        // With flag 16 the same query prepares without error, and the type error is raised only by
        // executeQuery.
        compState.addOptimizerFlag(16);
        PreparedXQuery untyped =
            new PreparedXQuery(compState, new QueryState(false), new StringReader("1 + \"a\""));
        untyped.prepare();
        String message = assertThrows(XQException.class, untyped::executeQuery).getMessage();
        assertTrue(message.startsWith("XPTY0004"), message);
    }

    @Test
    void raisesNoMatchOnlyForStepsThatCanNeverMatch() throws Exception {
        // An attribute never has children, so the step can never match.
        assertPrepareError("XPST0005", "<a x='1'/>/@x/b");
        // Ancestors are elements or the document, never text nodes.
        assertPrepareError("XPST0005", "<a><b/></a>/b/ancestor::text()");
        // Text nodes have siblings, attributes have following nodes, and text steps may be empty.
        assertEquals("<b/>", QueryRunner.run("<a>t<b/></a>/text()/following-sibling::node()"));
        assertEquals("t", QueryRunner.run("<a x='1'>t<b/></a>/@x/following::text()"));
        // The step may be empty, so typing lets it through, and the empty result fails the text()
        // parameter when it runs.
        assertRunError("XPTY0004",
                       "declare function local:f($t as text()) { 1 }; local:f(<a/>/text())");
        // A filter or a path that typing empties leaves the context of the predicate as it was.
        assertEquals("<a>1</a>", QueryRunner.run("<a>1</a>[count(((<x y='1'/>/@y)[false()],"
                                                 + " <x y='1'/>/@y[false()], text())) = 1]"));
    }

    @Test
    void typesFnErrorAsNone() throws Exception {
        // The error branch adds nothing to the type of the if, so eq compares integer and string.
        assertPrepareError("XPTY0004",
                           "(if (count((1, 2)) = 2) then 1 else fn:error()) eq 'a'");
        // The error branch is never taken, so the query runs.
        assertEquals("1", QueryRunner.run("if (1 = 1) then 1 else fn:error()"));
        // An aggregate or a filter of none still raises the error.
        assertRunError("FOER0000", "count(max(fn:error()[1]))");
    }

    @Test
    void typesOnlyTheTypeswitchCasesThatCanMatch() throws Exception {
        // 's' eq 1 would be a type error, but the xs:string case cannot match the integer 1, so
        // typing leaves that branch out.
        assertEquals("d", QueryRunner.run("typeswitch (1) case xs:string return 's' eq 1"
                                          + " default return 'd'"));
        // An undecided case stays in the type when a later case surely matches.
        assertEquals("true", QueryRunner.run("(typeswitch ((1, 'a')[2]) case xs:string return 's'"
                                             + " case item()* return 1 default return 2) eq 's'"));
    }

    @Test
    void removesProvedChecksAndKeepsTheResult() throws Exception {
        assertEquals("42", QueryRunner.run("declare function local:f($x as xs:integer)"
                                           + " as xs:integer { $x * 2 }; local:f(21)"));
        assertEquals("2 3", QueryRunner.run("for $x as xs:integer in (1, 2) return $x + 1")
                            .replace('\n', ' '));
        // An empty for operand binds nothing, so its declared type raises nothing.
        assertEquals("", QueryRunner.run("for $x as xs:integer in () return $x"));
        // Mixed numeric and document types still give the calls a type.
        assertEquals("3.5 true",
                     QueryRunner.run("let $d := (document { <a/> }, document { <b/> })[1]"
                                     + " return (abs((1, 2.5e0)[2]) + 1, root($d) is $d)")
                     .replace('\n', ' '));
        // A rewrite made while typing the prolog touches no later function body.
        assertEquals("a", QueryRunner.run("declare variable $v := 1 instance of xs:integer;"
                                          + " declare function local:g() as xs:string { 'a' };"
                                          + " local:g()"));
        // A union with an empty side still sorts its nodes and drops repeats.
        assertEquals("<b/>\n<c/>", QueryRunner.run("let $a := <a><b/><c/></a>"
                                                  + " return ($a/c, $a/b, $a/c) | ()"));
        // A step after one with predicates is typed against the context, not against that step.
        assertEquals("1", QueryRunner.run("let $e := <r><i n='1'/><i n='2'><j/></i></r>"
                                          + " return count($e/i[@n[1] = 2 and j])"));
        // node() on the child, sibling, following and preceding axes selects text nodes too.
        assertRunError("XPTY0004", "let $v as element()* := <a>t<b/></a>/node() return $v");
        // The sibling after b is the text node u, so the declared text() holds.
        assertEquals("u", QueryRunner.run("for $t as text() in <a><b/>u</a>/b/following-sibling::node()"
                                          + " return $t"));
        // A blank enclosed string after a child element is content, not boundary whitespace.
        assertEquals("<a><b/> <c/></a>", QueryRunner.run("<a><b/>{\" \"}<c/></a>"));
    }
}
