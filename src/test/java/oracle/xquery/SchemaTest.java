/*
 * Tests schema import, validate expressions, schema-based type tests and typed loading of
 * documents. A one-time setup writes two schemas, an instance document and a library module into a
 * temporary directory, and builds the import prolog most queries start with. Each test runs query
 * text through QueryRunner and compares the printed items or the leading error code of the
 * failure.
 */
package oracle.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * import schema, validate, schema-element() tests and typed documents.
 */
class SchemaTest {

    @TempDir
    static Path dir;

    /**
     * Set in writeSchemas because it embeds the temporary path, which is unknown until JUnit
     * injects dir.
     */
    static String importA;

    @BeforeAll
    static void writeSchemas() throws Exception {
        // Schema a: element item with a single qty child of xs:integer;
        // elementFormDefault='qualified' puts qty in urn:a too.
        Files.writeString(dir.resolve("a.xsd"),
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:a'"
            + " elementFormDefault='qualified'><xs:element name='item'><xs:complexType><xs:sequence>"
            + "<xs:element name='qty' type='xs:integer'/></xs:sequence></xs:complexType></xs:element>"
            + "</xs:schema>");
        // Schema b: type pt with one xs:decimal child x left unqualified, element p of that type,
        // and q in p's substitution group.
        Files.writeString(dir.resolve("b.xsd"),
            "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:b'"
            + " xmlns:b='urn:b'><xs:complexType name='pt'><xs:sequence><xs:element name='x'"
            + " type='xs:decimal'/></xs:sequence></xs:complexType><xs:element name='p' type='b:pt'/>"
            + "<xs:element name='q' type='b:pt' substitutionGroup='b:p'/></xs:schema>");
        Files.writeString(dir.resolve("ok.xml"), "<item xmlns='urn:a'><qty>5</qty></item>");
        importA = "import schema namespace a = \"urn:a\" at \"" + dir.resolve("a.xsd") + "\"; ";
        // The module imports schema a itself, so its validate works even when the importing query
        // has no schema import.
        Files.writeString(dir.resolve("v.xq"), "module namespace v = \"urn:v\"; " + importA
            + "declare function v:item($n) { validate { <a:item><a:qty>{$n}</a:qty></a:item> } };");
    }

    /**
     * Returns the message so each test can check its own leading code.
     */
    private static String error(String query) {
        return assertThrows(XQException.class, () -> QueryRunner.run(query)).getMessage();
    }

    @Test
    void validatesConstructedElementAgainstImportedSchema() throws Exception {
        assertEquals("<a:item xmlns:a=\"urn:a\">\n  <a:qty>3</a:qty>\n</a:item>",
                     QueryRunner.run(importA + "validate { <a:item><a:qty>3</a:qty></a:item> }"));
        // The validated element is a new node without a parent.
        assertEquals("0", QueryRunner.run(importA
            + "count((validate { <a:item><a:qty>3</a:qty></a:item> })/..)"));
        // A module validates against its own schemas, which the importing query need not import.
        assertEquals("true", QueryRunner.run("import module namespace v = \"urn:v\" at \""
            + dir.resolve("v.xq") + "\"; data(v:item(4)/*) instance of xs:integer"));
    }

    @Test
    void validationErrors() {
        // XQDY0027: 'x' is not a valid xs:integer for qty, so strict validation fails.
        assertTrue(error(importA + "validate strict { <a:item><a:qty>x</a:qty></a:item> }")
                   .startsWith("XQDY0027"));
        // XQDY0061: a validated document node must have exactly one element child; here it has
        // two.
        assertTrue(error(importA + "validate { document { <a:item/>, <a:item/> } }")
                   .startsWith("XQDY0061"));
        // A text node beside the element also breaks the one-element rule, giving the same code.
        assertTrue(error(importA + "validate { document { 'x', <a:item><a:qty>1</a:qty></a:item> } }")
                   .startsWith("XQDY0061"));
    }

    @Test
    void schemaTypeTestsMatchOnlyValidatedNodes() throws Exception {
        String q = importA + "import schema namespace b = \"urn:b\" at \"" + dir.resolve("b.xsd")
            + "\"; (validate { <a:item><a:qty>3</a:qty></a:item> }) instance of schema-element(a:item),"
            + " <a:item><a:qty>3</a:qty></a:item> instance of schema-element(a:item),"
            + " (validate { <b:p><x>1.5</x></b:p> }) instance of element(*, b:pt),"
            + " (validate { <b:q><x>1</x></b:q> }) instance of schema-element(b:p)";
        // Only validated nodes match: the plain a:item gives false; validated b:p has type b:pt,
        // and validated b:q matches schema-element(b:p) through its substitution group.
        assertEquals("true\nfalse\ntrue\ntrue", QueryRunner.run(q));
    }

    @Test
    void schemaElementStepsMatchSubstitutionGroup() throws Exception {
        // b:q stands in b:p's substitution group; its child x does not.
        String q = "import schema namespace b = \"urn:b\" at \"" + dir.resolve("b.xsd")
            + "\"; let $d := validate { document { <b:q><x>1</x></b:q> } } return"
            + " (count($d/schema-element(b:p)), count($d//schema-element(b:p)),"
            + " count($d//*[self::schema-element(b:p)]))";
        // Each form finds only q: it is the document's element child, and x is not in p's group,
        // so the descendant forms add nothing.
        assertEquals("1\n1\n1", QueryRunner.run(q));
    }

    @Test
    void documentIsValidatedAgainstInScopeSchema() throws Exception {
        // The document is loaded while schema a is in scope, so qty carries the typed value
        // xs:integer.
        assertEquals("true", QueryRunner.run(importA + "data(doc(\"" + dir.resolve("ok.xml")
                                             + "\")/a:item/a:qty) instance of xs:integer"));
    }

    @Test
    void importErrors() {
        // XQST0059: no schema file exists at the given location.
        assertTrue(error("import schema namespace a = \"urn:a\" at \"" + dir.resolve("none.xsd")
                         + "\"; 1").startsWith("XQST0059"));
        // XQST0058: the same target namespace is imported twice under different prefixes.
        assertTrue(error(importA + "import schema namespace c = \"urn:a\" at \""
                         + dir.resolve("a.xsd") + "\"; 1").startsWith("XQST0058"));
        // a:size names no type in schema a; the message must contain XQE-0237.
        assertTrue(error(importA + "3 instance of a:size").contains("XQE-0237"));
    }
}
