package oracle.xquery;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.exec.XQueryUtils;

/**
 * Runs queries as a caller of the engine does and returns the printed result.
 */
final class QueryRunner {

    private QueryRunner() {
    }

    /** Prepares and runs the query; each result item is printed on a line of its own. */
    static String run(String query) throws Exception {
        return run(new PreparedXQuery(new StringReader(query)));
    }

    static String run(PreparedXQuery query) throws Exception {
        StringWriter out = new StringWriter();
        PrintWriter pw = new PrintWriter(out);
        // Items are read one by one through next() and getItem(). Each item is printed with its
        // own line break.
        OXMLSequence result = query.executeQuery();
        while (result.next())
            XQueryUtils.printResult(result.getItem(), pw, XQMesg.getInstance());
        pw.flush();
        // trim drops the last line break, and removing \r keeps the expected strings the same on
        // every platform.
        return out.toString().trim().replace("\r", "");
    }
}
