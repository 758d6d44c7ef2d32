/*
 * Runs main-module queries through QueryRunner and compares their output, joined into one line by
 * replacing newlines with spaces. assertError checks that a query fails with an XQException whose
 * message starts with the expected code. One test drives SAXComp directly with SAX events,
 * building an if expression with only a condition, to check the error raised when its element
 * ends.
 */
package oracle.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.xquery.comp.CompState;
import oracle.xquery.comp.SAXComp;
import oracle.xquery.exec.QueryState;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Main-module queries run through PreparedXQuery (job J1), and the errors their constructs raise.
 */
class MainModuleTest {

    @Test
    void runsTheConstructsOfAMainModule() throws Exception {
        // One query covers arithmetic, comparisons, node identity and order, set operators,
        // quantifiers, FLWOR clauses, typeswitch, type tests, casts and a few functions; each item
        // prints on a line of its own.
        String query =
            "let $l := <l><i n='3'>c</i><i n='1'>a</i><i>b</i></l> return ("
            + "1 + 2 * 3 - 4 div 2, 7 idiv 2, 7 mod 3, -(2), (1, 2) = 2, 2 eq 2,"
            + " $l/i[1] is $l/i[1], $l/i[1] << $l/i[2], (1 < 2 and 2 > 3) or not(false()),"
            + " count(1 to 5), count($l/i[1] union $l/i), count($l/* intersect $l/i[2]),"
            + " count($l/* except $l/i[3]), if (()) then 1 else 2,"
            + " some $x in (1, 2), $y in (2, 3) satisfies $x = $y, every $x in (1, 2) satisfies $x > 1,"
            + " for $i at $p in $l/i, $k in (10, 20) let $n := $i/@n where $k = 10 or $p = 1"
            + " order by $n descending empty least, $k descending return ($p, $k),"
            + " for $x in (0, 1) where $x return $x, for $x in (1, 2) let $b := $x = 2 where $b return $x,"
            + " typeswitch (<a n='a'/>) case element(b) return 1 case $e as element(a) return data($e/@n)"
            + " default return 3, 5 instance of xs:integer, (5 treat as xs:integer) + 1,"
            + " document { <a/>, 'x' } instance of document-node(element(a)),"
            + " '42' cast as xs:integer, 'x' castable as xs:integer, sum((1, 2, 3)),"
            + " matches('e', '[^a-z-[aeiou]]'), xs:dayTimeDuration('PT1H') div xs:double('INF'),"
            + " round(0.49999999999999994e0))";
        // In the FLWOR, where keeps $k = 10 or position 1, and order by $n descending puts n=3
        // first, n=1 next and the element with no n last, with $k descending within a tuple. That
        // gives the pairs 1 20, 1 10, 2 10, 3 10; the arithmetic 1 + 2 * 3 - 4 div 2 gives 5.
        assertEquals("5 3 1 -2 true true true true true 5 3 1 2 2 true false"
                     + " 1 20 1 10 2 10 3 10 1 2 a true 6 false 42 false 6 false PT0S 0",
                     QueryRunner.run(query).replace('\n', ' '));
        // A castable whose function fails keeps the caller's variables, a PI target is in no
        // namespace, and an untyped element is of xs:anyType but not of xs:anySimpleType.
        assertEquals("false 5 true false", QueryRunner.run("declare default element namespace 'u';"
            + " declare function local:f($x) { xs:integer($x) }; declare function local:g($y) {"
            + " ((for $i in 'z' return local:f($i)) castable as xs:integer, $y) }; local:g(5),"
            + " processing-instruction p {} instance of processing-instruction(p),"
            + " <a/> instance of element(*, xs:anySimpleType)").replace('\n', ' '));
        // Function conversion converts copies: the caller's values keep their types.
        assertEquals("true true", QueryRunner.run("declare function local:f($x as xs:double*) { $x };"
            + " let $v := (1, 2) return (local:f($v)[1] instance of xs:double,"
            + " $v[1] instance of xs:integer)").replace('\n', ' '));
    }

