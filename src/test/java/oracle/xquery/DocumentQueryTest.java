/*
 * Runs path queries over XML files written into a JUnit temporary directory and compares the
 * printed result, one item per line, with the text built by lines. books() writes BOOKS into the
 * test's directory and returns a doc() call on that file's URI, so each test reads the document
 * from disk. The tests cover the XPath axes, position and last, document order without duplicates,
 * a 50,000-element file under a time limit, fn:collection over a directory, and doc-available. The
 * last test fetches a document over HTTP with basic authentication, with credentials typed on a
 * substituted standard input.
 */
package oracle.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DocumentQueryTest {

    /**
     * The counts expected below depend on this exact layout; for example count($d//@*) is 6: lib's
     * id, id and year on each book, and mag's id.
     */
    private static final String BOOKS = "<lib id=\"L\"><!--c-->"
        + "<book id=\"b1\" year=\"2001\"><title>A</title><author>X</author><author>Y</author></book>"
        + "<?pi x?><book id=\"b2\" year=\"2005\"><title>B</title><note>n<i>it</i></note></book>"
        + "<mag id=\"m1\"><title>M</title></mag></lib>";

    /**
     * A new directory for each test, so books.xml is written afresh every time.
     */
    @TempDir
    Path dir;

    private String books() throws Exception {
        return "doc(\"" + Files.writeString(dir.resolve("books.xml"), BOOKS).toUri() + "\")";
    }

    private static String lines(String... values) {
        return String.join("\n", values);
    }

    @Test
    void queriesADocumentOnEveryAxis() throws Exception {
        // Reverse axes count from the context node outward: from i, ancestor-or-self::*[3] is book
        // b2 (i, note, book), mag/preceding::title[1] is the nearest title B, and
        // preceding-sibling::book[last()] is the farthest, b1. Also,
        // book[1]/following-sibling::*[@year > 2003] keeps only b2 because mag has no year.
        assertEquals(lines("b2", "M", "L", "b1", "1", "b2", "B", "M", "b2", "m1", "3", "b2", "B",
                           "b1", "1", "1", "2", "6", "3", "b1", "B"),
            QueryRunner.run("let $d := " + books() + " return ("
                + "data($d/lib/book[2]/@id), data($d/descendant::title[last()]),"
                + "data($d/lib/descendant-or-self::*[position() < 3]/@id), count($d/lib/self::lib),"
                + "data($d/lib/book[1]/following-sibling::*[@year > 2003]/@id),"
                + "data($d//author[2]/following::title), data($d//i/../../@id),"
                + "data($d//title/parent::mag/@id), count($d//i/ancestor::*),"
                + "data($d//i/ancestor-or-self::*[3]/@id), data($d/lib/mag/preceding::title[1]),"
                + "data($d/lib/mag/preceding-sibling::book[last()]/@id),"
                + "count($d/lib/comment()), count($d/lib/processing-instruction(pi)),"
                + "count($d//note/node()), count($d//@*), count($d//*:title),"
                + "data($d//book[not(note) and author]/@id), data(($d//title)[2]))"));
    }

    @Test
    void positionAndLastInStepsAndPredicates() throws Exception {
        // The three children of lib give positions 1, 2, 3 and last() 3 each; [position() = last()
        // - 1] picks b2, and the two predicates [count(title[last()]) = 1][note] apply in turn,
        // leaving b2.
        assertEquals(lines("1", "2", "3", "3", "3", "3", "m1", "b2", "B", "b2", "it", "1"),
            QueryRunner.run("let $d := " + books() + " return ($d/lib/*/position(),"
                + "$d/lib/*/last(), data($d/lib/*[position() = last()]/@id),"
                + "data($d/lib/*[position() = last() - 1]/@id), data($d/lib/(book[2]/title)),"
                + "data($d/lib/*[count(title[last()]) = 1][note]/@id),"
                + "data($d/lib/(book//i[1])), count($d/lib[book//i[1]]))"));
    }

    @Test
    void descendantLeavesOutTheContextNodeAndDocumentNodesAreExpanded() throws Exception {
        // descendant from lib gives the two books and mag (3), while descendant-or-self adds lib
        // (4); from the document node descendant reaches lib as well (4). following-sibling of
        // both books gives b2 and mag once each, hence 2.
        assertEquals(lines("3", "4", "4", "L", "2"),
            QueryRunner.run("let $d := " + books() + " return ("
                + "count($d/lib/descendant::*[@id]), count($d/lib/descendant-or-self::*[@id]),"
                + "count($d/descendant::*[@id]), data($d/*[@id]/@id),"
                + "count($d/lib/book/following-sibling::*))"));
    }

    @Test
    void readsAndWalksADocumentOfFiftyThousandNodes() throws Exception {
        // 50,000 n elements, each with one m child, make a file well over the 100 KB checked
        // below.
        StringBuilder big = new StringBuilder("<big>");
        for (int i = 0; i < 50000; i++)
            big.append("<n i=\"").append(i).append("\"><m/></n>");
        Path file = Files.writeString(dir.resolve("many.xml"), big.append("</big>"));
        // In the expected counts, m/ancestor::* is 50001: every n plus big. From the m elements,
        // preceding::n[@i < 9] is 9, because an m's own parent n is its ancestor, not a preceding
        // node. preceding::n[1] and following-sibling::n[1] each reach every n but one end, 49999.
        assertTrue(Files.size(file) > 100 * 1024);
        // each axis once without predicates, with a predicate that reads no position, and with [1]
        assertEquals(lines("50000", "49999", "49999", "49999", "49999", "49999", "50001", "9", "9", "49999", "49999"),
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> QueryRunner.run("let $d := doc(\""
                + file.toUri() + "\") return (count($d/big/n), data($d/big/n[last()]/@i),"
                + "count($d//n/following::n), count($d//n/preceding::n),"
                + "count($d//n/following-sibling::n), count($d//n/preceding-sibling::*),"
                + "count($d//m/ancestor::*), count($d//n/following::n[@i > 49990]),"
                + "count($d//m/preceding::n[@i < 9]), count($d//n/preceding::n[1]),"
                + "count($d//n/following-sibling::n[1]))")));
    }

    @Test
    void kindTestsRepeatedContextNodesAndNamespaceDeclarations() throws Exception {
        // Expected below: e[1] has one text node, xyz, since the CDATA merges with the text beside
        // it. The union of r and @a under descendant-or-self::node() gives 7: r, two e, their two
        // text nodes, p:f, and @a itself, but not e's p:a attribute. Only a, not xmlns:p, matches
        // the @* test.
        Path file = Files.writeString(dir.resolve("ns.xml"),
            "<r xmlns:p=\"urn:p\" a=\"1\"><e>x<![CDATA[y]]>z</e><e p:a=\"2\">w<p:f/></e></r>");
        // text()[1] inside a predicate; a CDATA section is one text node with the text beside it;
        // repeated context nodes give each node once; xmlns:p is no attribute; an attribute is
        // its own descendant-or-self
        assertEquals(lines("2", "1", "xyz", "2", "1", "1", "7"), QueryRunner.run(
            "declare namespace p = \"urn:p\"; let $d := doc(\""
            + file.toUri() + "\"), $e := ($d//e, $d//e) return (count($d/r/e[text()[1]]),"
            + "count($d/r/e[1]/text()), data($d//e[p:f]/preceding-sibling::e/text()[1]),"
            + "count($e/self::e), count($e/p:*), count($d/r/@*[. = \"1\" or . = \"urn:p\"]),"
            + "count(($d/r, $d/r/@a)/descendant-or-self::node()))"));
        // an atomic value as the context of a step (checked at run time: static typing would refuse it)
        PreparedXQuery query = new PreparedXQuery(new StringReader("(1, 2)/.."));
        query.getCompState().addOptimizerFlag(16);
        // (1, 2)/.. has atomic values as the context of a step, which fails with XPTY0019 when it
        // runs.
        XQException e = assertThrows(XQException.class, () -> QueryRunner.run(query));
        assertTrue(e.getMessage().startsWith("XPTY0019"), e.getMessage());
        // A relative step with no context item at all raises XPDY0002.
        e = assertThrows(XQException.class, () -> QueryRunner.run("child::a"));
        assertTrue(e.getMessage().startsWith("XPDY0002"), e.getMessage());
    }

    @Test
    void pathResultsComeInDocumentOrderWithoutRepeats() throws Exception {
        // $e holds lib and every element under it, yet descendant::title yields each title once.
        // Nodes given in reverse or repeated come back in document order, A then M.
        // descendant::*[last()] per context node gives Y, it and M after duplicates are removed.
        assertEquals(lines("3", "A", "M", "A", "M", "Y", "it", "M"),
            QueryRunner.run("let $d := " + books() + ", $e := $d/lib/descendant-or-self::* return ("
                + "count($e/descendant::title), data((($d//title)[3], ($d//title)[1])/self::title),"
                + "data((($d//title)[3], ($d//title)[1], ($d//title)[3])/.),"
                + "data($e/descendant::*[last()]))"));
        // an attribute has no descendants (checked at run time: static typing would refuse it)
        PreparedXQuery query = new PreparedXQuery(new StringReader(books() + "/lib/@id//text()"));
        query.getCompState().addOptimizerFlag(16);
        // @id//text() gives the empty sequence, which prints as an empty string.
        assertEquals("", QueryRunner.run(query));
    }

    @Test
    void collectionReadsEveryFileOfADirectory() throws Exception {
        // The three files sit beside the sub directory, so a count of 3 shows the subdirectory is
        // not read as a document. a.xml sorts first, making one.xml $c[2], which the `is` test
        // matches with a plain doc() of its path.
        Path coll = Files.createDirectories(dir.resolve("coll/sub"));
        Files.writeString(coll.resolveSibling("one.xml"), "<r n=\"1\"/>");
        Files.writeString(coll.resolveSibling("two.xml"), "<r n=\"2\"/>");
        Files.writeString(coll.resolveSibling("a.xml"), "<r n=\"0\"/>");
        // the files in the order of their names; a second call gives the same documents
        assertEquals(lines("3", "0", "1", "2", "3", "true"), QueryRunner.run("let $c := collection(\""
            + coll.getParent().toUri() + "\") return (count($c), for $d in $c return data($d/r/@n), count($c | collection(\""
            + coll.getParent().toUri() + "\")), doc(\"" + coll.resolveSibling("one.xml") + "\") is $c[2])"));
        // A file URI instead of a directory makes fn:collection fail with FODC0004.
        XQException e = assertThrows(XQException.class, () -> QueryRunner.run(
            "collection(\"" + coll.resolveSibling("one.xml").toUri() + "\")"));
        assertTrue(e.getMessage().startsWith("FODC0004"), e.getMessage());
    }

    @Test
    void docAvailableOnAMissingFile() throws Exception {
        // A URI in the temp directory for a file that is never written.
        String missing = dir.resolve("missing.xml").toUri().toString();
        // doc-available gives false for the missing file and true for books.xml, where doc() on
        // the missing file raises FODC0002.
        assertEquals(lines("false", "true"), QueryRunner.run("doc-available(\"" + missing + "\"),"
            + books().replace("doc(", "doc-available(")));
        XQException e = assertThrows(XQException.class,
            () -> QueryRunner.run("doc(\"" + missing + "\")"));
        assertTrue(e.getMessage().startsWith("FODC0002"), e.getMessage());
    }

    @Test
    void readsADocumentOverHttpAskingForTheCredentials() throws Exception {
        // Port 0 lets the system choose a free port; the handler sends BOOKS with status 200 for
        // /books.xml and the same body with 404 for any other path.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = BOOKS.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/books.xml") ? 200 : 404,
                                         body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        }).setAuthenticator(new BasicAuthenticator("books") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("ann") && password.equals("secret");
            }
        });
        server.start();
        // Standard input and error are replaced for the run and restored in finally, even when an
        // assertion fails.
        InputStream in = System.in;
        PrintStream err = System.err;
        ByteArrayOutputStream prompts = new ByteArrayOutputStream();
        try {
            // a refused password is asked for again
            System.setIn(new ByteArrayInputStream("ann\nwrong\nann\nsecret\n".getBytes(StandardCharsets.UTF_8)));
            // Prompts are captured from standard error so the host and realm they show can be
            // checked after the run.
            System.setErr(new PrintStream(prompts, true));
            String site = "http://localhost:" + server.getAddress().getPort();
            // The first pair read, ann and wrong, is refused, so the second pair, ann and secret,
            // is read and accepted.
            assertEquals(lines("b1", "b2"), QueryRunner.run("data(doc(\"" + site + "/books.xml\")/lib/book/@id)"));
            // A 404 response surfaces as FODC0002, like a missing file.
            XQException e = assertThrows(XQException.class,
                () -> QueryRunner.run("doc(\"" + site + "/missing.xml\")"));
            assertTrue(e.getMessage().startsWith("FODC0002"), e.getMessage());
        } finally {
            System.setIn(in);
            System.setErr(err);
            server.stop(0);
        }
        // The prompt names the host and the realm given to BasicAuthenticator.
        assertTrue(prompts.toString().contains("localhost (books)"), prompts.toString());
    }
}
