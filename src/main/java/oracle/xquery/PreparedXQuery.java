package oracle.xquery;

import java.io.Reader;
import java.util.ArrayList;

import javax.xml.namespace.QName;

import oracle.xml.parser.v2.XMLNode;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.functions.builtIns.FNFunctionLibrary;
import oracle.xml.xqxp.functions.builtIns.XSFunctionLibrary;
import oracle.xquery.comp.CompState;
import oracle.xquery.comp.LibraryModule;
import oracle.xquery.comp.SAXComp;
import oracle.xquery.exec.Expr;
import oracle.xquery.exec.OptimizeContext;
import oracle.xquery.exec.QueryState;
import oracle.xquery.exec.StaticTypingVisitor;
import oracle.xquery.exec.VariableRef2;
import oracle.xquery.parser.ParseException;
import oracle.xquery.parser.ParseNode;
import oracle.xquery.parser.XPath;
import oracle.xquery.parser.XQXGen;

/**
 * A query compiled from its text: the parser writes XQueryX events, SAXComp
 * compiles them into an Expr tree, which is typed, optimized and then run
 * against the QueryState.
 */
public class PreparedXQuery {

    private CompState compState;
    private QueryState queryState;
    private Reader query;
    /**
     * comp is set once by prepare; while it is null the query is not prepared.
     */
    private SAXComp comp;
    private Expr execTree;

    public PreparedXQuery(Reader query) {
        this(new CompState(), new QueryState(false), query);
    }

    public PreparedXQuery(CompState compState, QueryState queryState, Reader query) {
        this.compState = compState;
        this.queryState = queryState;
        this.query = query;

        // The engine's own parts: messages, generated names, static typing and
        // the built-in fn: and xs: libraries.
        if (queryState.getMesg() == null)
            queryState.setMessage(XQMesg.getInstance());
        // The context handler is always replaced, while the messages and the typing visitor are
        // kept when the state already has them.
        queryState.setXQueryContextHandler(new XQueryContextHandler());
        // The new visitor is not stored here; its constructor is relied on to attach it to the
        // state, which the getter checks.
        if (queryState.getStaticTypingVisitor() == null)
            new StaticTypingVisitor(queryState);
        // Both libraries are added on every construction, including when a CompState is shared.
        compState.addFunctionLibrary("http://www.w3.org/2005/xpath-functions",
                                     FNFunctionLibrary.getInstance());
        compState.addFunctionLibrary("http://www.w3.org/2001/XMLSchema",
                                     XSFunctionLibrary.getInstance());
    }

    public final CompState getCompState() {
        return compState;
    }

    public final QueryState getQueryState() {
        return queryState;
    }

    /**
     * Compiles the text of a main module, types it statically unless
     * optimizer flag 16 is set, and optimizes it.
     */
    public final void prepare() {
        // Every setter and executeQuery call prepare, so later calls return at once and the text
        // is compiled only once.
        if (comp != null)
            return;
        comp = compile(queryState);
        execTree = comp.getExecTree();

        // A trace only prints the XQueryX: there is nothing to type or run.
        if (execTree == null)
            return;
        // The tree is normalized before it is typed and optimized, and those steps work on the
        // normalized tree.
        execTree = execTree.normalize();
        if (!compState.noStaticTyping()) {
            // Prolog variables and function declarations are typed before the body is visited.
            queryState.staticTypingPrologVars();
            queryState.staticTypingFnDecls();
            execTree.acceptVisitor(queryState.getStaticTypingVisitor());
        }
        if (compState.isXQueryPushdown()) {
            OptimizeContext ctx = new OptimizeContext(0, null, compState.getDefaultConnection());
            queryState.optimizeFnExprs(ctx);
            execTree = execTree.optimize(ctx);
        }
    }

    /**
     * Compiles the text of a library module with a QueryState of its own and
     * returns the module it declares.
     */
    public final LibraryModule prepareLibraryModule() {
        // The library gets a state of its own so its prolog does not join this query's state; only
        // the messages are shared.
        QueryState libState = new QueryState(false);
        libState.setMessage(queryState.getMesg());
        new StaticTypingVisitor(libState);
        libState.setXQueryContextHandler(new XQueryContextHandler());
        LibraryModule module = compile(libState).getLibraryModule();
        // Its functions and variables are typed like those of a main module.
        if (!compState.noStaticTyping()) {
            libState.staticTypingPrologVars();
            libState.staticTypingFnDecls();
        }
        return module;
    }

    /**
     * A parse error becomes an XQException with the parser's message and the ParseException as
     * cause. The parse tree is then replayed as XQueryX SAX events into SAXComp, which compiles
     * them as they arrive.
     */
    private SAXComp compile(QueryState state) {
        ParseNode root;
        try {
            root = new XPath(query).parse();
        } catch (ParseException e) {
            throw new XQException(e.getMessage(), e);
        }
        SAXComp saxComp = new SAXComp(compState, state);
        root.dumpSAX(new XQXGen(saxComp, state.getMesg()));
        return saxComp;
    }

    public final QName[] getAllExternalVariables() {
        // External variables are known only after compiling, so the query is prepared first.
        prepare();
        return comp.getAllExternalVariables();
    }

    public final QName[] getAllUnboundExternalVariables() {
        prepare();
        return comp.getAllUnboundExternalVariables();
    }

    /**
     * Each setter needs the compiled module and prepares the query first; SAXComp keeps the
     * binding.
     */
    public final void setString(QName name, String value) {
        prepare();
        comp.setString(name, value);
    }

    public final void setInt(QName name, int value) {
        prepare();
        comp.setInt(name, value);
    }

    public final void setBoolean(QName name, boolean value) {
        prepare();
        comp.setBoolean(name, value);
    }

    public final void setFloat(QName name, float value) {
        prepare();
        comp.setFloat(name, value);
    }

    public final void setNode(QName name, XMLNode value) {
        prepare();
        comp.setNode(name, value);
    }

    public final void setItem(QName name, OXMLItem value) {
        prepare();
        comp.setItem(name, value);
    }

    public final void setSequence(QName name, OXMLSequence value) {
        prepare();
        comp.setSequence(name, value);
    }

    /**
     * Runs the query: a fresh frame, the initialized prolog variables bound,
     * then the query body evaluated.
     */
    public final OXMLSequence executeQuery() {
        prepare();
        queryState.initializeFrame();
        // A null list means there are no prolog variables. Entries are bound in list order, so a
        // variable may use those before it. Only VariableRef2 entries are evaluated here.
        ArrayList prolog = queryState.getPrologExpressions();
        for (int i = 0; prolog != null && i < prolog.size(); i++) {
            Object expr = prolog.get(i);
            if (expr instanceof VariableRef2) {
                VariableRef2 var = (VariableRef2) expr;
                var.bindSequence(true, var.getExpr().evaluate(queryState), queryState);
            }
        }
        // The result is returned unread; close releases the page managers once the caller has read
        // it.
        return execTree.evaluate(queryState);
    }

    /**
     * Ends the query once its result has been read: the page managers of
     * the documents it loaded with the lazy DOM are closed.
     */
    public final void close() {
        queryState.releasePageManagers();
    }
}