    @Test
    void ordersEmptyAndNaNKeysAsTheModifiersSay() throws Exception {
        // Positions 1 to 4 have keys 2, none, NaN and 1.
        String keys = "for $e at $p in (<a k='2'/>, <a/>, <a k='NaN'/>, <a k='1'/>)"
                      + " order by xs:double($e/@k) ";
        // With empty least the empty key sorts first, then NaN, then 1 and 2, giving 2 3 4 1. With
        // empty greatest NaN and empty move to the end, giving 4 1 3 2.
        assertEquals("2 3 4 1", QueryRunner.run(keys + "empty least return $p").replace('\n', ' '));
        assertEquals("4 1 3 2", QueryRunner.run(keys + "empty greatest return $p").replace('\n', ' '));
        // The constant first key ties every tuple, so the second key decides, putting b before a.
        assertEquals("b a", QueryRunner.run("for $s in ('a', 'b') order by 1, $s descending return $s")
                     .replace('\n', ' '));
        // A key of two items, keys that do not compare, and an unknown collation.
        assertError("XPTY0004", "for $x in (1, 2) order by ($x, 1) return $x");
        assertError("XPTY0004", "for $x in (1, 'a') order by $x return $x");
        assertError("XQST0076", "for $x in (1, 2) order by $x collation 'http://x' return $x");
    }

    @Test
    void reportsTheErrorsOfExpressions() {
        assertError("XPTY0004", "for $x in (1, 'a') return $x + 1");
        assertError("XPTY0004", "(1, 2) eq 1");
        // 1 idiv 0 divides by zero (FOAR0001), while 1e300 idiv 1e-300 gives a quotient that
        // overflows (FOAR0002).
        assertError("FOAR0001", "1 idiv 0");
        assertError("FOAR0002", "1e300 idiv 1e-300");
        assertError("FORG0001", "'abc' cast as xs:integer");
        assertError("FORG0001", "xs:time('12:00:00+00:60')");
        assertError("FORG0001", "xs:base64Binary('AR==')");
        assertError("XPDY0050", "(1, 'a') treat as xs:integer+");
        assertError("FORG0006", "if (1, 2) then 3 else 4");
        // Repeated parameter names and a prolog setting declared twice are static errors.
        assertError("XQST0039", "declare function local:f($a, $a) { 1 }; local:f(1, 2)");
        assertError("XQST0068", "declare boundary-space preserve; declare boundary-space strip; 1");
        assertError("XQST0065", "declare ordering ordered; declare ordering unordered; 1");
        assertError("XQST0067", "declare construction strip; declare construction preserve; 1");
    }

    @Test
    void rejectsAnIfWithoutItsBranches() {
        QueryState state = new QueryState(false);
        state.setMessage(XQMesg.getInstance());
        // The compiler gets SAX events as a parser front end would send them: an ifThenElseExpr
        // holding one integer constant and no then or else branch.
        SAXComp comp = new SAXComp(new CompState(), state);
        AttributesImpl literal = new AttributesImpl();
        literal.addAttribute("", "datatype", "datatype", "CDATA", "INTEGER_LITERAL");
        comp.startElement("", "ifThenElseExpr", "ifThenElseExpr", new AttributesImpl());
        comp.startElement("", "constant", "constant", literal);
        comp.characters("1".toCharArray(), 0, 1);
        comp.endElement("", "constant", "constant");
        // The missing branches are found only when the ifThenElseExpr element ends, which raises
        // XQE-0203.
        XQException e = assertThrows(XQException.class,
                                     () -> comp.endElement("", "ifThenElseExpr", "ifThenElseExpr"));
        assertTrue(e.getMessage().startsWith("XQE-0203"), e.getMessage());
    }

    /**
     * The query is the failure message of assertThrows, so a query that does not fail is named in
     * the report.
     */
    private static void assertError(String code, String query) {
        XQException e = assertThrows(XQException.class, () -> QueryRunner.run(query), query);
        assertTrue(e.getMessage().startsWith(code), query + ": " + e.getMessage());
    }
}
