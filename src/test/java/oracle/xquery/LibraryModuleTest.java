/*
 * Writes library modules into a shared temporary directory once, then prepares main queries that
 * import them by absolute path through importOf and checks their results or error codes. m has
 * variables and functions that call each other, and a and b import each other in a cycle. c is
 * imported by both d and e; p carries its own prolog settings and an external variable; s has a
 * type error; main.xq is a main module rather than a library. error runs a query that must fail
 * and returns its message for the prefix checks.
 */
package oracle.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.xml.namespace.QName;

import oracle.xquery.comp.CompState;
import oracle.xquery.comp.ResourceEntityResolver;
import oracle.xquery.exec.QueryState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * import module: library modules loaded from files, their functions and variables, and the
 * errors of cyclic, missing, mismatched and clashing modules.
 */
class LibraryModuleTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void writeModules() throws Exception {
        // $m:twice depends on $m:base, and m:f calls m:inc and then adds $m:base, so m:f(1) is 1 +
        // 1 + 40 = 42.
        write("m.xq", "module namespace m = \"urn:m\"; declare variable $m:base := 40;"
              + " declare variable $m:twice := $m:base * 2;"
              + " declare function m:inc($x) { $x + 1 }; declare function m:f($x) { m:inc($x) + $m:base };");
        // a.xq and b.xq import each other, so importing a is rejected as a cycle with XQST0073.
        write("a.xq", "module namespace a = \"urn:a\"; " + importOf("b", "urn:b", "b.xq")
              + " declare function a:f() { 1 };");
        write("b.xq", "module namespace b = \"urn:b\"; " + importOf("a", "urn:a", "a.xq")
              + " declare function b:f() { 2 };");
        write("c.xq", "module namespace c = \"urn:c\"; declare variable $c:n := 5;");
        // d and e both import c, which lets the resolver count show that c is fetched only once.
        write("d.xq", "module namespace d = \"urn:d\"; " + importOf("c", "urn:c", "c.xq")
              + " declare function d:f() { $c:n + 1 };");
        write("e.xq", "module namespace e = \"urn:e\"; " + importOf("c", "urn:c", "c.xq")
              + " declare variable $e:n := $c:n * 10;");
        // boundary-space preserve in p keeps the spaces around <v/> in p:w, giving the two text
        // nodes counted in the main query.
        write("p.xq", "module namespace p = \"urn:p\"; declare boundary-space preserve;"
              + " declare namespace x = \"urn:x\"; declare variable $p:v external;"
              + " declare function p:e() { <x:e><p:f>{$p:v}</p:f><g/></x:e> };"
              + " declare function p:w() { <w> <v/> </w> };");
        // Adding a string to an integer is a type error, raised while the importing query is
        // prepared.
        write("s.xq", "module namespace s = \"urn:s\"; declare function s:bad() { 1 + \"a\" };");
        // A main module rather than a library, so importing it gives XQST0059.
        write("main.xq", "1 + 1");
    }

    private static void write(String name, String text) throws Exception {
        Files.writeString(dir.resolve(name), text);
    }

    private static String importOf(String prefix, String ns, String file) {
        return "import module namespace " + prefix + " = \"" + ns + "\" at \"" + dir.resolve(file) + "\";";
    }

    private static String error(String query) {
        return assertThrows(XQException.class, () -> QueryRunner.run(query)).getMessage();
    }

    @Test
    void mainQueryUsesFunctionsAndVariablesOfImportedModule() throws Exception {
        // $x in the main prolog is $m:twice, 80, plus 1.
        PreparedXQuery query = new PreparedXQuery(new StringReader(importOf("m", "urn:m", "m.xq")
            + " declare variable $x := $m:twice + 1; m:f(1), $m:twice, $x"));
        assertEquals("42\n80\n81", QueryRunner.run(query));
        // The module's variables are bound again when the query runs again.
        assertEquals("42\n80\n81", QueryRunner.run(query));
    }

    @Test
    void moduleFunctionRunsInTheModulesStaticContext() throws Exception {
        // The main query's default element namespace urn:main does not reach elements built inside
        // p's functions: g comes out unprefixed with no namespace declaration.
        PreparedXQuery query = new PreparedXQuery(new StringReader(importOf("q", "urn:p", "p.xq")
            + " declare default element namespace \"urn:main\"; q:e(), count(q:w()/text())"));
        // The module's external variable is set through the importing query.
        QName v = new QName("urn:p", "v");
        // The only unbound external variable is the module's $p:v, which is set through the
        // importing query.
        assertEquals(Arrays.asList(v), Arrays.asList(query.getAllUnboundExternalVariables()));
        query.setString(v, "t");
        assertEquals("<x:e xmlns:x=\"urn:x\">\n  <p:f xmlns:p=\"urn:p\">t</p:f>\n  <g/>\n</x:e>\n2",
                     QueryRunner.run(query));
        // The module is typed while the query is prepared.
        assertTrue(error(importOf("s", "urn:s", "s.xq") + " 1").startsWith("XPTY0004"));
    }

    @Test
    void moduleImportedTwiceIsLoadedOnce() throws Exception {
        // The resolver counts each fetch and then delegates; d:f gives 5 + 1 = 6 and $e:n 5 * 10 =
        // 50.
        CompState compState = new CompState();
        int[] resolved = new int[1];
        compState.setEntityResolver((publicId, systemId) -> {
            resolved[0]++;
            return new ResourceEntityResolver("XQST0059").resolveEntity(publicId, systemId);
        });
        // c is named three times, by d, by e and by the main query, yet only three resolutions in
        // all, one each for d, e and c, are expected.
        String query = importOf("d", "urn:d", "d.xq") + importOf("e", "urn:e", "e.xq")
            + "import module \"urn:c\" at \"" + dir.resolve("c.xq") + "\"; d:f(), $e:n";
        assertEquals("6\n50", QueryRunner.run(
            new PreparedXQuery(compState, new QueryState(false), new StringReader(query))));
        assertEquals(3, resolved[0]);
    }

    @Test
    void moduleImportErrors() {
        assertTrue(error(importOf("a", "urn:a", "a.xq") + " a:f()").startsWith("XQST0073"));
        // A missing file, an empty location, a main module and a module with the wrong namespace
        // all give XQST0059.
        assertTrue(error(importOf("x", "urn:x", "none.xq") + " 1").startsWith("XQST0059"));
        assertTrue(error("import module namespace x = \"urn:x\" at \"\"; 1").startsWith("XQST0059"));
        assertTrue(error(importOf("x", "urn:x", "main.xq") + " 1").startsWith("XQST0059"));
        // The module found declares another target namespace.
        assertTrue(error(importOf("x", "urn:x", "c.xq") + " 1").startsWith("XQST0059"));
    }

    @Test
    void namesClashBetweenModuleAndImporter() {
        // The importer may not redeclare a function (XQST0034) or a variable (XQST0049) in the
        // imported module's namespace.
        assertTrue(error(importOf("m", "urn:m", "m.xq") + " declare function m:inc($y) { $y }; 1")
                   .startsWith("XQST0034"));
        assertTrue(error(importOf("m", "urn:m", "m.xq") + " declare variable $m:base := 1; 1")
                   .startsWith("XQST0049"));
    }
}
