/*
 * Runs queries against an in-memory H2 database opened once for the whole class: ora:view turns
 * each table row into a ROW element with one child per non-null column. The query helper hands the
 * shared connection to the compile state under a chosen name, and tests that call ora:view depend
 * on the tables created by createTable. The last test reads files with fn:doc and fn:collection
 * through the lazy DOM. It counts page files in the temp directory to show they stay until the
 * prepared query is closed, even when a load fails.
 */
package oracle.xquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import oracle.xquery.comp.CompState;
import oracle.xquery.exec.QueryState;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ora:view over a relational table of an in-process H2 database, and fn:doc with the lazy DOM.
 */
class DatabaseTest {

    /**
     * One connection shared by every test; the in-memory database lives while it is open, so
     * closing it in dropDatabase discards the tables.
     */
    private static Connection db;

    @BeforeAll
    static void createTable() throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:xq");
        try (Statement s = db.createStatement()) {
            // Quoted identifiers keep their upper case; ALLEN's row has a null SAL, used to show
            // that a null column gives no element.
            s.execute("create table \"EMP\" (\"EMPNO\" int primary key, \"ENAME\" varchar(20), \"SAL\" int)");
            s.execute("insert into \"EMP\" values (7369, 'SMITH', 800), (7499, 'ALLEN', null)");
            // A column name with a space, which is not an XML name, and a timestamp column test
            // name escaping and typed conversion.
            s.execute("create table \"ODD\" (\"MY COL\" int, \"T\" timestamp)");
            s.execute("insert into \"ODD\" values (1, timestamp '2001-02-03 04:05:06')");
        }
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        db.close();
    }

    /**
     * The name under which the connection is registered decides whether ora:view finds it as the
     * default connection or only when the connection is named in the call.
     */
    private static PreparedXQuery query(String text, String name) {
        CompState compState = new CompState();
        Hashtable connections = new Hashtable();
        connections.put(name, db);
        compState.setConnectionTable(connections);
        return new PreparedXQuery(compState, new QueryState(false), new StringReader(text));
    }

    @Test
    void viewGivesOneRowElementPerRow() throws Exception {
        // ALLEN's null SAL produces no SAL element, so the second ROW has only two children.
        assertEquals("<ROW>\n  <EMPNO>7369</EMPNO>\n  <ENAME>SMITH</ENAME>\n  <SAL>800</SAL>\n</ROW>\n"
                     + "<ROW>\n  <EMPNO>7499</EMPNO>\n  <ENAME>ALLEN</ENAME>\n</ROW>",
                     QueryRunner.run(query("ora:view(\"EMP\")", "default-oracle-connection")));
        // a column name that is no XML name is escaped; a timestamp reads as an xs:dateTime
        assertEquals("<ROW>\n  <MY_x0020_COL>1</MY_x0020_COL>\n  <T>2001-02-03T04:05:06</T>\n</ROW>\ntrue",
                     QueryRunner.run(query("ora:view(\"ODD\"), ora:view(\"ODD\")/T < xs:dateTime(\"2002-01-01T00:00:00\")",
                                           "default-oracle-connection")));
    }

    @Test
    void namedConnectionAndUnquotedNamesUpperCased() throws Exception {
        // The lower-case names public and emp still find the table created as EMP, and the third
        // argument picks the connection registered as hr.
        assertEquals("SMITH", QueryRunner.run(
            query("ora:view(\"public\", \"emp\", \"hr\")[SAL > 500]/ENAME/text()", "hr")));
    }

    @Test
    void missingConnection() {
        // With no connection table at all, the default connection is missing (XQE-0238); naming a
        // connection that is not in the table gives XQE-0507.
        XQException none = assertThrows(XQException.class,
            () -> QueryRunner.run("ora:view(\"EMP\")"));
        assertTrue(none.getMessage().startsWith("XQE-0238"), none.getMessage());
        XQException unknown = assertThrows(XQException.class,
            () -> QueryRunner.run(query("ora:view(\"\", \"EMP\", \"nosuch\")", "hr")));
        assertTrue(unknown.getMessage().startsWith("XQE-0507"), unknown.getMessage());
    }

    @Test
    void lazyDomPagesReleasedWhenQueryEnds(@TempDir Path dir) throws Exception {
        // A name unique to this run lets the temp-directory scans below count only the page files
        // whose names start with it.
        String name = "lazy" + System.nanoTime() + ".xml";
        Path doc = Files.writeString(dir.resolve(name), "<a><b>1</b><b>2</b></a>");
        QueryState state = new QueryState(false);
        state.setLazyDom(true);
        // The lazy DOM gets its pages from the shared page manager pool; the files it creates are
        // what the scans count.
        state.setPageManagerPool(XQPageManagerPool.getInstance());
        PreparedXQuery query = new PreparedXQuery(new CompState(), state,
            new StringReader("fn:count(fn:doc(\"" + doc.toUri() + "\")/a/b)"));

        assertEquals("2", QueryRunner.run(query));
        // After the run one page file remains, because the pages are held until the query is
        // closed, not just until its result is read.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        assertEquals(1, tmp.list((d, f) -> f.startsWith(name)).length);
        query.close();
        assertEquals(0, tmp.list((d, f) -> f.startsWith(name)).length);

        // a collection's pages last until the query ends; a load that fails gives its pages back too
        Path coll = Files.createDirectories(dir.resolve(name + "_c"));
        Files.writeString(coll.resolve("x.xml"), "<x/>");
        // The collection loads first and keeps its pages; the fn:doc of a text file then fails to
        // parse, yet close must still remove every page file.
        PreparedXQuery failing = new PreparedXQuery(new CompState(), state, new StringReader(
            "fn:count(fn:collection(\"" + coll + "\")), fn:doc(\"" + Files.writeString(dir.resolve(name + ".txt"), "no xml").toUri() + "\")"));
        assertThrows(XQException.class, () -> QueryRunner.run(failing));
        // Two page files remain after the failure, from the collection and from the failed load,
        // and both go only when failing is closed.
        assertEquals(2, tmp.list((d, f) -> f.startsWith(name)).length);
        failing.close();
        assertEquals(0, tmp.list((d, f) -> f.startsWith(name)).length);
    }
}
