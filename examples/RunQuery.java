import java.io.FileReader;
import java.io.PrintWriter;

import javax.xml.namespace.QName;

import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.PreparedXQuery;
import oracle.xquery.XQMesg;
import oracle.xquery.comp.CompState;
import oracle.xquery.exec.QueryState;
import oracle.xquery.exec.XQueryUtils;
import oracle.xquery.parser.XPath;

/**
 * Runs the query of a file and prints each item of its result:
 *   java RunQuery.java [-trace] query.xq [name=value ...]
 * Each name=value binds the external variable $name to the string value.
 * -trace prints the XQueryX the compiler reads, as XML, instead of running the query.
 */
public class RunQuery {
    public static void main(String[] args) throws Exception {
        PrintWriter out = new PrintWriter(System.out, true);
        // -trace is recognized only as the first argument, so i is the index of the query file in
        // either case.
        boolean trace = args.length > 0 && args[0].equals("-trace");
        int i = trace ? 1 : 0;
        // With no query file the program exits with status 2 before anything is compiled.
        if (i >= args.length) {
            System.err.println("usage: RunQuery [-trace] query.xq [name=value ...]");
            System.exit(2);
        }
        CompState compState = new CompState();
        if (trace) {
            // traceAsXml is static, so it holds for every parse in this JVM, not only this query.
            XPath.traceAsXml = true;
            compState.setPrintWriter(out);
        }
        PreparedXQuery query = new PreparedXQuery(compState, new QueryState(false),
                                                  new FileReader(args[i]));
        if (trace) {
            // Nothing else follows in trace mode, so prepare is called directly to parse the query
            // and write the trace.
            query.prepare();
            out.flush();
            return;
        }
        for (i++; i < args.length; i++) {
            // The name ends at the first '=', so a value may itself contain '='. An argument
            // without '=' gives eq -1, and substring then throws.
            int eq = args[i].indexOf('=');
            query.setString(new QName(args[i].substring(0, eq)), args[i].substring(eq + 1));
        }
        OXMLSequence result = query.executeQuery();
        // Each item is printed as soon as it is read from the sequence.
        while (result.next())
            XQueryUtils.printResult(result.getItem(), out, XQMesg.getInstance());
        out.flush();
    }
}
