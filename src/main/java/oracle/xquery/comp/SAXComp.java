/*
 * Compiles the element tree that the query parser emits as SAX events into an executable
 * expression tree. startElement pushes markers, names and attribute values onto the operand stack
 * and opens variable scopes, and characters pushes each text run. endElement hands each closing
 * element to a compile method, which pops that element's operands down to its marker and pushes
 * the built Expr, so a parent finds its children's results on the stack. Prolog declarations write
 * to the shared QueryState, and compile flags reject repeated declarations. When the query or
 * library module ends, deferred function calls are resolved, function bodies are normalized and
 * prolog initializers are checked for recursion. After that, callers read the tree and bind
 * external variables through the set methods.
 */
package oracle.xquery.comp;

import java.io.Reader;
import java.net.URL;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;
import java.util.Stack;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.namespace.QName;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.schema.XSDException;
import oracle.xml.parser.v2.XMLError;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.util.OraURIException;
import oracle.xml.util.QxName;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLFunctionLibrary;
import oracle.xml.xqxp.functions.OXMLFunctionNSResolver;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.PreparedXQuery;
import oracle.xquery.XMLDataSource;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;
import oracle.xquery.exec.ArithmeticExpr;
import oracle.xquery.exec.BindExpr;
import oracle.xquery.exec.ContextItemExpr;
import oracle.xquery.exec.Case;
import oracle.xquery.exec.UnaryExpr;
import oracle.xquery.exec.Expr;
import oracle.xquery.exec.VariableRef2;
import oracle.xquery.exec.ExternalDataSrc;
import oracle.xquery.exec.FunctionCall;
import oracle.xquery.exec.NodeConstructor;
import oracle.xquery.exec.VariableRef;
import oracle.xquery.exec.TypeOperation;
import oracle.xquery.exec.GeneralComparison;
import oracle.xquery.exec.VariablePlan;
import oracle.xquery.exec.Predicate;
import oracle.xquery.exec.PredicateSet;
import oracle.xquery.exec.QueryState;
import oracle.xquery.exec.ServerSchemaResolver;
import oracle.xquery.exec.ElementConstructor;
import oracle.xquery.exec.Utils;
import oracle.xquery.exec.Literal;
import oracle.xquery.exec.ValidateExpr;
import oracle.xquery.exec.Variable;
import oracle.xquery.exec.XQueryUtils;
import oracle.xquery.exec.PathExpr;
import oracle.xquery.exec.RecursionChecker;
import oracle.xquery.exec.NodeComparison;
import oracle.xquery.exec.LogicalExpr;
import oracle.xquery.exec.RangeExpr;
import oracle.xquery.exec.SetExpr;
import oracle.xquery.exec.PlanOperator;
import oracle.xquery.exec.ForPlan;
import oracle.xquery.exec.BindingExpr;
import oracle.xquery.exec.ExistsExpr;
import oracle.xquery.exec.PredicatedExpr;
import oracle.xquery.exec.NameStep;
import oracle.xquery.parser.NameParser;
import oracle.xquery.exec.AlternativeExpr;
import oracle.xquery.exec.ItemTypeExpr;
import oracle.xquery.exec.FlworExpr;
import oracle.xquery.exec.AxisStep2;
import oracle.xquery.exec.EmptyExpr;
import oracle.xquery.exec.DocFunctionExpr;
import oracle.xquery.exec.BinaryComparisonExpr;
import oracle.xquery.func.FunctionDefn;
import oracle.xquery.func.FunctionId;
import oracle.xquery.parser.XPath;
import oracle.xquery.parser.XQXGen;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Only startElement, characters and endElement are overridden; every other SAX callback keeps
 * DefaultHandler's empty behavior.
 */
public final class SAXComp extends DefaultHandler
{
    /**
     * Stack of variable scopes. Each beginScope made at an element start (prolog, flwr,
     * functionDefinition, quantifiedExpr, typeswitch clauses) is matched by an endScope in that
     * element's compile method, so definitions vanish when their construct closes.
     */
    private VariableScopes scope;
    /**
     * Holds strings, Exprs, plan operators and markers. A start event pushes a marker, and the
     * matching compile method reads getArity or popToMarker to find the operands that belong to
     * its own element.
     */
    private OperandStack operandStack;

    /**
     * Set only by compileQuery, so it stays null for a library module or before the query element
     * has closed.
     */
    private Expr execTree = null;

    /**
     * When true, compile steps print their intermediate arity and names to standard output.
     */
    public boolean debugTrace = false;

    /**
     * In XML trace mode, state 1 means the last start tag still lacks its closing '>'. The next
     * child or text prints it, and an end with no content in between prints '/>' instead.
     */
    private int outputState = 0;    // 1 '<' seen, 2 text seen, 3 end element seen

    /**
     * Raised by two at each traced start tag and lowered by two at its end, so the trace indents
     * two spaces per nesting level.
     */
    private int indentLevel = 0;

    /**
     * Maps each external or implicitly declared variable's QName to its BindExpr. The set methods
     * and getAllUnboundExternalVariables look values up here, and the casts there rely on every
     * value being a BindExpr.
     */
    private HashMap boundVariables = new HashMap(5); // of BindExpr

    /**
     * Names in the order their variables were registered. addModulePrologVars checks
     * boundVariables first, so a variable that is already registered is not listed twice.
     */
    private ArrayList externalVarNames = new ArrayList(5); // of QName

    /**
     * Default connection from compState. Database functions without a connection name use it;
     * schema import in the server VM and the schema resolver in loadTableSchema use it too.
     */
    private Connection connection = null; //for resolving schemas
    private XQMesg mesg = null; //error msg
    /**
     * Set when the prolog element starts; compileQuery closes the prolog scope only when this is
     * true.
     */
    private boolean prologSeen = false; //for scope Begin/End
    private QueryState queryState;
    private CompState compState;
    /**
     * Bit set of prolog declarations already seen. Each flag is tested before it is set, so a
     * second declaration of the same kind raises its error code instead of overwriting the first.
     */
    private int compileFlags = 0;      //prolog declarations seen
    private static int BOUNDARY_SPACE_FLAG  = 0x0001; //boundary-space decl seen
    private static int COPY_NAMESPACES_FLAG = 0x0002; //copy-namespace decl seen
    private static int ORDERING_FLAG        = 0x0004; //ordering mode decl seen
    private static int CONSTRUCTION_FLAG    = 0x0008; //construction decl seen
    private static int DEFAULT_FUNC_NS_FLAG = 0x0010; //default func ns seen
    private static int EMPTY_ORDER_FLAG     = 0x0020; //empty order declr seen

    private int currentDeclKind = 0;
    private static int PRAGMA_KIND  = 0x0001;   //pragma handling
    private static int TYPE_KIND    = 0x0002;   //sequence type handling
    private static int OPTION_KIND  = 0x0004;   //option handling

    // how deep are we in  ElemCons's 
    private int computedElementDepth = 0;

    /**
     * Target namespaces of imported schemas. compileSchemaImport uses it to reject a second import
     * of the same namespace with XQST0058.
     */
    private HashMap importedSchemas;        // map of schemas imported
    /**
     * Target namespace to LibraryModule. It is created lazily by the first module import;
     * findFunctionDefn and findVariable consult it for names in an imported namespace.
     */
    private HashMap importedModules;        // map of modules imported

    /**
     * Created lazily by loadTableSchema. Any non-null value for a table, either a root element
     * QName or NO_SCHEMA_MARKER, makes later calls skip the catalog queries.
     */
    private HashMap schemaCache;            // table name to root element of its XML schema

    /**
     * One Boolean per open element constructor. It turns true when the element declares a default
     * namespace with xmlns, so compileElementCons knows to pop that namespace from queryState.
     */
    private Stack namespaceScopeStack = new Stack(); //namespace for elemCons
    /**
     * One Boolean per open element constructor. It turns true once an xmlns:prefix attribute has
     * pushed a fresh namespace map, so compileElementCons knows to pop exactly one map.
     */
    private Stack inheritNsStack = new Stack(); //inherited namespace handling

    /**
     * Non-null only while a library module is compiled. It changes name resolution: resolveQName
     * then rejects unprefixed prolog names, and the lookup methods search the module's own
     * definitions.
     */
    private LibraryModule libraryModule;
    /**
     * FnCallResolver entries for calls whose target was unknown when the call was compiled, for
     * example a function declared later in the module. Created lazily and drained by
     * resolveDeferredFnCalls.
     */
    private LinkedList pendingFnCalls;

    /**
     * Cached for a table that has no registered schema, so its two catalog queries run only once
     * per compilation.
     */
    private static Object NO_SCHEMA_MARKER= new Object();

    /**
     * Gives the compiler a fresh scope stack and operand stack; the constructor calls it before
     * anything else.
     */
    private void initBuilders()
    {
        scope = new VariableScopes();
        // The outermost scope holds the implicit external variables, with or without a prolog.
        scope.beginScope();
        operandStack = new OperandStack();
    }

    /**
     * The same compState and queryState objects are also passed on when an imported module is
     * compiled, so both compilers read and write one query state.
     */
    public SAXComp(CompState compState, QueryState queryState)
    {
        initBuilders();
        
        this.compState = compState;
        connection = compState.getDefaultConnection();
        this.queryState = queryState;
        this.mesg = queryState.getMesg();
    }

    /**
     * Dispatches on the interned local name. Comparing with == works because intern returns the
     * one shared instance that the string literals below also use.
     */
    @Override
    public final void startElement(String uri, String localName, String qName,
                                   Attributes attributes)
    {
        String str = null;

        // XML trace mode prints the element tree and compiles nothing; the same holds for the
        // plain trace branch below.
        if (compState.debugWriter != null && XPath.traceAsXml)
        {
            int i;
            // The previous start tag was left open so that an empty element could print '/>'. A
            // new child means it has content, so its '>' is printed now.
            if (outputState == 1) compState.debugWriter.println(">");
            outputState = 1;
            for (i = 0; i < indentLevel; i++) compState. debugWriter.print(" ");
            indentLevel++;
            indentLevel++;
            compState. debugWriter.print("<" + qName);
            if (attributes != null)
                for (i = 0; i < attributes.getLength(); i++) {
                    String value = attributes.getValue(i);
                    // Values are escaped so that the trace itself stays well-formed XML.
                    compState.debugWriter.print(" " + attributes.getQName(i) + "=\"" +
                        XQueryUtils.escapeXml(value.toCharArray(), 0, value.length(), true) + "\"");
                }
        } else if (compState.debugWriter != null) {
            int i;
            // Plain trace closes each start tag at once with '>', and here a nested start only
            // begins a new line.
            if (outputState == 1) compState.debugWriter.println("");
            outputState = 1;
            for (i = 0; i < indentLevel; i++) compState. debugWriter.print(" ");
            indentLevel++;
            indentLevel++;
            compState. debugWriter.print("<" + qName);
            if (attributes != null)
                for (i = 0; i < attributes.getLength(); i++) {
                    compState.debugWriter.print(" " + attributes.getQName(i) + "=\"" +
                                                attributes.getValue(i) + "\"");
                }
            compState.debugWriter.print(">");
        } else {
            str = localName.intern();
            // The two false flags are this constructor's entries on the namespace stacks.
            // compileAttributeCons flips them when xmlns attributes appear, and compileElementCons
            // pops them.
            if (str == "elementConstructor") {
                operandStack.startMarker();
    
                inheritNsStack.push(new Boolean("false"));
                namespaceScopeStack.push(new Boolean("false"));
    
            } else if (str == "flwr") {
                operandStack.startMarker();
                scope.beginScope();
            } else if (str == "ifThenElseExpr") {
                operandStack.startMarker();
            } else if (str == "variableInExpr") {
                operandStack.startMarker();
    
                operandStack.push(XQXGen.getAttributeValue(attributes, "variable").intern());
    
                String positionalVar =
                    XQXGen.getAttributeValue(attributes, "positionalVar");
    
                // An empty positionalVar attribute counts as absent, so it adds no entry and the
                // arity stays 2 or 3.
                if (positionalVar != null && (positionalVar.length() > 0))
                    operandStack.push(positionalVar.intern());
            } else if (str == "xpathStep") {
                // The step attribute holds the separator word (SLASH or SLASHSLASH) that
                // compileStep pops just above the marker.
                operandStack.startMarker();
    
                operandStack.push(XQXGen.getAttributeValue(attributes, "step").intern());
            } else if (str == "nameWithAxis") {
                operandStack.startMarker();
    
            } else if (str == "function") {
                // The operator word sits right above the marker; compileOperator pops the operands
                // first and then this word.
                operandStack.startMarker();
                operandStack.push(XQXGen.getAttributeValue(attributes, "name").intern());
            } else if (str == "functionCall") {
                // The function's lexical name sits above the marker, below the arguments that
                // compileFunctionCallExpr pops first.
                operandStack.startMarker();
                operandStack.push(XQXGen.getAttributeValue(attributes, "name").intern());
    
            } else if (str == "orderBy") {
                operandStack.startMarker();
    
            } else if (str == "predicatedExpr") {
                operandStack.startMarker();
    
            } else if (str == "letAssignment") {
                // Like variableInExpr but without a marker: compileLetClause pops the expression,
                // the optional type and then this name.
                operandStack.push(XQXGen.getAttributeValue(attributes, "variable").intern());
    
            } else if (str == "constant") {
                // The datatype is pushed before the literal's text arrives through characters, so
                // compileConstant pops the text first and then this word.
                operandStack.push(XQXGen.getAttributeValue(attributes, "datatype").intern());
    
    
            } else if (str == "xmlspaceDecl") {
                // A second boundary-space declaration raises XQST0068. Only the value "true" turns
                // whitespace preservation on; any other value turns it off.
                if (hasCompileFlag(BOUNDARY_SPACE_FLAG))
                    throw new XQException(mesg.getMessage0("XQST0068"));
                setCompileFlag(BOUNDARY_SPACE_FLAG);
                queryState.setWhiteSpacePreserve(
                    XQXGen.getAttributeValue(attributes, "value").equals("true"));
            } else if (str == "copyNamespacesDecl") {
    
                // A second copy-namespaces declaration raises XQST0055. Only a value that neither
                // starts with nopreserve nor ends with noinherit is accepted, and it sets both
                // modes to 1; any other value raises XQE-0252.
                if (hasCompileFlag(COPY_NAMESPACES_FLAG))
                    throw new XQException(queryState.getMesg().getMessage0("XQST0055"));
                
                setCompileFlag(COPY_NAMESPACES_FLAG);
                String value = (XQXGen.getAttributeValue(attributes, "value")).intern();
                
                if(!value.startsWith("nopreserve") && !value.endsWith("noinherit")){
                    queryState.setInheritNamespacesMode(1);
                    queryState.setPreserveNamespacesMode(1);
                }
                else 
                    throw new XQException(queryState.getMesg().getMessage0("XQE-0252"));
    
            } else if (str == "nodeDecl") {
                String value =
                    (XQXGen.getAttributeValue(attributes, "value")).intern();
                
                value = null;
       
    
            } else if (str == "orderingDecl") {
                // A second ordering declaration raises XQST0065; only the value "unordered" turns
                // ordering off.
                if (hasCompileFlag(ORDERING_FLAG))
                    throw new XQException(mesg.getMessage0("XQST0065"));
                setCompileFlag(ORDERING_FLAG);
                queryState.setIgnoreOrdering(
                    "unordered".equals(XQXGen.getAttributeValue(attributes, "value")));
            } else if (str == "emptyOrderingDecl") {
                
                // A second declaration raises XQST0069. Only "least" changes the default, to 1;
                // compileOrderBy treats the default 0 as empties greatest, so "greatest" needs no
                // change.
                if(hasCompileFlag(EMPTY_ORDER_FLAG))
                    throw new XQException(mesg.getMessage0("XQST0069"));
                
                setCompileFlag(EMPTY_ORDER_FLAG);
                
                String value =
                    (XQXGen.getAttributeValue(attributes, "value")).intern();
                if (value == "least")
                    queryState.setDefaultEmptySeqOrder(1);
    
            } else if (str == "namespaceDecl") {
    
                // Three forms share this element: a default element namespace, a default function
                // namespace, or a prefix binding chosen by the remaining attribute.
                String defaultElemNS =
                    XQXGen.getAttributeValue(attributes, "defaultElemNS");
                String defaultFuncNS =
                    XQXGen.getAttributeValue(attributes, "defaultFuncNS");
                String value =
                    XQXGen.getAttributeValue(attributes, "value");
                // An empty value becomes null, so an empty default element namespace declaration
                // pushes nothing.
                if (value == null || value.length() == 0)
                    value = null;
    
                if(!XQueryUtils.isValidURI(value))
                    throw new XQException(queryState.getMesg().
                        getMessage0("XQST0046"));
                
                // The default element namespace may be set only once, and one already on the
                // queryState stack raises XQST0066. A schema import with a default element
                // namespace also pushes one there.
                if (defaultElemNS == "true") {
                    if (!queryState.emptyDefaultElemNS())
                        throw new XQException(mesg.getMessage0("XQST0066"));
                    
                    if (value != null)
                        queryState.pushDefaultElemNS(value);
    
                } else if (defaultFuncNS == "true") {
                    
                    // The default function namespace is tracked by its own compile flag. A second
                    // declaration raises XQST0066 even though the value may be null.
                    if (hasCompileFlag(DEFAULT_FUNC_NS_FLAG))
                        throw new XQException(mesg.getMessage0("XQST0066"));
                    
                    queryState.setDefaultFuncNS(value);
                    
                    setCompileFlag(DEFAULT_FUNC_NS_FLAG);
                    
                } else {
    
                    String prefix =
                        XQXGen.getAttributeValue(attributes, "prefix");
    
                    // The reserved prefixes xml and xmlns raise XQST0070, and a prefix that is
                    // already declared raises XQST0033 with the prefix in the detail.
                    if(prefix.equals("xml") || prefix.equals("xmlns"))
                        throw new XQException(queryState.getMesg().getMessage0("XQST0070"));
                    
                    if (queryState.isNamespacePrefixDeclared(prefix))
                        throw new XQException(queryState.getMesg().getMessage0("XQST0033"),
                                              queryState.getMesg().getMessage1("XQE-0226", prefix));
                    queryState.addNamespace(prefix, value);
                }
    
            } else if (str == "attributeConstructor") {
                operandStack.startMarker();
    
            } else if (str == "functionDefinition") {
                // compileParamList finds this FunctionId under the parameters and sets its arity;
                // compileFunctionDefn closes the scope of the parameters opened here.
                String fName = XQXGen.getAttributeValue(attributes, "funcName");
                // A prefixed name resolves through resolveModuleNs, so inside a library module its
                // own prefix is also considered. An unprefixed name takes the default function
                // namespace, and a failed lookup raises XPST0081.
                String prefix = XQueryUtils.prefixOf(fName);
                String fNameSpace = (prefix == null) ? queryState.getDefaultFuncNS()
                                                     : resolveModuleNs(prefix);
                if (fNameSpace == null)
                    throw new XQException(mesg.getMessage0("XPST0081"),
                                          mesg.getMessage1("XQE-0232", prefix));
                // Arity 0 is only a placeholder; the id stays on the stack under the parameters
                // until compileParamList sets the real arity.
                operandStack.push(new FunctionId(fNameSpace,
                                                 XQueryUtils.localNameOf(fName).intern(), 0));
                scope.beginScope();
    
            } else if (str == "paramList") {
                // The marker separates the parameters' VariableRefs from the FunctionId beneath
                // them, for compileParamList.
                operandStack.startMarker();
    
            } else if (str == "param") {
    
                // compileParam pops an optional type pushed above this name, then the name itself.
                operandStack.push(XQXGen.getAttributeValue(attributes, "paramName").intern());
            } else if (str == "exprlist") {
                operandStack.startMarker();
            } else if (str == "unaryExpr") {
                operandStack.startMarker();
            } else if (str == "xmlPI") {
                // The target is pushed before the instruction's text arrives, so compileXmlPI pops
                // the content first and the target second.
                operandStack.push(XQXGen.getAttributeValue(attributes, "target").intern());
            } else if (str == "computedXmlComment") {
                operandStack.startMarker();
            } else if (str == "computedElement") {
                computedElementDepth++;
                operandStack.startMarker();
            } else if (str == "computedAttribute") {
                operandStack.startMarker();
            } else if (str == "computedText") {
                operandStack.startMarker();
            } else if (str == "computedDocument") {
                operandStack.startMarker();
            } else if (str == "computedXmlPI") {
                operandStack.startMarker();
            } else if (str == "quantifiedExpr") {
                // compileQuantified reads the quantifier word right above the marker and closes
                // the scope of the bound variables.
                operandStack.startMarker();
                operandStack.push(XQXGen.getAttributeValue(attributes, "quantifier"));
                scope.beginScope();
            } else if (str == "prolog") {
                // The prolog opens the scope of its variables. compileQuery closes it only when
                // prologSeen is true, which keeps beginScope and endScope balanced.
                scope.beginScope();
                prologSeen = true;
    
            } else if (str == "sequenceType" || str == "singleType" ||
                       str == "typeDeclaration") {
                // While a type is being read, compileName accepts unprefixed names and gives them
                // the default element namespace; compileSequenceType resets the kind afterwards.
                currentDeclKind = TYPE_KIND;
                operandStack.startMarker();
            } else if (str == "elementTest") {
                operandStack.startMarker();
            } else if (str == "attributeTest") {
                operandStack.startMarker();
            } else if (str == "schemaElementTest") {
                operandStack.startMarker();
            } else if (str == "schemaAttributeTest") {
                operandStack.startMarker();
            } else if (str == "documentTest") {
                operandStack.startMarker();
            } else if (str == "piTest") {
                operandStack.startMarker();
            } else if (str == "anyKindTest") {
                operandStack.startMarker();
            } else if (str == "commentTest") {
                operandStack.startMarker();
            } else if (str == "textTest") {
                operandStack.startMarker();
            } else if (str == "nillable") {
                operandStack.push("nillable");
            } else if (str == "type") {
                operandStack.push("type");
            } else if (str == "anyItemType") {
                // compileSequenceType tests for the words "item" and "empty" when the type has no
                // QName or node test.
                operandStack.push("item");
            } else if (str == "emptySequenceType") {
                operandStack.push("empty");
            } else if (str == "typeswitchExpr") {
                // compileCastLike with code 5 takes every expression above this marker as the
                // typeswitch's operands.
                operandStack.startMarker();
            } else if (str == "typeswitchExprCaseClause") {
                // Each case or default clause gets its own scope, so its variable is visible only
                // inside that clause; compileTypeswitchCase and compileTypeswitchDefault close it.
                scope.beginScope();
            }  else if (str == "typeswitchExprDefaultClause") {
                scope.beginScope();
            } else if (str == "typeswitchCaseVariable") {
                operandStack.startMarker();
            } else if (str == "typeswitchDefaultVariable") {
                operandStack.startMarker();
            } else if (str == "externalDefinition") {
                // compilePrologVar sees this String on top instead of an initializer Expr and
                // makes the variable bindable from outside.
                operandStack.push("external");
            } else if (str == "external") {
                operandStack.push("external");
            } else if (str == "schemaImport") {
                // The ImportDecl travels on the stack. The namespacePrefix, targetNamespace and
                // targetLocation ends each pop it, fill one field and push it back before
                // compileSchemaImport consumes it.
                operandStack.push(new ImportDecl(ImportDecl.SCHEMA_IMPORT));
            } else if (str == "validateExpr") {
                operandStack.startMarker();
            } else if(str == "moduleImport"){
                // Module import is refused with XQST0016 when the java.vm.name property names the
                // server VM that the code checks for.
                if (java.lang.System.getProperty("java.vm.name").equals("JServer VM"))
                    throw new XQException(mesg.getMessage0("XQST0016"));
                operandStack.push(new ImportDecl(ImportDecl.MODULE_IMPORT));
                
            } else if(str == "libraryModule"){
                if (java.lang.System.getProperty("java.vm.name").equals("JServer VM"))
                    throw new XQException(mesg.getMessage0("XQST0016"));
                // From here on, name resolution follows library module rules until the compilation
                // ends.
                libraryModule = new LibraryModule();
            } else if (str == "encoding") {
                // Any encoding declaration in the version declaration raises XQE-0239.
                throw new XQException(queryState.getMesg().getMessage0("XQE-0239"));
            } else if(str == "constructionDecl") {
                // A second construction declaration raises XQST0067. The mode itself is read from
                // the text when constructionDecl ends.
                if (hasCompileFlag(CONSTRUCTION_FLAG))
                    throw new XQException(mesg.getMessage0("XQST0067"));
                setCompileFlag(CONSTRUCTION_FLAG);
            } else if(str == "pragma") {
                currentDeclKind = PRAGMA_KIND;
                operandStack.startMarker();
            } else if(str == "extensionExpr") {
                operandStack.startMarker();
            } else if(str == "schemaElementTest" || str == "schemaAttributeTest" ) {
                
            } else if(str == "module") {
                
            } else if(str == "optionDecl") {
                // Marks an option declaration so that compileName rejects its unprefixed name with
                // XPST0081.
                currentDeclKind = OPTION_KIND;
            }
        }      
    }

    @Override
    public final void characters(char[] ch, int start, int length)
    {
        // In both trace modes the text is only printed and never reaches the operand stack.
        if (compState.debugWriter != null && XPath.traceAsXml)
        {
            if (compState.debugWriter != null) {
                // Text is content, so an open start tag gets its '>' before the text is written.
                if (outputState == 1) compState.debugWriter.print(">");
                outputState = 2;
                String str = XQueryUtils.escapeXml(ch, start, length, false);
                compState.debugWriter.print(str);
                return;
            }
            
        } else if (compState.debugWriter != null) {
            outputState = 2;

            String str = XQueryUtils.escapeXml(ch, start, length, true);
            
            compState.debugWriter.print(str);

            return;
        }
        
        if (debugTrace) System.out.println(" Pushing string. ("
                                           + new String(ch, start, length) +
                                           ")");

        // Every text run is pushed as its own String. The enclosing element's compile method
        // consumes it as a name, literal text or keyword such as DESCENDING.
        operandStack.push(new String(ch, start, length));
    }

    @Override
    public final void endElement(String uri, String localName, String qName) {
        int i;
        String str = null;

        // In trace modes an end tag only closes the printed element, and returns before any
        // compilation.
        if (compState.debugWriter != null && XPath.traceAsXml) {
            indentLevel--;
            indentLevel--;
            // State 3 means the last output ended a line after an end tag, so the indentation has
            // to be written before this end tag.
            if (outputState == 3) {
                for (i = 0; i < indentLevel; i++) compState. debugWriter.print(" ");
            }
            // Nothing was printed since the start tag, so it closes as an empty element.
            if (outputState == 1) {
                compState.debugWriter.println("/>");
                outputState = 3;
                compState. debugWriter.flush();

            } else {
                compState.debugWriter.println("</" + qName + ">");
                outputState = 3;
                compState. debugWriter.flush();
            }
            return;
        } else if (compState.debugWriter != null) {
            indentLevel--;
            indentLevel--;

            // An element that held only text closes on the same line; otherwise the end tag starts
            // a new indented line.
            if (outputState != 2) {
                compState.debugWriter.println("");
                for (i = 0; i < indentLevel; i++) compState. debugWriter.print(" ");
            }

            outputState = 3;

            compState.debugWriter.println("</" + qName + ">");
            compState. debugWriter.flush();
            return;
        }
        // Interned so that the identity comparisons below match the literal names.
        str = localName.intern();

        if (str == "elementConstructor")             compileElementCons();
        else if (str == "exprlist")             compileExprList(); //ElementContent handling
        else if (str == "attributeConstructor") compileAttributeCons();
        else if (str == "ifThenElseExpr")       compileIfThenElse();
        else if (str == "variableInExpr")       compileForBinding();
        else if (str == "variable")             compileVariableRef();
        else if (str == "constant")             compileConstant();
        else if (str == "xpathStep")            compileStep();
        else if (str == "nameWithAxis")         compileAxisStep();
        else if (str == "identifier")           compileIdentifier();
        else if (str == "dot")           compileDot();
        else if (str == "dotdot")           compileDotDot();
        else if (str == "function")       compileOperator();
        else if (str == "functionCall")         compileFunctionCallExpr();
        else if (str == "predicate")             compilePredicate();
        else if (str == "predicatedExpr")       compilePredicated();
        else if (str == "flwr")                 compileFlwr();
        else if (str == "where")                operandStack.push(str); // marks the where for flwr.

        else if (str == "return")               compileReturn();
        else if (str == "letAssignment")        compileLetClause();
        else if (str == "query")                compileQuery();
        else if (str == "orderBy")              compileOrderBy();
        else if (str == "functionDefinition")   compileFunctionDefn();
        else if (str == "paramList")            compileParamList();
        else if (str == "param")                compileParam();
        else if (str == "unaryExpr")            compileUnary();
        else if (str == "computedElement") {
            // compileComputedCons runs before the depth counter drops, so it still sees the depth
            // of the element being closed.
            compileComputedCons(str);
            computedElementDepth--;
        }
        else if (str == "computedAttribute")    compileComputedCons(str);
        else if (str == "xmlComment")           compileXmlComment();
        else if (str == "xmlCDataSection")      compileCData();
        else if (str == "xmlPI")                compileXmlPI();
        else if (str == "computedXmlComment")   compileComputedComment();
        else if (str == "computedXmlPI")        compileComputedCons(str);
        else if (str == "computedText")         compileComputedText();
        else if (str == "computedDocument")     compileComputedDocument();


        else if (str == "quantifiedExpr")       compileQuantified();
        else if (str == "prolog_variable") {
            compilePrologVar();

        } else if (str == "default_collation") {
            // Only one default collation may be declared, and a second raises XQST0038.
            if (queryState.getDefaultCollation() != null)
                throw new XQException(mesg.getMessage0("XQST0038"));
            else {
                String value = (String)operandStack.pop();
                try {
                    // The collation is first checked as written. If that fails, it is resolved
                    // against the base URI and checked again; a failure on that second path is
                    // reported as XQST0038.
                    FNUtil.checkCollation(value);
                } catch (Exception e) {
                    try {
                        value =
                            XQueryUtils.resolveUri(value,
                                                          queryState.getBaseURI());
                        FNUtil.checkCollation(value);
                    }
                    catch (oracle.xml.xqxp.XQException xe) {
                        throw new XQException(mesg.getMessage0("XQST0038"),
                                              mesg.getMessage0(xe.getErrorCode()));
                    }
                    catch (OraURIException xe) {
                        throw new XQException(mesg.getMessage0("XQST0038"),
                                              xe);
                    }
                }
                // The value stored is whichever form passed the check, so a relative name is kept
                // in its resolved form.
                queryState.setDefaultCollation(value);
            }

        } else if (str == "base_uri") {
            // A second base URI declaration raises XQST0032. The value is trimmed, and one that is
            // not a valid URI raises XQST0046.
            if (queryState.getBaseURI() != null)
                throw new XQException(mesg.getMessage0("XQST0032"));
            else {
                String value = ((String)operandStack.pop()).trim();
                
                if(!XQueryUtils.isValidURI(value))
                    throw new XQException(mesg.getMessage0("XQST0046"));
                
                queryState.setBaseURI(value);
            }

        } else if (str == "constructionDecl") {
            // The construction keyword text pushed earlier is turned into the mode code by
            // XQueryUtils.
            queryState.setConstructionMode(XQueryUtils.constructionModeCode((String)operandStack.pop()));
            
        } else if(str == "version") {
            checkVersion();
            
        } else if (str == "sequenceType" || str == "singleType" ||
                   str == "typeDeclaration") {
            compileSequenceType();
        } else if (str == "elementTest")         { compileNodeTest(Node.ELEMENT_NODE, false);
        } else if (str == "attributeTest")       { compileNodeTest(Node.ATTRIBUTE_NODE, false);
        } else if (str == "schemaElementTest")   { compileNodeTest(Node.ELEMENT_NODE, true);
        } else if (str == "schemaAttributeTest") { compileNodeTest(Node.ATTRIBUTE_NODE, true);
        } else if (str == "documentTest")        { compileNodeTest(Node.DOCUMENT_NODE, false);
        } else if (str == "piTest")              { compileNodeTest(Node.PROCESSING_INSTRUCTION_NODE, false);
        } else if (str == "anyKindTest")         { compileNodeTest(0, false);
        } else if (str == "textTest")            { compileNodeTest(Node.TEXT_NODE, false);
        } else if (str == "commentTest")         { compileNodeTest(Node.COMMENT_NODE, false);
        } else if (str == "schemaElementTest")   { compileNodeTest(Node.ELEMENT_NODE, true);
        } else if (str == "schemaAttributeTest") { compileNodeTest(Node.ATTRIBUTE_NODE, true);
        } else if (str == "QName" || str == "atomicType" ||
        		   str == "piTarget" ||
        		   str == "piValue") 
        				{ compileName();
        } else if (str == "instanceOfExpr")      { compileCastLike((byte) 1);
        } else if (str == "treatExpr")           { compileCastLike((byte) 4);
        } else if (str == "castableExpr")        { compileCastLike((byte) 3);
        } else if (str == "castExpr")            { compileCastLike((byte) 2);
        } else if (str == "typeswitchExpr")      { compileCastLike((byte) 5);
        } else if (str == "typeswitchExprCaseClause") { compileTypeswitchCase(); 
        } else if (str == "typeswitchExprDefaultClause") { compileTypeswitchDefault();
        } else if (str == "typeswitchCaseVariable") { compileTypeswitchCaseVar();
        } else if (str == "typeswitchDefaultVariable") { compileTypeswitchDefaultVar();
        } else if (str == "namespacePrefix"){
            // The prefix text lies above the ImportDecl pushed at import start, so both are popped
            // and the filled declaration is pushed back.
            String namespacePrefix = (String)operandStack.pop();
            ImportDecl importDecl = (ImportDecl)operandStack.pop();
            importDecl.namespacePrefix = namespacePrefix;
            operandStack.push(importDecl);
        } else if (str == "defaultElementNamespace"){
            ImportDecl importDecl = (ImportDecl)operandStack.pop();
            importDecl.isDefaultElementNS = true;
            operandStack.push(importDecl);
        } else if (str == "targetNamespace"){
            String targetNamespace = (String)operandStack.pop();
            // An invalid target namespace raises XQST0046 before the ImportDecl is touched.
            if(!XQueryUtils.isValidURI(targetNamespace))
                throw new XQException(mesg.getMessage0("XQST0046"));
            ImportDecl importDecl = (ImportDecl)operandStack.pop();
            importDecl.targetNS = targetNamespace;
            operandStack.push(importDecl);
        } else if (str == "targetLocation"){
            String targetLocation = (String)operandStack.pop();
            if(!XQueryUtils.isValidURI(targetLocation))
                throw new XQException(mesg.getMessage0("XQST0046"));
            ImportDecl importDecl = (ImportDecl)operandStack.pop();
            // Location hints are kept in document order in a list created lazily;
            // compileSchemaImport and compileModuleImport try them in that order.
            if(importDecl.targetLoc == null )
                importDecl.targetLoc = new ArrayList(5);
            importDecl.targetLoc.add(targetLocation);
            operandStack.push(importDecl);
        } else if (str == "prefix") {
            String prefix = (String)operandStack.pop();
            // A library module may not take the reserved prefixes xml or xmlns; they raise
            // XQST0070.
            if(prefix.equals("xml") || prefix.equals("xmlns"))
                throw new XQException(mesg.getMessage0("XQST0070"));
            libraryModule.setPrefix(prefix);
        } else if (str == "uri") {
            // uri is endElement's own parameter, reused for the module's target namespace.
            uri = (String)operandStack.pop();
            // An empty module namespace raises XQST0088.
            if(uri == null || uri.length() == 0)
                throw new XQException(mesg.getMessage0("XQST0088"));
            libraryModule.setTargetURI(uri);
            
        } else if (str == "schemaImport") {
            compileSchemaImport();
        } else if (str == "validateExpr") {
            compileValidate();
            
        } else if (str == "optionDecl") {
            compileOptionDecl();
        } else if(str == "pragma"){
            compilePragma();
        } else if(str == "extensionExpr"){
            compileExtension();
        } else if(str == "moduleImport"){
            compileModuleImport();
            
        } else if(str == "moduleDecl"){
            // Binds the module's prefix to its target URI in queryState, so later names in the
            // module that use the prefix resolve.
            queryState.addNamespace(libraryModule.getPrefix(), 
                                    libraryModule.getTargetURI());
            
        } else if(str == "libraryModule"){
            finishLibraryModule();
            
        } else if( str == "orderedExpr"){
            
        }else if( str == "unorderedExpr"){
            
        // These rules are already handled previous to the parent rule.
        } else if(str == "validationMode" || str == "validationContext" 
                  || str == "tagName" || str == "identifier"
                  || str == "attributeName" || str == "attributeValue" 
                  || str == "xmlspaceDecl" || str == "inheritnamespacesDecl"
                  || str == "orderingDecl" || str == "emptyOrderingDecl"
                  || str == "nodeDecl"
                  || str == "namespaceDecl" || str == "unarySign"
                  || str == "xpathAxis" || str == "order"
                  || str == "emptyOrder" || str == "orderCollation"
                  || str == "orderModifier" || str == "prolog"
                  || str == "nillable" || str == "type"
                  || str == "nodeName" || str == "typeName" 
                  || str == "occurrenceIndicator"
                  || str == "anyItemType" || str == "emptySequenceType"
                  || str == "variableBinding" || str == "externalDefinition" 
                  || str == "external" || str == "module" 
                  || str == "copyNamespacesDecl"){
            
        } else {
            // Any element name this compiler does not recognize raises XQE-0202 with the name.
            throw new XQException(mesg.getMessage1("XQE-0202",str));
        }
    }

    /**
     * Only version "1.0" is accepted; "3.0", for example, raises XQST0031.
     */
    private void checkVersion()
    {
        String version = (String)operandStack.pop();
        
        if(!version.equals("1.0")){
            throw new XQException(queryState.getMesg().getMessage0("XQST0031"));
        }
    }

    private void compileIfThenElse()
    {
        Expr eElse = null;

        // Arity counts the operands above the marker: 3 means an else branch, 2 means none and the
        // Case gets null for it, and any other count raises XQE-0203.
        int arity = operandStack.getArity();
        if (arity == 3)
            eElse  = (Expr)operandStack.pop();
        else if ( arity != 2 )
            throw new XQException(mesg.getMessage0("XQE-0203"));
        // Operands come off in reverse order of pushing, so the condition, pushed first, is popped
        // last.
        Expr eThen = (Expr)operandStack.pop();
        Expr eCond = (Expr)operandStack.pop();

        Case    eCase  = new Case(eCond, eThen,eElse);

        operandStack.popToMarker();
        operandStack.push(eCase);
    }

    /**
     * letAssignment pushes no marker, so the variable name, optional type and expression sit
     * directly on the flwr's operands. The type is recognized by its class before the name is
     * popped.
     */
    private void compileLetClause()
    {
    
        Expr expr = (Expr) operandStack.pop();
        Object typeOrName;

        QName qName;
        VariableRef2 newvar;

        if ((typeOrName = operandStack.pop()) instanceof OXMLSequenceType){
            String varName = ((String)(operandStack.pop()));
            qName = XQueryUtils.resolveVarQName(queryState, varName);
            newvar = new VariableRef2(qName, expr, (OXMLSequenceType)typeOrName);
        } else {
            String varName = (String)typeOrName;
            qName = XQueryUtils.resolveVarQName(queryState, varName);
            newvar = new VariableRef2(qName, expr);
        }
        // The variable is defined only after its expression was compiled, so a let expression that
        // names its own variable sees an outer one. Clauses that follow see the new one.
        scope.define(qName, newvar);
        // compileFlwr collects such references, when they report themselves as binding variables,
        // and attaches them to the preceding for plan.
        operandStack.push(new VariableRef(newvar));
    }
    

    private void compileReturn(){
             
        // The return expression is wrapped as a reference under the handler name. compileFlwr
        // therefore pops it as the topmost VariableRef, above any order-by plan or where mark.
        VariableRef2 newvar = new VariableRef2(queryState.getHandlerQName(),
                                     (Expr)operandStack.pop());

        operandStack.push(new VariableRef(newvar));
    }

    /**
     * A quantified expression is compiled as a FLWOR with the satisfies clause as its where
     * clause, wrapped in exists(). For every, both the criterion and the exists result are negated
     * through LogicalExpr, which gives not(exists(... where not(criterion))).
     */
    private void compileQuantified(){
      
        // The return value is a constant, since exists only asks whether any binding passes the
        // where clause.
        VariableRef2 newvar = new VariableRef2(queryState.getHandlerQName(),
                                     new Literal(0));

        Expr criteria = (Expr)operandStack.pop();
        
        // getArity is read before popToMarker and must equal the number of popped items; a
        // mismatch raises XQE-0206 with both counts.
        int numChildren = operandStack.getArity();         

        Object [] markedStack = (operandStack.popToMarker());
        
        if(markedStack.length != numChildren) throw new XQException(mesg.getMessage2("XQE-0206",
                                                                                 Integer.toString(numChildren),
                                                                                 Integer.toString(markedStack.length)));
        // markedStack[0] is the quantifier word pushed at the quantifiedExpr start, right above
        // the marker.
        if(markedStack[0].equals("every"))
            criteria = new LogicalExpr(criteria);

        int jj = 0;
        // Every item after the quantifier has to be a plan operator from a variable binding; any
        // other item raises XQE-0001 with its index.
        PlanOperator [] planOperators = new PlanOperator[numChildren-1];
        for (int ii = 1; ii < numChildren; ii++) {
            if ((markedStack[ii] instanceof PlanOperator)) {
                planOperators[jj++] = (PlanOperator)(markedStack[ii]);
            } else {
                throw new XQException(mesg.getMessage1("XQE-0001", Integer.toString(ii)));
            }
        }
        
        BindingExpr flwr_expr = new BindingExpr(planOperators,
                                  null,
                                  criteria,
                                  new VariableRef( newvar ) );

            FlworExpr flwor = new FlworExpr(flwr_expr);
            ExistsExpr exists = new ExistsExpr( flwor );
            
        if(markedStack[0].equals("every")){
            LogicalExpr notExists = new LogicalExpr(exists);
            operandStack.push(notExists);
        }
        else{
            operandStack.push(exists);
        }
                // Closes the scope opened at the quantifiedExpr start.
                scope.endScope();

    }

    private void compileQuery()
    {
        // The root expression must be the only item left on the stack; any leftover raises
        // XQE-0204.
        execTree = (Expr)operandStack.pop();

        if (!operandStack.isEmpty())
            throw new XQException(mesg.getMessage0("XQE-0204"));

        if ( prologSeen )
            scope.endScope();
        
        // Deferred function calls are resolved before bodies are normalized and prolog variables
        // checked, because both of those steps need call targets filled in.
        finishModule();
    }

    /**
     * Copies the prolog variables, function definitions and imported modules gathered in
     * queryState into the module, before the shared finishing steps run.
     */
    private void finishLibraryModule(){
        
        libraryModule.setPrologVars(queryState.getPrologExpressions());
        libraryModule.setFunctionDefns(queryState.getFunctionDefinitions());
        libraryModule.setImportedModules(importedModules);
        
        finishModule();
    }
    
    /**
     * Calls are resolved first, so that normalization and the recursion check see call targets
     * filled in.
     */
    private void finishModule(){
        resolveDeferredFnCalls();
        normalizeFunctionDefns();
        runPrologVisitors();
    }
    
    /**
     * Each order spec leaves four entries, pushed as expression, direction, empty order and
     * collation, so the total has to be a multiple of 4 or XQE-0205 is raised.
     */
    private void compileOrderBy()
    {
        int total = operandStack.getArity();
        if (total % 4 != 0 )
            throw new XQException(mesg.getMessage0("XQE-0205"));
        int arity = total / 4;

        BitSet descending = new BitSet(arity);
        BitSet emptiesGreatest = new BitSet(arity);
        String collations[] = new String[arity];
        Expr exprs [] = new Expr[arity];
        // Specs are popped from last to first, and jj = ii/4 fills the arrays from the end. With
        // total 8, the first pass has ii = 4 and fills index 1, and the second has ii = 0 and
        // fills index 0.
        for (int ii = total-4; ii >= 0; ii -=4) {
            int jj = ii/4;
            collations[jj] = ((String)operandStack.pop());
            String emptyOrder = (String)operandStack.pop();
            // "EMPTY_GREATEST", or "DEFAULT" while the declared default is 0, sets the bit;
            // "EMPTY_LEAST" and "DEFAULT" after an empty-order-least declaration leave it clear.
            if (emptyOrder.equals("EMPTY_GREATEST") ||
                (emptyOrder.equals("DEFAULT") && 
                 queryState.getDefaultEmptySeqOrder() == 0))
                emptiesGreatest.set(jj);
            // The parser writes "null" when no collation is named.
            if (collations[jj].equals("null"))
                collations[jj] = null;
            else {
                try {
                    // A named collation that fails the check raises XQST0076 with the underlying
                    // error code.
                    FNUtil.checkCollation(collations[jj]);
                } catch (oracle.xml.xqxp.XQException e) {
                    throw new XQException(mesg.getMessage0("XQST0076"),
                                          mesg.getMessage0(e.getErrorCode()));
                }
            }
            String orderMod = (String)operandStack.pop();

            // Only "DESCENDING" sets the bit; any other direction word counts as ascending.
            if (orderMod.equals("DESCENDING") ) descending.set(jj);
            exprs[jj] = (Expr)operandStack.pop();
        }
        // compileFlwr hands the order-by plan to the FLWOR plan.
        VariablePlan orderByPlan = new VariablePlan(exprs, descending, emptiesGreatest, collations);
        // The marker is popped only after all specs, so nothing besides the spec entries may sit
        // above it.
        operandStack.popToMarker();             //pop-marker
        operandStack.push(orderByPlan);
    }


    /**
     * Stack from the top: the return VariableRef, an optional order-by VariablePlan, an optional
     * where mark over the where expression, then the for/let bindings down to the marker.
     */
    private void compileFlwr()
    {
        VariableRef ref = (VariableRef)operandStack.pop();

        //Only the folowing can be on top:
        Expr whereExpr = null;

        VariablePlan orderByPlan = null;
        // An order-by plan, if present, lies right under the return reference, and a where mark
        // lies under that.
        Object whereExprTmp = operandStack.peek();
        if(whereExprTmp instanceof VariablePlan){
            orderByPlan = (VariablePlan)operandStack.pop();
            whereExprTmp = operandStack.peek();
        }
        // A where clause's expression lies under the mark its end pushed; a variable reference
        // there is no binding.
        if (whereExprTmp == "where") {
            operandStack.pop();
            whereExpr = (Expr)operandStack.pop();
        }

        // What remains above the marker are the for plans and let references in clause order.
        int numChildren = operandStack.getArity();         //No of bindingVar

        Object [] markedStack = (operandStack.popToMarker());
        
        if(markedStack.length != numChildren) throw new XQException(mesg.getMessage2("XQE-0206",
                                                                                 Integer.toString(numChildren),
                                                                                 Integer.toString(markedStack.length)));

        int ii, jj;
        ii = 0;                                     //index in markedStack
        PlanOperator currentPlan = null;
        jj = 0;
        PlanOperator [] planOperators = new PlanOperator[numChildren];
        VariableRef [] varRefs = new VariableRef[numChildren];
        // A FLWOR that starts with a let has no for plan to carry that let. A for plan over one
        // constructed dummy element with a placeholder variable is put in slot 0 to hold it.
        if (markedStack[ii] instanceof VariableRef        ) {  //query will have a var reference.

            if (((VariableRef)(markedStack[ii])).isBindingVariable())
            {
                //theres a let clause surviving at the flwr
                VariableRef placeholderRef = new VariableRef(new Variable(queryState.getHandlerQName()));

                currentPlan = new ForPlan(new ElementConstructor((byte) 1, "dummy", null, null, null), placeholderRef);

                // The placeholder takes plans[0]; the loop below attaches the leading let
                // references to it.
                jj = 1;
                planOperators[jj-1] = currentPlan;
            }
        }

        // Binding variables that follow a plan operator are collected and attached to the most
        // recent plan. When no plan precedes them, currentPlan is null at the setPredicates call.
        while (ii < (numChildren))  {

            // For example, [for A, let1, let2, for B] gives A the predicates [let1, let2] and
            // gives B none; the plans are then [A, B].
            if (markedStack[ii] instanceof PlanOperator) {
                currentPlan = (PlanOperator)(markedStack[ii        ]);
                planOperators[jj++] = currentPlan;
                ii++;
                continue;
            }
            int kk = 0;
            
            while ((ii < numChildren) && (markedStack[ii] instanceof VariableRef) &&
                   (((VariableRef)(markedStack[ii])).isBindingVariable()) ) {
                varRefs[kk] = (VariableRef)(markedStack[ii]); 
                ii++;
                kk++;
            }
            
            VariableRef [] bindings = new VariableRef[kk];

            for (int mm = 0; mm < bindings.length; mm++) {
                bindings[mm] = varRefs[mm];
            }
            currentPlan.setPredicates(bindings); 
        }

        // The array was sized for the worst case of one plan per entry, so it is trimmed to the jj
        // plans that were actually filled.
        PlanOperator[] plans = new PlanOperator[jj];
        
        System.arraycopy(planOperators, 0, plans, 0, jj);

        // Catch where, return, etc. Not else where. catch them in start itself.
        
        PlanOperator flwr_expr = new BindingExpr(plans, orderByPlan,
                              whereExpr, ref);

        FlworExpr flwor = new FlworExpr(flwr_expr);
        operandStack.push(flwor);
        // Matches the beginScope made at the flwr start, so the bound variables go out of view
        // after the FLWOR.
        scope.endScope();
    }

    private void compileConstant(){
        // The text was pushed after the datatype word, so it comes off first.
        String text = (String)operandStack.pop();
        String datatype = (String)operandStack.pop();      
        
        // Only the four literal kinds are accepted; any other datatype word raises XQE-0208.
        if ((datatype != "CHARSTRING") && (datatype != "INTEGER_LITERAL") &&
            (datatype != "DECIMAL_LITERAL") && (datatype != "DOUBLE_LITERAL"))
	{
            throw new XQException(mesg.getMessage1("XQE-0208", datatype));
	}
        else if ( datatype == "INTEGER_LITERAL" )
            operandStack.push(new Literal(text, 22));
        else if ( datatype == "CHARSTRING" )
            operandStack.push(new Literal(text));
        else if ( datatype == "DECIMAL_LITERAL" )
            operandStack.push(new Literal(text, 5));
        else 
            operandStack.push(new Literal(text, 4));

        if (debugTrace) System.out.println(" node arity"  + operandStack.getArity());
    }

    private void compileVariableRef(){             //rule variable_ref
        String varName = (String)operandStack.pop();
        QName qName = XQueryUtils.resolveVarQName(queryState, varName);
        
        // Scopes are searched first, then the current library module or the imported module of the
        // name's namespace.
        Variable var = findVariable(qName);
        
        if(var == null) {
            // With undeclared variables allowed, the first reference creates a global external
            // binding, registered for the set methods and as a prolog expression. Later references
            // then find it through the scope.
            if(compState.allowsUndeclaredVariables()){
                var = new BindExpr( qName, null );
                scope.defineGlobal(qName, var);
                boundVariables.put(qName, var);
                externalVarNames.add(qName);
                queryState.addPrologExpression(var);
            }
            else throw  new  XQException (mesg.getMessage0("XPST0008"), 
                                          mesg.getMessage1("XQE-0209",
                                                           varName));
        } else {
            // Only an existing variable is counted as referenced; a freshly created binding starts
            // with the count its constructor gives it.
            var.addReference();
        }
        operandStack.push(new VariableRef( var ));

    }

    private void compilePredicated(){

        // The items between this element's marker and the top are the base expression, the steps
        // and the predicates in document order.
        Object [] markedStack = (operandStack.popToMarker());        
        PredicateSet predset = new PredicateSet();
        boolean predOnly = true;
        Expr nonPredExpr = null;

        // handle leading stepExpr
        boolean leadingStepexpr = false;

        // An arity of 0 here means the predicated expression is the first operand of its parent. A
        // leading name then stays the filtered expression instead of becoming a child step.
        if(operandStack.getArity() == 0 &&
           markedStack.length > 0 && markedStack[0] instanceof NameStep)
            leadingStepexpr = true;

        for(int i = 0; i < markedStack.length; i++){

            // Predicates collect in order into one set. Steps go back onto the stack; any other
            // item becomes the filtered expression, the last such item winning.
            if((markedStack[i] instanceof Predicate) ) {
                predset.addPredicate((Predicate)markedStack[i]);
            } else if((!leadingStepexpr && 
                      (markedStack[i] instanceof NameStep)) ||
                      (markedStack[i] instanceof ItemTypeExpr) ||
                      (markedStack[i] instanceof AxisStep2)){
                operandStack.push(markedStack[i]);
                
            } else {
                predOnly = false;
                nonPredExpr = (Expr)markedStack[i];
            }
        }
        
        // With no plain expression, the predicates belong to a step. A pushed-back name or kind
        // test is rebuilt as a child-axis step, kind 3, the code compileAxisStep uses for child::.
        if(predOnly){
            // A step takes the predicates as its own, so they filter the nodes of each context
            // node wherever the step stands: in a path, a function argument or a predicate.
            Object base = operandStack.peek();
            if(base instanceof NameStep){
                NameStep name = (NameStep)operandStack.pop();
                base = new AxisStep2(3, name.getLocalName(), name.getNamespace(), null);
                ((AxisStep2)base).setOrdered(false);
                operandStack.push(base);
            } else if(base instanceof ItemTypeExpr){
                // a kind test with predicates is a child step too, as ItemTypeExpr.normalize makes it
                ItemTypeExpr test = (ItemTypeExpr)operandStack.pop();
                int kind = test.getKind();
                base = new AxisStep2(3, test.getLocalName(), test.getNamespaceUri(), null);
                ((AxisStep2)base).setOrdered(false);
                // Kind 0 comes from anyKindTest and matches every node; other kinds restrict the
                // step to that node type.
                if(kind == 0)
                    ((AxisStep2)base).setAnyNode(true);
                else
                    ((AxisStep2)base).setKind(kind);
                // Document, attribute and element tests also get a resolved sequence type, as
                // compileStep and compileAxisStep give them.
                if(kind == Node.DOCUMENT_NODE || kind == Node.ATTRIBUTE_NODE || kind == Node.ELEMENT_NODE){
                    ((AxisStep2)base).markNormalized();
                    ((AxisStep2)base).setSequenceType(test.resolveType(queryState));
                }
                operandStack.push(base);
            }
            // With no step to hold them, the PredicateSet itself is pushed, and the enclosing
            // compile method finds it by class.
            if(base instanceof AxisStep2)
                ((AxisStep2)base).setPredicates(predset);
            else
                operandStack.push(predset);
        } else {
            PredicatedExpr predExpr = new PredicatedExpr(nonPredExpr, predset);
            operandStack.push(predExpr);
        }
    }

    private NameStep createNameStep(String str){
        String prefix = XQueryUtils.prefixOf(str);
        String name = XQueryUtils.localNameOf(str);
        // Uses the element rules, so an unprefixed name takes the default element namespace.
        String namespace = resolveElemNs(prefix, name);

        return new NameStep(str, namespace, name);
    }
        
    private void compilePredicate()
    {
        Expr expr = (Expr)operandStack.pop();
        Predicate predicate = new Predicate(expr);                   
        
        operandStack.push(predicate);
    }

    private void compileIdentifier()
    {
        operandStack.push(createNameStep((String)operandStack.pop()));
    }

    private void compileDot(){
        operandStack.push(new ContextItemExpr());
    }

    private void compileDotDot(){
        // ".." becomes a parent-axis step, kind 8 as for parent::, matching any node, and marks
        // the query as using a reverse axis.
        AxisStep2 parent = new AxisStep2(8, null, null, null);
        parent.setAnyNode(true);
        operandStack.push(parent);
        compState.setHasRevAxis(true);
    }

    /**
     * Passes the library module's target URI, or null in a main module, along with the prefix to
     * queryState.resolveNamespace.
     */
    private String resolveModuleNs(String prefix){
        
        String moduleUri = null;
        if(libraryModule != null){
            moduleUri = libraryModule.getTargetURI();
        }
        return  queryState.resolveNamespace(prefix, moduleUri);
    }
    private String resolveElemNs(String prefix, String name)
    {
        return resolveElemNsWith(prefix, name, false);
    }

    /**
     * For example, "a:b" resolves a or raises XPST0081; "*:b" and "*" give the wildcard "*"; an
     * unprefixed element name gets the default element namespace; an unprefixed attribute name
     * stays null, meaning no namespace.
     */
    private String resolveElemNsWith(String prefix, String name, boolean isAttr)
    {
        String namespace = null;

        if (prefix != null && !prefix.equals("") && !prefix.equals("*")) {
            namespace = queryState.resolveNamespacePrefix(prefix);
            
            if(namespace == null)
                    throw new XQException(mesg.getMessage0("XPST0081"),
                                          mesg.getMessage1("XQE-0232",
                                                           prefix));

        } else if (prefix != null && prefix.equals("*")) {
                    namespace = "*";
        } else if (prefix == null && "*".equals(name)) {
                    namespace = "*";
        } else if (prefix == null && !isAttr) {
            namespace = queryState.getDefaultElemNS();
        } 

        return namespace;
    }

    /**
     * Above the marker lie the separator, the left side, optional predicates and the right side,
     * with predicates possibly also on top. arity excludes the right side and has to come to 2.
     */
    private void compileStep(){

        Expr expr = null;
        Expr returnExpr =null;
        
        AxisStep2 descendantStep = null;

        PredicateSet predSet = null;
        if(operandStack.peek() instanceof PredicateSet)
            predSet = (PredicateSet)operandStack.pop();
        
        int arity = operandStack.getArity()-1;
        
        Object rhs = operandStack.pop();
        
        String str = null;

        if(debugTrace) System.out.println(" compileStep: node arity ==" + arity + "str = " + str );

        // A PredicateSet just under the right side belongs to it as well; it is taken out so that
        // the arity check counts only the separator and the left side.
        if(arity > 2 && operandStack.peek() instanceof PredicateSet){
            predSet = (PredicateSet)operandStack.pop();
            arity--;
        }
        if (arity != 2)
            throw new XQException(mesg.getMessage0("XQE-0213"));

        Object lhs = operandStack.pop();
        String separator = (String)operandStack.pop();
        operandStack.popToMarker();                 //pop-marker

        // A bare string on the left means no expression was compiled for it, and raises XQE-0214.
        if(lhs instanceof String)
            throw new XQException(mesg.getMessage0("XQE-0214"));
        
        expr = (Expr)lhs;
        
        Expr rhsStep = null;

        if(rhs instanceof ItemTypeExpr){
            ItemTypeExpr nodeTest = (ItemTypeExpr)rhs;
            

            // "/" makes a child step, kind 3, and marks it unordered.
            if(separator == "SLASH"){
                rhsStep = new AxisStep2(3, 
                                        nodeTest.getLocalName(), nodeTest.getNamespaceUri(),
                                        predSet);
                ((AxisStep2)rhsStep).setOrdered(false);
            } else if(separator == "SLASHSLASH"){
                if(predSet != null) {
                    descendantStep = new AxisStep2(5, 
                                                   null, null, null);
                    descendantStep.setAnyNode(true);
                    rhsStep = new AxisStep2(3, nodeTest.getLocalName(), 
                                            nodeTest.getNamespaceUri(), predSet);
                } else 
                    rhsStep = new AxisStep2(4, nodeTest.getLocalName(), 
                                            nodeTest.getNamespaceUri(), predSet);                    
            } 
            
            
            
            // The node kind from the test restricts the step, and kind 0 means any node, as in
            // compilePredicated.
            int type = nodeTest.getKind();
            if(type == 0){
                ((AxisStep2)rhsStep).setAnyNode(true);
            } else {
                ((AxisStep2)rhsStep).setKind(type);
                if(type == Node.DOCUMENT_NODE || type == Node.ATTRIBUTE_NODE
                   || type == Node.ELEMENT_NODE){
                    ((AxisStep2)rhsStep).markNormalized();
                    OXMLSequenceType nodeType = nodeTest.resolveType(queryState);
                    ((AxisStep2)rhsStep).setSequenceType(nodeType);
                }
            }            
        } else if (rhs instanceof NameStep || rhs instanceof String){
            
            String localName;
            String namespace = null;
             
            // A name compiled by compileIdentifier already has its namespace; a raw string is
            // resolved here with the element rules.
            if(rhs instanceof NameStep){
                NameStep nameStep = (NameStep)rhs;
                namespace = nameStep.getNamespace();
                localName = nameStep.getLocalName();
            }else {
                str = (String)rhs;    
                String prefix = XQueryUtils.prefixOf(str);                    
                localName = XQueryUtils.localNameOf(str);
                namespace  = resolveElemNs(prefix, localName);
            }

            if(separator == "SLASH"){
                rhsStep = new AxisStep2(3, 
                                        localName, namespace,
                                        predSet);
                ((AxisStep2)rhsStep).setOrdered(false);
                
            } else if(separator == "SLASHSLASH"){
                if(predSet != null) {
                    descendantStep = new AxisStep2(5, 
                                                   null, null, null);
                    descendantStep.setAnyNode(true);
                    rhsStep = new AxisStep2(3, 
                                            localName, namespace,
                                            predSet);
                } else 
                    rhsStep = new AxisStep2(4, 
                                            localName, namespace,
                                            predSet);                    
            }          
        } else if (rhs instanceof AxisStep2){
            // An axis step from compileAxisStep keeps its axis and receives the predicates popped
            // above.
            rhsStep = (AxisStep2)rhs;
            
            //merge with predicates
            ((AxisStep2)rhsStep).setPredicates(predSet);
            if(separator == "SLASHSLASH"){
                // A simple step without predicates under "//" is rewritten in place: self becomes
                // descendant-or-self (kind 5), and any other axis becomes descendant (kind 4).
                // Otherwise a descendant-or-self any-node step is inserted before it.
                if(predSet != null || !XQueryUtils.isSimpleStep((AxisStep2)rhsStep)) {
                    descendantStep = new AxisStep2(5, 
                                                   null, null, null);
                    descendantStep.setAnyNode(true);
                } else {
                    if(((AxisStep2)rhsStep).getAxisKind() == 11)
                        rhsStep = new AxisStep2(5, 
                                                (AxisStep2)rhsStep);
                    else
                        rhsStep = new AxisStep2(4, 
                                                (AxisStep2)rhsStep);
                }                    
            } 
        } else if (rhs instanceof Expr){
            // Any other expression used as a step under "//" gets a descendant-or-self any-node
            // step before it.
            if(separator == "SLASHSLASH"){
                descendantStep = new AxisStep2(5, 
                                               null, null, null);
                descendantStep.setAnyNode(true);
            }
            rhsStep = (Expr)rhs;
        } else
        throw new XQException(mesg.getMessage0("XQE-0211"));

        // An existing path on the left is extended in place. A name on the left starts a new path
        // as a child step, and any other expression becomes the first step of a new path.
        if(expr instanceof PathExpr){
            returnExpr = expr;
            if(descendantStep != null){
                ((PathExpr)returnExpr).addStep(descendantStep);
            }
            ((PathExpr)returnExpr).addStep(rhsStep);
        } else if(expr instanceof NameStep){
            String localName;
            String namespace;
            
            NameStep step = (NameStep)expr;
            localName = step.getLocalName();
            namespace = step.getNamespace();
            
            AxisStep2 lhsStep = new AxisStep2(3, 
                                              localName, namespace, null);
            lhsStep.setOrdered(false);
            returnExpr = new PathExpr();

            ((PathExpr)returnExpr).addStep(lhsStep);
            if(descendantStep != null)
                ((PathExpr)returnExpr).addStep(descendantStep);
            ((PathExpr)returnExpr).addStep(rhsStep);
        } else {
            returnExpr = new PathExpr(expr);
            if(descendantStep != null)
                ((PathExpr)returnExpr).addStep(descendantStep);
            ((PathExpr)returnExpr).addStep(rhsStep);
        }
            
        operandStack.push(returnExpr);
    }



    /**
     * Above the marker lie the axis word and the name or node test, with an optional PredicateSet
     * on top. Any count other than 2 raises XQE-0001.
     */
    private void compileAxisStep()
    {       
        PredicateSet predSet = null;
        if(operandStack.peek() instanceof PredicateSet){
            predSet = (PredicateSet)operandStack.pop();
        }
        
        ItemTypeExpr nodeTest = null;

        int arity = operandStack.getArity();

        String str;
        if (arity != 2)
            throw new XQException(mesg.getMessage1("XQE-0001", "compileNameWithAxis()"));

        Object obj = operandStack.pop();

        if(obj instanceof String){
            str = (String)obj;
        } else if(obj instanceof NameStep){
            str = ((NameStep)obj).getQName();
        } else if (obj instanceof ItemTypeExpr){
            nodeTest = (ItemTypeExpr)obj;
            // A kind test without a name yields a null name string.
            str = nodeTest.getLocalName() == null ? null : nodeTest.getName().getQName();
        } else {
            throw new XQException(mesg.getMessage0("XQE-0211"));
        }

        if(debugTrace) System.out.println(" compileNameWithAxis: str = " + str );
        
        String axis = (String)operandStack.pop();
        AxisStep2 step;
        
        operandStack.popToMarker();                 //pop-marker

        String prefix = XQueryUtils.prefixOf(str);
        str = XQueryUtils.localNameOf(str);
        // Attribute names resolve without the default element namespace, so an unprefixed
        // attribute stays in no namespace.
        boolean isAttr = axis.equals("@") || axis.equals("attribute");
        
        String namespace = resolveElemNsWith(prefix, str, isAttr);

        // Each axis word maps to a numeric axis code. Parent, ancestor, ancestor-or-self,
        // preceding and preceding-sibling also mark the query as using a reverse axis.
        if(axis.equals("child::")){
            step = new AxisStep2(3,str, namespace, predSet);
            step.setOrdered(false);
        }else if (axis.equals("descendant::")){            
            step = new AxisStep2(4,str, namespace, predSet);
        } else if(axis.equals("self::")){
            step = new AxisStep2(11, str, namespace, predSet);
        } else if(axis.equals("descendant-or-self::")){
            step = new AxisStep2(5, str, namespace, predSet);
        } else if(axis.equals("following::")){
            step = new AxisStep2(6,str, namespace, predSet);
        } else if(axis.equals("following-sibling::")){
            step = new AxisStep2(7,str, namespace, predSet);

        } else if(axis.equals("parent::")){
            step = new AxisStep2(8, str, namespace, predSet);
            compState.setHasRevAxis(true);
        } else if(axis.equals("attribute") || axis.equals("@")){
            // The attribute axis also sets the node kind to attribute, so only attribute nodes
            // match.
            step = new AxisStep2(2, 
                                 str, namespace, predSet);
            step.setKind(Node.ATTRIBUTE_NODE);
        }  else if(axis.equals("ancestor::")){
            step = new AxisStep2(0, str, namespace, predSet);
            compState.setHasRevAxis(true);
        } else if(axis.equals("ancestor-or-self::")) {
            step = new AxisStep2(1, str, namespace, predSet);
            compState.setHasRevAxis(true);
        } else if(axis.equals("preceding::")){
            step = new AxisStep2(9, str, namespace, predSet);
            compState.setHasRevAxis(true);
        } else 
            if(axis.equals("preceding-sibling::")){
            step = new AxisStep2(10, str, namespace, predSet);
            compState.setHasRevAxis(true);
        } else {
            throw new XQException("axis not supportted.");
        }
        
        // A kind test narrows the step the same way as in compileStep: kind 0 matches any node,
        // and document, attribute and element tests get their sequence type.
        if(nodeTest != null){
            int type = nodeTest.getKind();
            
            if(type == 0){
                step.setAnyNode(true);
            } else {
                step.setKind(type);
                if(type == Node.DOCUMENT_NODE || 
                   type == Node.ATTRIBUTE_NODE
                   || type == Node.ELEMENT_NODE){
                    step.markNormalized();
                    OXMLSequenceType nodeType = nodeTest.resolveType(queryState);
                    step.setSequenceType(nodeType);
                }
            }            
        }
        operandStack.push(step);
    }

    private void compileAttributeCons(){

        int i;
        Expr valueParts [] = null;
        int arity = operandStack.getArity();
        // Above the marker lie the attribute name and arity-1 value parts, so the parts come off
        // first and the name after them.
        Object[] markedStack = (operandStack.popObjects(arity-1));
        String attrQName = (String)operandStack.pop();
        valueParts = new Expr[arity-1];
        operandStack.popToMarker();                 //pop-marker

        // The literal text parts of the value are normalized and their references expanded here,
        // so that enclosed values are left as they are.
        for (i = 0; markedStack != null && i < markedStack.length; i++) {
            if (markedStack[i] instanceof String) {
                try {
                    markedStack[i] = NameParser.normalizeAttributeValue((String)markedStack[i]);
                } catch (Exception e) {
                    throw new XQException(mesg.getMessage0("XPST0003"), e.getMessage());
                }
            }
        }

        // xmlns and xmlns:prefix attributes become namespace declarations, not attribute nodes.
        // More than one value part raises XQST0022, and no parts means the empty namespace.
        if(attrQName.startsWith("xmlns:") || attrQName.equals("xmlns")) {

            if(arity > 2)
                throw new XQException(mesg.getMessage0("XQST0022"));
            
            String value;
            if(markedStack == null)
                value = "";
            else if (markedStack[0] instanceof String){
                value = (String)markedStack[0];
            } else if (markedStack[0] instanceof Literal){
                value = ((Literal) (markedStack[0])).getString();
            } else {
                throw new XQException(mesg.getMessage0("XQST0022"));
            }

            if(!XQueryUtils.isValidURI(value))
                throw new XQException(mesg.getMessage0("XQST0046"));
                
            if(attrQName.startsWith("xmlns:")){
                String prefix = attrQName.substring("xmlns:".length());
                if(prefix.equals("xml") || prefix.equals("xmlns"))
                    throw new XQException(mesg.getMessage0("XQST0070"));

                // The first xmlns:prefix of this element pushes a fresh namespace map and flips
                // its flag, so compileElementCons pops exactly one map. Later prefixes add to the
                // same map.
                if(!((Boolean)inheritNsStack.peek()).booleanValue()){
                    inheritNsStack.pop();
                    inheritNsStack.push(Boolean.TRUE);
                    queryState.pushNamespaces(new HashMap(5));
                }
                try{
                    queryState.addNamespace(prefix.intern(), 
                                            value);
                } catch (Exception ne) {
                    // A failure to add the prefix, such as a prefix this element already declared,
                    // raises XQST0071.
                    throw new XQException(mesg.getMessage0("XQST0071"), ne); 
                }
            }
            else{
                // A second default xmlns on the same element raises XQST0071; the first pushes the
                // default element namespace for the element's content.
                if(((Boolean)namespaceScopeStack.peek()).booleanValue())
                    throw new XQException(mesg.getMessage0("XQST0071"),mesg.getMessage0("XQE-0227")); 
                namespaceScopeStack.pop();                    
                namespaceScopeStack.push(Boolean.TRUE);
                queryState.pushDefaultElemNS(value);
            }
        } else {
                
            for (i = 0; i < arity-1; i++) {
                // Literal text parts become string literals and enclosed expressions stay as they
                // are; anything else raises XQE-0001.
                if(markedStack[i] instanceof String){
                    valueParts[i] = new Literal((String)markedStack[i]);
                } else if (markedStack[i] instanceof Expr){
                    valueParts[i] = (Expr)markedStack[i];
                } else {
                    throw new XQException(mesg.getMessage1("XQE-0001", "compileAttribute()"));
                }
            }
                
            NodeConstructor attrCons = new NodeConstructor((byte) 1,
                                                                attrQName,
                                                                null, null,
                                                                valueParts);
            operandStack.push(attrCons);
        }
    }

    private void compileElementCons(){

        Expr [] contents = null;
        HashMap inheritedNamespaces = null;
        String defaultNs = null;
        int arity = operandStack.getArity();
        if (arity > 1) {
            // Above the marker lie the element name and arity-1 content expressions; the contents
            // come off first.
            contents = operandStack.popExprs(operandStack.getArity()-1);
        }
        Object name = operandStack.pop();

        // Direct names are resolved now, in the static context of the constructor (a function
        // body runs in its caller's): attribute names while this element's declarations are in scope.
        for (int i = 0; contents != null && i < contents.length; i++)
            if (contents[i] instanceof NodeConstructor && ((NodeConstructor)contents[i]).getKind() == 1)
                ((NodeConstructor)contents[i]).getQName(queryState);

        // The two Booleans pushed at the element start are popped here. When they are true, the
        // namespaces the element declared are taken off queryState and handed to the constructor.
        if(((Boolean)namespaceScopeStack.pop()).booleanValue())
            defaultNs = queryState.popDefaultElementNamespace();

        if(((Boolean)inheritNsStack.pop()).booleanValue())
            inheritedNamespaces = queryState.popNamespaces();
        
        if(name instanceof String){
            ElementConstructor elemCons = 
                new ElementConstructor((byte) 1, (String)name,
                                               contents,
                                               inheritedNamespaces,
                                               defaultNs);
            elemCons.getQName(queryState);
            // The boundary-space setting in effect when the element closes is copied into the
            // constructor.
            elemCons.setWhiteSpacePreserve(queryState.getWhiteSpacePreserve());
            operandStack.popToMarker();                 //pop-marker
            operandStack.push(elemCons);
        }else{
            // A non-string name raises XQE-0216.
            throw new XQException(mesg.getMessage0("XQE-0216"));
        }
    }

    private void compileXmlComment()
   {

       String comment = (String)operandStack.pop();
       
       int len = 0;
       // A comment ending in '-' or containing "--" raises XPST0003. For example, "a-b" is
       // accepted, while "a-" and "a--b" are rejected.
       if((len =comment.length()) != 0 && (comment.charAt(len-1) =='-') || comment.indexOf("--") != -1)
           throw new XQException(mesg.getMessage0("XPST0003"),
                                 mesg.getMessage0("XQE-0101"));
       
       NodeConstructor commentCons = new NodeConstructor((byte) 2, null, null, comment, null);

       operandStack.push(commentCons);       
   }

   private void compileCData(){

       String cData = (String)operandStack.pop();

       // The section's text is taken exactly as parsed and stored as the node's content.
       NodeConstructor cDataCons = new NodeConstructor((byte) 3, null, null, cData, null);

       operandStack.push(cDataCons);       
   }

   private void compileXmlPI()
   {
       // The content text arrived after the target pushed at start, so it is popped first.
       String processContent = (String)operandStack.pop();
       String processTarget = (String)operandStack.pop();

       NodeConstructor xmlPICons = new NodeConstructor((byte) 4, 
                                                            processTarget, null, processContent, null);

       operandStack.push(xmlPICons);       
   }

    private void compileComputedComment(){
        // Every expression above the marker becomes the comment's content.
        Expr contents [] = operandStack.popExprs(operandStack.getArity());
        operandStack.popToMarker();                 //pop-marker

        NodeConstructor comment = new NodeConstructor((byte) 5, 
                                                                    null, null, null, contents);
        
        operandStack.push(comment);
    }

    /**
     * operands[0] is either a literal name (String) or a computed name expression. At most one content
     * expression may follow, otherwise XQE-0001 is raised.
     */
    private void compileComputedCons(String elementName){

        Object operands [] = operandStack.popToMarker();
        String innerQName = null;
        Expr innerExpr = null;

        if (operands[0] instanceof String) {
            innerQName = (String)operands[0];
        }else {
            innerExpr = (Expr)operands[0];
        }
        Expr [ ] contents = null;
        // With two operands the second is the single content expression; with one there is no
        // content.
        if (operands.length == 2){
            contents = new Expr[1];
            contents[0] = (Expr)operands[1];
        } else if (operands.length > 2)
            throw new XQException(mesg.getMessage1("XQE-0001", "compileComputedCons"));

        // elementName is passed from endElement's interned name, so identity comparison is used.
        // A literal name is resolved now, in its static context (see compileElementCons).
        if(elementName == "computedElement"){
            // A literal name is resolved here, in its static context; a computed name expression
            // is kept for evaluation.
            if(innerQName != null){
                ElementConstructor elemCons = new ElementConstructor((byte) 2,
                                                          innerQName, contents, null, null);
                elemCons.getQName(queryState);
                operandStack.push(elemCons);
            } else
                operandStack.push(new ElementConstructor((byte) 2,
                                                          innerExpr, contents, null, null));
          
        } else if(elementName == "computedAttribute"){
            // Both the literal name and the name expression are passed on, one of them null, and
            // getQName is asked to resolve the name now.
            NodeConstructor attrCons = new NodeConstructor((byte) 10,
                                                          innerQName, innerExpr, null, contents);
            attrCons.getQName(queryState);
            operandStack.push(attrCons);
            
        } else if(elementName == "computedXmlPI"){
            
            operandStack.push(new NodeConstructor((byte) 6, 
                                                          innerQName, innerExpr, null, contents));
        }        
    }
    
    private void compileComputedText(){
        // Every expression above the marker becomes the text node's content.
        Expr contents [] = operandStack.popExprsToMarker();
                                        
        NodeConstructor textCons = 
            new NodeConstructor((byte) 7, 
                                                      null, null, null, contents);        
        operandStack.push(textCons);
    }

    private void compileComputedDocument(){
        // Every expression above the marker becomes the document node's content.
        Expr contents [] = operandStack.popExprsToMarker();
                                        
        NodeConstructor docCons = 
            new NodeConstructor((byte) 8, 
                                                      null, null, null, contents);        

        operandStack.push(docCons);
        
    }

    
    private void compileExprList()
    {
        Expr contents [] = null;
        contents = operandStack.popExprs(operandStack.getArity());
        operandStack.popToMarker();                 //pop-marker
        // A step followed by its own PredicateSet is two items that are really one step, so the
        // predicates are attached and the step stands alone. All other lists become an
        // AlternativeExpr of their items.
        if(contents != null && contents.length == 2 && 
           contents[0] instanceof AxisStep2 && contents[1] instanceof PredicateSet ){
            ((AxisStep2)contents[0]).setPredicates((PredicateSet)contents[1]);
            operandStack.push(contents[0]);            
        } else {
            AlternativeExpr expr = new AlternativeExpr(contents);
            operandStack.push(expr);
        }
    }

    private final void compileForBinding()
    {
        // The entries are [name, expr], [name, type or positional name, expr] or [name, positional
        // name, type, expr], as pushed at variableInExpr start.
        final Object[] markedStack = (operandStack.popToMarker());
        final int arity = markedStack.length;
        Object expr = markedStack[arity-1];
        String varName = (String)(markedStack[0]);
        QName rangeName = XQueryUtils.resolveVarQName(queryState, varName);
        Variable rangeVar = null;
        Variable positionalVar = null;
        QName positionalName = null;
        switch(arity) 
            {
           
            case 2:{
                
                rangeVar = new Variable(rangeName);

                break;
            }
            case 3:{
                // With three entries, a sequence type in the middle is the range variable's type;
                // a string there is the positional variable's name.
                if (markedStack[1] instanceof OXMLSequenceType){
                    rangeVar = new Variable(rangeName, (OXMLSequenceType)markedStack[1]);
                    break;
                }
                rangeVar = new Variable(rangeName);
                positionalName = XQueryUtils.resolveVarQName(queryState, (String)markedStack[1]);
                // A positional variable with the same name as the range variable raises XQST0089.
                if(positionalName.equals(rangeName))
                    throw new XQException(queryState.getMesg().getMessage0("XQST0089"));
                
                positionalVar = new Variable( positionalName, 
                                     OXMLSequenceType.TINTEGER);
                break;
            }
            case 4:{
                positionalName = XQueryUtils.resolveVarQName(queryState, (String)markedStack[1]);

                if(positionalName.equals(rangeName))
                    throw new XQException(queryState.getMesg().getMessage0("XQST0089"));

                positionalVar = new Variable( positionalName, OXMLSequenceType.TINTEGER);

                rangeVar = new Variable(rangeName,
                                    (OXMLSequenceType)markedStack[2]);
                break;
            }        
                
            }
        // The variables are defined only after the binding expression was compiled, so "for $x in
        // $x" reads an outer $x. Later clauses see the new ones.
        scope.define(rangeName, rangeVar);
        if(positionalVar != null)
            scope.define(positionalName, positionalVar);        

        ForPlan forPlan;
        // A bare text operand stands for a string literal.
        if(expr instanceof String)
            expr = new Literal((String)expr);
        if (positionalVar == null)
            forPlan = new ForPlan((Expr)expr,
                                                 new VariableRef(rangeVar));
        else
            forPlan =  new ForPlan((Expr)expr,
                                                 new VariableRef(rangeVar), new VariableRef(positionalVar));
                                      
        operandStack.push(forPlan);
    }

    private void compileOperator()
    {
        int arity = operandStack.getArity();

        // Above the marker lie the operator word and arity-1 operands, with the operands on top.
        Expr[] markedStack = operandStack.popExprs(arity-1);

        String operator = (String)operandStack.pop();     //should be a string opnd1 opr opnd2

        //kludge alert. special casing for indexed predicated exprs
        operandStack.popToMarker();                 //pop-marker
        // With more than two items, each PredicateSet is folded into a PredicatedExpr with the
        // item before it, scanning from the end. For example, [a, b, p] becomes [a,
        // PredicatedExpr(b, p)].
        if(markedStack.length > 2){
            ArrayList reversed = new ArrayList(markedStack.length);
            for(int i = markedStack.length - 1; i >= 0; i--){
                if(markedStack[i] instanceof PredicateSet){
                    reversed.add(new PredicatedExpr(markedStack[i-1],
                                                            (PredicateSet)markedStack[i]));
                    i--;
                } else {
                    reversed.add(markedStack[i]);
                }                
            }
            
            Expr[] folded = new Expr[reversed.size()];
            
            for(int i = 0; i < folded.length; i++)
                folded[i] = (Expr)reversed.get(folded.length-i-1);

            markedStack = folded;
        }

        // After folding, any operator still holding more than two operands raises XQE-0221.
        if (markedStack.length > 2)
            throw new XQException(mesg.getMessage1("XQE-0221",operator));

       // Range and set operators use the first two operands. Arithmetic and logical operators
       // receive the whole array, so NOT works with its single operand.
       if (operator == "TO")               operandStack.push(new RangeExpr(markedStack[0], markedStack[1]));
        else if (operator == "UNION")       operandStack.push(new SetExpr(0, markedStack[0], markedStack[1]));        
        else if (operator == "INTERSECT")   operandStack.push(new SetExpr(1, markedStack[0], markedStack[1]));
        else if (operator == "EXCEPT")      operandStack.push(new SetExpr(2, markedStack[0], markedStack[1]));
        else if (operator == "PLUS")        operandStack.push(new ArithmeticExpr(200, markedStack));
        else if (operator == "MULTIPLY")    operandStack.push(new ArithmeticExpr(202, markedStack));
        else if (operator == "DIVIDE")      operandStack.push(new ArithmeticExpr(203, markedStack));
        else if (operator == "MINUS")       operandStack.push(new ArithmeticExpr(201, markedStack));
        else if (operator == "MOD")         operandStack.push(new ArithmeticExpr(205, markedStack));
        else if (operator == "IDIVIDE")     operandStack.push(new ArithmeticExpr(204, markedStack));
        else if (operator == "AND")         operandStack.push(new LogicalExpr(LogicalExpr.AND, markedStack));
        else if( operator == "OR")          operandStack.push(new LogicalExpr(LogicalExpr.OR, markedStack));
        else if( operator == "NOT")         operandStack.push(new LogicalExpr(LogicalExpr.NOT, markedStack));
        else if (     operator == "EQUALS" )
            operandStack.push(new GeneralComparison( 210, markedStack[0], markedStack[1]));
        else if ( operator == "GREATER-THAN")
            operandStack.push(new GeneralComparison(214, markedStack[0], markedStack[1]));
        else if ( operator =="LESSER-THAN" )
            operandStack.push(new GeneralComparison( 212, markedStack[0], markedStack[1]));
        else if ( operator == "GREATER-THAN-EQUALS" )
            operandStack.push(new GeneralComparison( 215, markedStack[0], markedStack[1]));
        else if ( operator == "LESSER-THAN-EQUALS" )
            operandStack.push(new GeneralComparison( 213, markedStack[0], markedStack[1]));
        else if (operator == "NOT-EQUALS")
            operandStack.push(new GeneralComparison( 211, markedStack[0], markedStack[1]));
        else if ( operator == "VALUE-COMPARISON-EQ")
            operandStack.push(new BinaryComparisonExpr( 210, markedStack[0], markedStack[1]));
        else if ( operator == "VALUE-COMPARISON-NE")
            operandStack.push(new BinaryComparisonExpr( 211, markedStack[0], markedStack[1]));
        else if ( operator == "VALUE-COMPARISON-LT" )
            operandStack.push(new BinaryComparisonExpr( 212, markedStack[0], markedStack[1]));
        else if ( operator == "VALUE-COMPARISON-LE" )
            operandStack.push(new BinaryComparisonExpr( 213, markedStack[0], markedStack[1]));
        else if ( operator == "VALUE-COMPARISON-GT"  )
            operandStack.push(new BinaryComparisonExpr(214, markedStack[0], markedStack[1]));
        else if ( operator == "VALUE-COMPARISON-GE")
            operandStack.push(new BinaryComparisonExpr(215, markedStack[0], markedStack[1]));
        else if ( operator == "ORDER-COMPARISON-PRE")
            operandStack.push(new NodeComparison(3, markedStack[0], markedStack[1]));
        else if (operator == "ORDER-COMPARISON-FOL")
            operandStack.push(new NodeComparison(4, markedStack[0], markedStack[1]));
        else if (operator == "ORDER-COMPARISON-LTLT")
            operandStack.push(new NodeComparison(1, markedStack[0], markedStack[1]));
        else if (operator == "ORDER-COMPARISON-GTGT")
            operandStack.push(new NodeComparison(2, markedStack[0], markedStack[1]));
        else if (operator == "NODE-COMPARISON-IS")
            operandStack.push(new NodeComparison(5, markedStack[0], markedStack[1]));
        else if (operator == "NODE-COMPARISON-ISNOT")
            operandStack.push(new NodeComparison(6, markedStack[0], markedStack[1]));
        else
            throw new XQException(mesg.getMessage1("XQE-0221",operator));
    }

    /**
     * Resolution order: a declared function, then a schema type constructor, then a function
     * library found by namespace. A call that finds nothing may be deferred to module end.
     */
    private void resolveFunctionCall(String fNameSpace, String localName, String fName, Expr[] args)
    {
        boolean isExternal = false;
        int numArgs = (args == null) ? 0 : args.length;
        FunctionId fId = new FunctionId(fNameSpace, localName, numArgs);
        boolean isKnown = false;
        FunctionDefn fnDefn = findFunctionDefn(fId);

        // A definition with its isImplemented flag set, which compileFunctionDefn sets for a
        // declaration without a body, still needs a library function and goes on to the lookup
        // below.
        if (fnDefn != null) {
            isKnown = true;
            isExternal = fnDefn.isImplemented();
        } else if (!XQueryUtils.isFunctionNamespace(fNameSpace)
                   && !fNameSpace.equals("http://www.w3.org/2001/XMLSchema")
                   && !fNameSpace.equals("http://xmlns.oracle.com/xdb")) {
            OXMLSequenceType type = null;
            XMLSchema schema = queryState.getSchema();
            // Outside the built-in function, XML Schema and database function namespaces, a
            // one-argument call naming a valid type of the imported schema is a constructor and
            // becomes a TypeOperation on its argument.
            if (schema != null && numArgs == 1) {
                try {
                    type = OXMLSequenceType.createValueType(new QxName(fNameSpace, localName), 1, schema);
                    if (type.isSchemaValid(schema))
                        isKnown = true;
                } catch (oracle.xml.xqxp.XQException xe) {}
                if (isKnown) {
                    // constructor function of a schema type
                    operandStack.push(new TypeOperation((byte) 2, args[0], type));
                    return;
                }
            }
        } else {
            // Names in those reserved namespaces always count as known, so a missing library for
            // them is an error, not a deferral.
            isKnown = true;
            isExternal = true;
        }

        // A declared function with a body is called directly, without any library.
        if (isKnown && !isExternal) {
            operandStack.push(new FunctionCall(fnDefn, args));
            return;
        }

        Object lib = null;
        // Libraries are searched in order: compState's map keyed by namespace, then each resolver
        // in list order, then a JNDI lookup of the namespace URI whose NamingException is ignored.
        if (compState.functionLibraries != null)
            lib = compState.functionLibraries.get(fNameSpace);

        if (lib == null) {
            int numResolvers = compState.resolvers.size();
            for (int i = 0; i < numResolvers; i++) {
                lib = ((OXMLFunctionNSResolver)compState.resolvers.get(i)).getLibrary(queryState, fNameSpace);
                if (lib != null)
                    break;
            }
        }

        if (lib == null) {
            try {
                InitialContext context = new InitialContext();
                lib = context.lookup(fNameSpace);
            } catch (NamingException ne) {}
        }

        // A known name with no library raises XPST0017.
        if (lib == null && isKnown)
            throw new XQException(mesg.getMessage0("XPST0017"),
                                  mesg.getMessage1("XQE-0221", fName));

        // An unknown name with no library gets a call with no definition, queued until the whole
        // module is compiled.
        if (lib == null && !isKnown) {
            // resolved once the whole module is compiled
            FunctionCall fc = new FunctionCall(args);
            operandStack.push(fc);
            addPendingFnCall(fId, fName, fc);
            return;
        }

        if (lib instanceof OXMLFunctionLibrary) {
            OXMLFunctionLibrary library = (OXMLFunctionLibrary)lib;
            int libObjType = library.getLibObjType();

            // Library object type 1 holds functions looked up by local name and argument count;
            // type 2 holds data sources.
            if (libObjType == 1) {
                OXMLFunction function = library.getFunction(localName, numArgs);
                // An unknown name missing from the library is deferred, because a later
                // declaration may still supply it.
                if (function == null) {
                    if (isKnown)
                        throw new XQException(mesg.getMessage0("XPST0017"),
                                              mesg.getMessage1("XQE-0221", fName));
                    FunctionCall fc = new FunctionCall(args);
                    operandStack.push(fc);
                    addPendingFnCall(fId, fName, fc);
                    return;
                }

                // When a declaration exists, its parameter and return types have to agree with the
                // library function before the two are joined.
                if (fnDefn != null)
                    checkFunctionSignature(fnDefn, function, mesg, compState.useSubtypeMatching());

                // The collation rules apply only when queryState reports a database character set.
                if (queryState.getDBCharSet() != null)
                    checkDBCollation(fNameSpace, localName, fName);

                if (fnDefn == null)
                    fnDefn = new FunctionDefn(localName, fNameSpace, function);
                else
                    fnDefn.setFunction(function);

                FunctionCall fc = new FunctionCall(fnDefn, args);
                operandStack.push(fc);
                // A call matched only through the library is still queued, so that a later
                // declaration is checked against the function the call found.
                if (!isKnown)
                    addPendingFnCall(fId, fName, fc);
                return;
            }

            if (libObjType == 2) {
                XMLDataSource dataSource =
                    ((oracle.xquery.func.OXMLFunctionLibrary)library).getDataSource(localName, numArgs);
                if (dataSource == null)
                    throw new XQException("Unable to find the data source");
                // A data source call with arguments passes them to the data source expression; one
                // without arguments gets the data source alone.
                if (args != null) {
                    operandStack.push(new ExternalDataSrc(dataSource, args));
                    return;
                }
                operandStack.push(new ExternalDataSrc(dataSource));
                return;
            }
            throw new XQException("Invalid object in Function library");
        }
        throw new XQException("Function library has to be OXMLFunctionLibrary");
    }

    private static void checkFunctionSignature(FunctionDefn fnDefn, OXMLFunction function,
                                               XQMesg mesg, boolean allowSubtypes)
    {
        // The name in error messages is the namespace URI and local name joined by a colon.
        String fName = fnDefn.getUri() + ":" + fnDefn.getLocalName();
        Variable[] params = fnDefn.getParameters();
        int numParams = (params == null) ? 0 : params.length;

        // Parameter counts have to match, and a mismatch raises XQE-0236.
        if (numParams != function.getNumberArgs())
            throw new XQException(mesg.getMessage1("XQE-0236", fName));

        // When subtypes are allowed, the library type only needs to be of the declared type;
        // otherwise the two have to match exactly. Undeclared types are not compared.
        if (fnDefn.getSequenceType() != null) {
            boolean matches = allowSubtypes
                ? fnDefn.getSequenceType().isOfType(function.getReturnType())
                : fnDefn.getSequenceType().exactlyMatches(function.getReturnType());
            if (!matches)
                throw new XQException(mesg.getMessage1("XQE-0236", fName));
        }

        for (int i = 0; i < numParams; i++) {
            OXMLSequenceType definedType = params[i].getDefinedType();
            if (definedType != null) {
                boolean matches = allowSubtypes
                    ? definedType.isOfType(function.getArgType(i))
                    : definedType.exactlyMatches(function.getArgType(i));
                if (!matches)
                    throw new XQException(mesg.getMessage1("XQE-0236", fName));
            }
        }
    }

    private void checkDBCollation(String fNameSpace, String localName, String fName)
    {
        String dbCharSet = queryState.getDBCharSet();
        if (dbCharSet == null)
            return;

        // Only the six listed string functions of the built-in function namespace are checked.
        if (XQueryUtils.isFunctionNamespace(fNameSpace) &&
            (localName.equals("contains") || localName.equals("substring-before") ||
             localName.equals("substring-after") || localName.equals("starts-with") ||
             localName.equals("ends-with") || localName.equals("index-of"))) {
            String collation = queryState.getEffectiveDefaultCollation();
            String defaultCollation = queryState.getDefaultCollation();
            // Outside the three listed character sets, the effective collation has to be
            // UNICODE_BINARY and the declared default must not be BINARY. Inside them, BINARY or
            // UNICODE_BINARY passes. Any other case raises XQE-0235.
            if (!dbCharSet.equals("AL32UTF8") && !dbCharSet.equals("US7ASCII") &&
                !dbCharSet.equals("WE8ISO8859P1")) {
                if (!collation.equals("UNICODE_BINARY") || defaultCollation.equals("BINARY"))
                    throw new XQException(mesg.getMessage1("XQE-0235", fName));
            } else if (!collation.equals("BINARY") && !collation.equals("UNICODE_BINARY")) {
                throw new XQException(mesg.getMessage1("XQE-0235", fName));
            }
        }
    }

    private void compileDbFunction(Expr[] args, String fName, int kind)
    {
        String sqlQuery = null;
        String connName = null;
        String tableName = null;
        String schemaName = null;
        String resourcePath = null;
        int maxArgs = 0;

        // Kinds come from compileFunctionCallExpr: 1 view, 2 docRes, 3 collectionRes, 4 viewRes.
        // They allow up to 3, 4, 4 and 3 arguments.
        if (kind == 1)
            maxArgs = 3;
        else if (kind == 2)
            maxArgs = 4;
        else if (kind == 3)
            maxArgs = 4;
        else if (kind == 4)
            maxArgs = 3;

        // Fewer than one argument or more than the kind allows raises XQE-0219.
        if (args.length < 1 || args.length > maxArgs)
            throw new XQException(mesg.getMessage1("XQE-0219", fName));

        for (int i = 0; i < args.length; i++) {
            // Every argument has to be a literal, since table and path names are read at compile
            // time; anything else raises XQE-0218.
            if (!(args[i] instanceof Literal))
                throw new XQException(mesg.getMessage1("XQE-0218", fName));
        }

        if (kind != 1 && kind != 4) {
            if (kind == 2 || kind == 3) {
                int numArgs;
                // For docRes and collectionRes, a fourth argument names the connection. Two
                // remaining arguments give path and table, three give path, schema and table.
                if (args.length == 4) {
                    connName = ((Literal)args[3]).getString();
                    numArgs = args.length - 1;
                } else {
                    numArgs = args.length;
                }
                if (numArgs == 2) {
                    resourcePath = ((Literal)args[0]).getString();
                    tableName = ((Literal)args[1]).getString();
                } else {
                    resourcePath = ((Literal)args[0]).getString();
                    schemaName = ((Literal)args[1]).getString();
                    if (schemaName.length() == 0)
                        schemaName = null;
                    tableName = ((Literal)args[2]).getString();
                }
            }
        } else {
            // For view and viewRes, a third argument names the connection. One argument is the
            // table, two are schema and table.
            if (args.length == 3)
                connName = ((Literal)args[2]).getString();
            if (args.length == 1) {
                tableName = ((Literal)args[0]).getString();
            } else {
                schemaName = ((Literal)args[0]).getString();
                if (schemaName.length() == 0)
                    schemaName = null;
                tableName = ((Literal)args[1]).getString();
            }
        }

        // quoted identifiers keep their case, others are upper-cased
        if (schemaName != null) {
            // A quoted identifier keeps its case without the quotes, and any other is upper-cased.
            // For example, emp becomes EMP, while "emp" in quotes becomes emp.
            if (schemaName.startsWith("\"") && schemaName.endsWith("\""))
                schemaName = schemaName.substring(1, schemaName.length() - 1);
            else
                schemaName = schemaName.toUpperCase();
        }

        if (debugTrace) System.out.println(" input tablename is " + tableName);

        String table;
        if (tableName.startsWith("\"") && tableName.endsWith("\"")) {
            table = tableName.substring(1, tableName.length() - 1);
            if (debugTrace) System.out.println(" tablename is " + table);
        } else {
            table = tableName.toUpperCase();
        }

        Connection conn;
        EmptyExpr source;
        // A named connection is used when compState maps that name; otherwise EmptyExpr opens one
        // by name, and without a name the default connection is required or XQE-0238 is raised.
        if (connName != null) {
            // A named connection is looked up in compState's map first; otherwise EmptyExpr opens
            // one by name.
            if (compState.connectionTable != null && compState.connectionTable.containsKey(connName)) {
                conn = (Connection)compState.connectionTable.get(connName);
                source = new EmptyExpr(conn, null);
            } else {
                source = new EmptyExpr(connName, null);
                conn = EmptyExpr.getConnection();
            }
        } else {
            if (connection == null)
                throw new XQException(mesg.getMessage1("XQE-0238", fName));
            source = new EmptyExpr(connection, null);
            conn = connection;
        }

        String qualifiedName;
        // Identifiers are written in double quotes with inner quotes doubled; for example, schema
        // S and table EMP give "S"."EMP".
        if (schemaName != null)
            qualifiedName = "\"" + schemaName.replaceAll("\"", "\"\"") + "\".\"" +
                table.replaceAll("\"", "\"\"") + "\"";
        else
            qualifiedName = "\"" + table.replaceAll("\"", "\"\"") + "\"";

        if (debugTrace) System.out.println(" table name is " + qualifiedName);

        // XML-typed tables are read as one CLOB per row. Kinds 2 and 3 keep only rows whose
        // resource path equals, or lies under, the given path, with single quotes in the path
        // doubled.
        if (isXmlTypeTable(conn, qualifiedName)) {
            if (debugTrace) System.out.println("xmltype table");

            if (kind == 1) {
                sqlQuery = "select value(p).getclobval() as \"ROW\" from " + qualifiedName + " p";
            } else if (kind == 2) {
                sqlQuery = "select value(p).getclobval() as \"ROW\" from " + qualifiedName
                    + " p where ref(p) " + " in (select extractValue(res, '/Resource/XMLRef')"
                    + " from xdb.path_view res where equals_path (res, '" + resourcePath.replace("'", "''") + "') = 1)";
            } else if (kind == 3) {
                sqlQuery = "select value(p).getclobval() as \"ROW\" from " + qualifiedName
                    + " p where ref(p) " + " in (select extractValue(res, '/Resource/XMLRef')"
                    + " from xdb.path_view res where under_path (res, '" + resourcePath.replace("'", "''") + "') = 1)";
            } else if (kind == 4) {
                // viewRes returns each row's CLOB together with the resource path that refers to
                // it.
                sqlQuery = "select p.object_value.getclobval(), (select path from xdb.path_view res where extractValue(res, '/Resource/XMLRef') = ref(p))  from "
                    + qualifiedName + " p where ref(p) in "
                    + " (select extractValue(res, '/Resource/XMLRef') from "
                    + " xdb.path_view res) ";
            }
            // The table's schema is loaded for every kind except viewRes.
            if (kind != 4)
                loadTableSchema(table, source);
        } else {
            // Plain relational tables serve only view; the resource kinds raise XQE-0238 for them.
            if (kind == 2 || kind == 3 || kind == 4)
                throw new XQException(mesg.getMessage1("XQE-0238", fName));
            sqlQuery = "select * from " + qualifiedName;
        }

        if (debugTrace) System.out.println(" sqlQuery is " + sqlQuery);

        // The source built above serves connection setup and schema loading; the pushed expression
        // carries the chosen connection and the SQL text.
        operandStack.push(new EmptyExpr(conn, sqlQuery));
    }

    private void loadTableSchema(String table, EmptyExpr source)
    {
        if (schemaCache == null)
            schemaCache = new HashMap();

        // Any cached value, including NO_SCHEMA_MARKER, skips the catalog queries.
        if (schemaCache.get(table) != null)
            return;

        Statement statement = null;
        try {
            XSDBuilder builder = compState.getXSDBuilder();
            statement = EmptyExpr.getConnection().createStatement();
            // Single quotes are doubled because the table name is placed inside a SQL string
            // literal.
            String tableLiteral = table.replace("'", "''");

            ResultSet rs = statement.executeQuery(
                "select extract(schema, '/').getclobval(), element_name from all_xml_schemas s, all_xml_views e where e.view_name = '"
                + tableLiteral + "' " + "and e.xmlschema = s.schema_url");
            // The schema is looked for among XML views first and among XML tables only when no
            // view matches.
            if (!rs.next()) {
                rs = statement.executeQuery(
                    "select extract(schema, '/').getclobval(), element_name from all_xml_schemas s, all_xml_tables e where e.table_name = '"
                    + tableLiteral + "' " + "and e.xmlschema = s.schema_url");
                if (!rs.next()) {
                    schemaCache.put(table, NO_SCHEMA_MARKER);
                    return;
                }
            }

            Clob clob = rs.getClob(1);
            // An empty schema CLOB caches nothing, so a later call for the same table queries the
            // catalog again.
            if (clob.length() != 0L) {
                Reader reader = clob.getCharacterStream();
                builder.setEntityResolver(new ServerSchemaResolver(connection));
                builder.setError(new XMLError());
                XMLSchema schema = builder.build(reader, null);
                // The built schema becomes queryState's schema, which later type checks and
                // validate expressions use.
                queryState.setSchema(schema);
                String elementName = rs.getString(2);
                // The root element is cached with the wildcard namespace "*" and the element name
                // from the catalog.
                QName elemQName = new QName("*", elementName);
                schemaCache.put(table, elemQName);
            }
        } catch (Exception e) {
            // Any failure, SQL or schema building, is rethrown wrapped; the statement is closed in
            // every case.
            throw new XQException(e);
        } finally {
            if (statement != null) {
                try {
                    statement.close();
                } catch (Exception e) {}
            }
        }
    }

    private void compileFunctionCallExpr()
    {
        int arity = operandStack.getArity();
        // Above the marker lie the lexical name and arity-1 argument expressions.
        Expr [] markedStack = operandStack.popExprs(arity-1);
        String fName = (String)operandStack.pop();
        operandStack.popToMarker();                 //pop-marker

	int colonIndex = fName.indexOf(':');

           String fNameSpace
                = null;
        String localName
            = null;

	// A prefix resolves through the in-scope namespaces, and an unknown one raises XPST0081. An
	// unprefixed name takes the default function namespace, and a missing one raises XPST0008.
	if (colonIndex != -1) {

            String prefix = fName.substring(0, colonIndex);
	    fNameSpace = queryState.resolveNamespacePrefix(prefix);
            // Interned here, and unprefixed names were interned at start, so the identity
            // comparisons with literal names below hold.
            localName = fName.substring(colonIndex+1).intern();
	    if (fNameSpace == null) {
               throw new XQException(mesg.getMessage0("XPST0081"),
                                     mesg.getMessage1("XQE-0232",
                                                      prefix));
	    }
	} else {
	    fNameSpace = queryState.getDefaultFuncNS();
	    
	    localName = fName;
	    if (fNameSpace==null) {
	       throw new XQException(mesg.getMessage0("XPST0008"));
	    }
	}

        // The four table and resource functions of the database namespace are compiled into SQL by
        // compileDbFunction, never through libraries.
        if(fNameSpace.equals("http://xmlns.oracle.com/xdb") && localName == "view"){
            compileDbFunction(markedStack, fName, 1); //view
            return;
        }
        else if(fNameSpace.equals("http://xmlns.oracle.com/xdb") && localName == "docRes"){
            compileDbFunction(markedStack, fName, 2); //resource
            return;
        }
        else if(fNameSpace.equals("http://xmlns.oracle.com/xdb") && localName == "collectionRes"){
            compileDbFunction(markedStack, fName, 3); //resource
            return;
        }
        else if(fNameSpace.equals("http://xmlns.oracle.com/xdb") && localName == "viewRes"){
            compileDbFunction(markedStack, fName, 4); // viewResource
            return;
        }
        else if(XQueryUtils.isFunctionNamespace(fNameSpace) && (localName == "doc"  ||
                                                            localName == "collection"  || 
                                                            localName == "doc-available")){
            // doc, collection and doc-available take exactly one argument; the base URI in effect
            // now is stored with the call.
            if(markedStack == null || markedStack.length != 1) 
                throw new XQException(mesg.getMessage0("XPST0017"),
                                      mesg.getMessage1("XQE-0219",  fName));
            else{
                String baseUri = queryState.getBaseURI();
                operandStack.push(new DocFunctionExpr(localName,
                                                                              baseUri, markedStack[0]));
                return;
            }

        }
        else if(XQueryUtils.isFunctionNamespace(fNameSpace) &&(localName == "id" || localName == "idref")){
            // id and idref are not supported and raise XPST0017.
            throw new XQException(mesg.getMessage0("XPST0017"),
                                  mesg.getMessage1("XQE-0221",  fName));
        }else if(fNameSpace.equals("http://xmlns.oracle.com/xdb") && (localName == "contains" || localName == "matches" ||
                                                                       localName =="replace") ){
            // These three database-namespace functions exist only in the server VM. Elsewhere they
            // raise XPST0017; there they continue to normal resolution.
            if (!java.lang.System.getProperty("java.vm.name").equals("JServer VM"))
                throw new XQException(mesg.getMessage0("XPST0017"),
                                      mesg.getMessage1("XQE-0221",  fName));
        } else if(fNameSpace.equals("http://www.w3.org/2001/XMLSchema") && localName == "QName"){
            // The QName constructor requires one argument and then goes through normal resolution;
            // NOTATION constructors are always rejected.
            if(markedStack == null || markedStack.length != 1)
                throw new XQException(mesg.getMessage0("XPST0017"),
                                      mesg.getMessage1("XQE-0219",  fName));
        } else if(fNameSpace.equals("http://www.w3.org/2001/XMLSchema") && localName == "NOTATION"){
            throw new XQException(mesg.getMessage0("XPST0017"),
                                  mesg.getMessage1("XQE-0221",  fName));
        }
        
        resolveFunctionCall(fNameSpace, localName, fName, markedStack);
    }

    private void compileFunctionDefn(){

        Expr expr = null;
        // The top entry is the body expression or, for a declaration without a body, the
        // "external" string.
        Object obj = operandStack.pop();
        OXMLSequenceType type = null;
        if (obj instanceof String){
            // declare function <fn:name> (a, b , c) {..}
        } else {                               //function <fn name> (a , b, c) <type> {...}
            expr = (Expr)obj;
        }

        // An optional return type lies between the body and the FunctionId that compileParamList
        // pushed.
        if ((obj = operandStack.pop()) instanceof OXMLSequenceType){
            type = (OXMLSequenceType)obj;
            obj = operandStack.pop();
        }

        if (obj instanceof FunctionId) {

            FunctionId fId = (FunctionId) obj;
            
            FunctionDefn fnDefn = findFunctionDefn(fId);

            // compileParamList registered the definition before the body was compiled, so calls
            // inside the body, recursive ones included, already resolve to it. Here it only
            // receives its body or the no-body flag.
            if (fnDefn != null) {
                if(expr != null)
                    fnDefn.setBody(expr);
                else fnDefn.setImplemented(true);
                if(type!= null)
                    fnDefn.setSequenceType(type);
            }
            else throw new XQException(mesg.getMessage1("XQE-0001", "compileFD3"));
        } else {
            throw new XQException(mesg.getMessage1("XQE-0001", "compileFD2"));
        }

        // Closes the scope of the parameters opened at the functionDefinition start.
        scope.endScope();

    }

    private void compileParam(){
        // Define the variable in the scope.
        Variable var;
        OXMLSequenceType type = null;

        final Object obj = operandStack.pop();

        QName qName;
        
        // A type, if present, lies above the parameter name pushed at param start.
        if(obj instanceof OXMLSequenceType){
            type = (OXMLSequenceType)obj;
            final String varName = (String)operandStack.pop();
            qName = XQueryUtils.resolveVarQName(queryState, varName);
        } else {
            final String varName = (String)obj;
            qName = XQueryUtils.resolveVarQName(queryState, varName);
        }

        // lookupLocal checks only the innermost scope, the one functionDefinition opened, so a
        // duplicate parameter raises XQST0039 while outer variables may still be shadowed.
        if(scope.lookupLocal(qName) != null)
            throw new XQException(mesg.getMessage0("XQST0039"));

        var = new Variable(qName, type);
        
        scope.define(qName, var);
        // The reference stays on the stack for compileParamList to collect.
        operandStack.push(new VariableRef(var));
    }

    private void compileParamList(){
        // The parameters' references lie above the marker, and the FunctionId from
        // functionDefinition lies below it.
        Variable vars[] = operandStack.popVariables();
        FunctionId fnId = (FunctionId)operandStack.pop();
        
        // The arity becomes part of the id, so f with one parameter and f with two are different
        // functions. The id's own arity is changed here, so the FunctionId pushed back below is
        // that same object.
        fnId.setArity(vars==null?0:vars.length);
        
        FunctionDefn fnDefn = findFunctionDefn(fnId);

        // A second function with the same name and arity raises XQST0034.
        if(fnDefn != null)
            throw new XQException(mesg.getMessage0("XQST0034"), 
                                  mesg.getMessage1("XQE-0230",
                                                   fnId.toString()));
        else {
            fnDefn = new FunctionDefn(fnId.getLocalName(), fnId.getNamespace());
            fnDefn.setParameters(vars);
            queryState.putFunction(fnId, fnDefn);
        }
        operandStack.push(fnId);
    }

    private void compileUnary()
    {
        Expr operand = null;

        operand = (Expr)operandStack.pop();
        int arity = operandStack.getArity();

        // Every entry between the operand and the marker is a "+" or "-" sign word.
        String signs[] = operandStack.popStrings(arity);

        int sign = '+';
        
        operandStack.popToMarker();                 //pop-marker

        // Each "-" flips the sign, so "- - 3" ends positive and "- + 3" ends negative.
        for (int ii = 0; ii < arity; ii++)
            if (sign == '+' && signs[ii].equals("-")) sign = '-';
            else if (sign == '-' && signs[ii].equals("-")) sign = '+';

        UnaryExpr unary = new UnaryExpr(sign == '-', operand);
        operandStack.push(unary);
    }

    private void compilePrologVar(){
        
        Expr expr = null;
        OXMLSequenceType type = null;
        
        boolean bindable = false;
        
        // The top entry is the "external" string for a bindable variable, or the initializer
        // expression.
        Object obj = operandStack.pop();
        
        if(obj instanceof String){
            bindable = true;
        }else
            expr = (Expr)obj;
        
        Object typeOrName = operandStack.pop();
        if(typeOrName instanceof OXMLSequenceType){
            type = (OXMLSequenceType)typeOrName;
            typeOrName = operandStack.pop();
        }

        String varName = (String)typeOrName;

        // Resolved with resolveQName, so a library module's variables need a prefix.
        QName varQName = resolveQName(varName);
        
        // Should not declare the same name
        Variable var = findVariable(varQName);

        // A name already visible in any scope or imported module raises XQST0049.
        if(var != null)
            throw new XQException(mesg.getMessage0("XQST0049"));

        // An external variable becomes a BindExpr that the set methods can reach. An initialized
        // one keeps its expression, which runPrologVisitors later checks for self-reference.
        if(bindable) {
            var = new BindExpr(varQName, type);
            scope.define(varQName, var);
            boundVariables.put(varQName, var);
            externalVarNames.add(varQName);
        } else {
            var = new VariableRef2(varQName, expr, type);
            scope.define(varQName, var);
        }
        // Prolog expressions keep declaration order; finishLibraryModule copies this list into the
        // module.
        queryState.addPrologExpression(var);
    }

    private QName resolveQName(String name){
        QName qName;
        int colonIdx = name.indexOf(':');

        // In a library module an unprefixed variable name raises XQST0048; in a main module it
        // stays in no namespace.
        if(colonIdx == -1){ //unprefixed QName;
            if(libraryModule != null)
                throw new XQException(mesg.getMessage0("XQST0048"));
            qName = new QName(name);
        } else {
            String prefix = name.substring(0, colonIdx);
            String localName = name.substring(colonIdx+1);
            String namespaceURI = resolveModuleNs(prefix);
            
            // A prefix that resolves to nothing raises XPST0081 with the prefix.
            if(namespaceURI == null)
                    throw new XQException(queryState.getMesg().getMessage0("XPST0081"),
                                          queryState.getMesg().getMessage1("XQE-0232",
                                                            prefix));
            qName = new QName(namespaceURI, localName, prefix);
        } 
        return qName;
    }

    private void compileSequenceType(){
        Object[] markedStack = operandStack.popToMarker();
        Object typeSpec = markedStack[0];

        // Occurrence codes: 1 for exactly one, 2 for "?", 3 for "+" and 4 for "*". For example,
        // xs:integer* gives 4.
        int occurrence = 1;         //default value;

        if(markedStack.length == 2){
            String indicator = (String)markedStack[1];
                
            if(indicator.equals("*")) //*
                occurrence = 4;
            else if (indicator.equals("+")) //+
                occurrence = 3;
            else if (indicator.equals("?"))
                occurrence = 2;
        }
        
        if(typeSpec instanceof QxName){ 
            QxName atomicType = (QxName)typeSpec;

            String namespaceURI = atomicType.getNamespaceURI();
            // An atomic type name has to be in a namespace. compileName gives an unprefixed name
            // the empty namespace when there is no default element namespace, so such a name
            // raises XPST0051.
            if(namespaceURI == null || namespaceURI.length() == 0)
                throw  new XQException(mesg.getMessage0("XPST0051"));
            
            OXMLSequenceType seqType = null; 
            try{
                seqType = OXMLSequenceType.createValueType(((QxName)typeSpec),
                                                                                occurrence, queryState.getSchema());
            } catch (oracle.xml.xqxp.XQException xe){
                throw new XQException(mesg.getMessage0(xe.getErrorCode()));
            }
            
            // A type that the current schema does not define raises XPST0051 with the type name.
            if(!seqType.isSchemaValid(queryState.getSchema()))
                throw  new XQException(mesg.getMessage0("XPST0051"),
                                       mesg.getMessage1("XQE-0237", atomicType.getQName()));
            
            operandStack.push(seqType);

        } else if(typeSpec instanceof String){

            String nodeType = (String)typeSpec;
            
            if(nodeType.equals("item")) {
                
                // The item type picks one of four constants by occurrence; code 2 falls to the
                // last branch.
                if (occurrence == 1) operandStack.push(OXMLSequenceType.ITEM_ONE);
                else if (occurrence == 4) operandStack.push(OXMLSequenceType.ITEM_ZERO_OR_MORE);
                else if (occurrence == 3) operandStack.push(OXMLSequenceType.ITEM_ONE_OR_MORE);
                else operandStack.push(OXMLSequenceType.ITEM_ZERO_OR_ONE);
                
            } else if(nodeType.equals("empty")) {
                // The empty sequence type ignores the occurrence indicator.
                operandStack.push(OXMLSequenceType.EMPTY_SEQUENCE);
            }  
        } else if(typeSpec instanceof ItemTypeExpr){
            ItemTypeExpr nodeTest = (ItemTypeExpr)typeSpec;
            // Kind 0 is a generic node type, mapped by occurrence like "item" above. Text, comment
            // and PI tests build their types directly; other kinds defer to the ItemTypeExpr.
            if(nodeTest.getKind() ==0 ){
                if (occurrence == 1) operandStack.push(OXMLSequenceType.NODE_ONE);
                else if (occurrence == 4) operandStack.push(OXMLSequenceType.NODE_ZERO_OR_MORE);
                else if (occurrence == 3) operandStack.push(OXMLSequenceType.NODE_ONE_OR_MORE);
                else operandStack.push(OXMLSequenceType.NODE_ZERO_OR_ONE);
            } else {
                if(nodeTest.getKind() == Node.TEXT_NODE)
                    operandStack.push(OXMLSequenceType.
                                   createNodeType(Node.TEXT_NODE, occurrence));
                else if(nodeTest.getKind() == Node.COMMENT_NODE)
                    operandStack.push(OXMLSequenceType.
                                   createNodeType(Node.COMMENT_NODE, occurrence));
                else if(nodeTest.getKind() == Node.PROCESSING_INSTRUCTION_NODE)
                    operandStack.push(OXMLSequenceType.
                                   createNodeType(nodeTest.getName(), null,
                                                  nodeTest.getKind(), false,
                                                  occurrence));
                else {
                    OXMLSequenceType seqType = nodeTest.createSequenceType(queryState, occurrence);
                    operandStack.push(seqType);
                }
            }
        } else {
            throw new XQException(mesg.getMessage1("XQE-0001", "compileSequenceType2"));
        }
        resetDeclKind();
    }   

    private void compileName()
    {
        String str = (String)operandStack.pop();
        int colonIdx = str.indexOf(':');

        if (colonIdx == -1) {
            if(isDeclKind(
                PRAGMA_KIND) || 
               isDeclKind(OPTION_KIND))
                throw new XQException(mesg.getMessage0("XPST0081"));                
                
                // Other unprefixed names take the default element namespace, or the empty
                // namespace when none is set.
                String ns = queryState.getDefaultElemNS();
                
                if(ns == null) ns = "";
                operandStack.push(new QxName(ns, str));
        } else {
            String prefix = str.substring(0, colonIdx);
            String name = str.substring(colonIdx+1);
            String namespaceURI =
                queryState.resolveNamespacePrefix(prefix);
                        
            if(namespaceURI == null)
                    throw new XQException(mesg.getMessage0("XPST0081"),
                                          mesg.getMessage1("XQE-0232",
                                                           prefix));
            // A prefixed name keeps its namespace, local part, prefix and original text.
            operandStack.push(new QxName(namespaceURI, name, prefix, str));
        }
    }
    
    private void compileNodeTest(int type, boolean isSchemaNodeTest){
        Object[] markedStack = operandStack.popToMarker();
        // document-node with an inner element test turns that test into a document test with the
        // document element flag. With no operands the generic path below builds a plain document
        // test.
        if(type == Node.DOCUMENT_NODE && markedStack != null) {
            if(markedStack.length != 1)
                throw new  XQException(mesg.getMessage1("XQE-0001", "compileNodeTest1"));
            if(markedStack[0] instanceof ItemTypeExpr){
                ((ItemTypeExpr)markedStack[0]).setKind(Node.DOCUMENT_NODE);
                ((ItemTypeExpr)markedStack[0]).setDocumentElement(true);
                ((ItemTypeExpr)markedStack[0]).prepare(queryState);
            }
            operandStack.push(markedStack[0]);
            return; 
        }
                
 
        ItemTypeExpr nodeTest;

        // The number of operands decides the test: none is kind only, one is a name, two are name
        // and type, and three mark the test as nillable.
        if (markedStack == null)
            nodeTest = new ItemTypeExpr(type);
        else if (markedStack.length == 1) {

            if(markedStack[0] instanceof QxName) {
                nodeTest = new ItemTypeExpr((QxName)(markedStack[0]), type);
            }
            else throw  new  XQException (mesg.getMessage1( "XQE-0001",
                                                            "compileElementTest1"));
        }
        else if (markedStack.length == 2) 
            nodeTest = 
                new ItemTypeExpr
                ((QxName)markedStack[0],
                 (QxName)markedStack[1],
                 false, type);
        else if (markedStack.length == 3)
            nodeTest = 
                new ItemTypeExpr((QxName)markedStack[0],
                                    (QxName)markedStack[1],
                                    true, type);
        else throw new XQException(mesg.getMessage1("XQE-0001", "compileElementTest2"));
        // schema-element and schema-attribute tests also carry the schema flag.
        if(isSchemaNodeTest)
            nodeTest.setSchemaKind(isSchemaNodeTest);

        // The test is resolved against queryState here, so a name or type has to be known now.
        nodeTest.prepare(queryState);                                          

        operandStack.push(nodeTest);
        
    }

    private void compileCastLike(byte type )
    {
        // Code 5 is typeswitch, which takes every expression above the marker as its operands.
        if (type == 5){
            Expr [] typeSwitchExprs = operandStack.popExprsToMarker();
            operandStack.push(new TypeOperation(type, typeSwitchExprs));
        } else {
            // The target type was pushed after the expression, so it is popped first.
            OXMLSequenceType secondType =
                (OXMLSequenceType)operandStack.pop();
            Expr expr = (Expr)operandStack.pop();
            // Codes 2 and 3, cast and castable by the mapping in endElement, may not target
            // anyAtomicType or NOTATION; those raise XPST0080.
            if((type == 2 || 
                type == 3) && 
               (secondType.isAnyAtomicType() || 
                secondType.exactlyMatchesIgnoreOccurrence
                (OXMLSequenceType.TNOTATION)))
                throw new XQException(mesg.getMessage0("XPST0080"));
            
            operandStack.push(new TypeOperation(type, expr, secondType));
        }
    }

    private void compileTypeswitchCase()
    {
        // Closes the scope opened at the case clause start, so the case variable is no longer
        // visible.
        scope.endScope();
    }

    private void compileTypeswitchCaseVar()
    {
        Object []markedStack = operandStack.popToMarker();
        Variable var;
        // With a name and a type, the case variable is defined in the clause scope. With only a
        // type, an unnamed variable under the handler name is used and nothing is defined.
        if (markedStack.length == 2){
            QName varQName = XQueryUtils.resolveVarQName(queryState, (String)(markedStack[0]));

            var = new Variable(varQName, 
                                (OXMLSequenceType)markedStack[1]);
            scope.define(varQName, var);
        } else {
            var =
                new Variable(queryState.getHandlerQName(), 
                             (OXMLSequenceType)markedStack[0]);
        }
        operandStack.push(new VariableRef(var));
    }

    private void compileTypeswitchDefault()
    {
        // Closes the scope opened at the default clause start.
        scope.endScope();
    }

    private void compileTypeswitchDefaultVar()
    {
        Object []markedStack = operandStack.popToMarker();
        // The default variable has no type and is defined in the default clause's own scope.
        QName varQName = XQueryUtils.resolveVarQName(queryState, (String)markedStack[0]);
        Variable var = new Variable(varQName);
        operandStack.push(new VariableRef(var));
        scope.define(varQName, var);
        
    }

    private void compileModuleImport()
    {
        ImportDecl moduleDecl = (ImportDecl)operandStack.pop();
        // An import without a prefix binds none.
        if("xml".equalsIgnoreCase(moduleDecl.namespacePrefix) || "xmlns".equalsIgnoreCase(moduleDecl.namespacePrefix))
            throw new XQException(mesg.getMessage0("XQST0070"));
        // An empty target namespace raises XQST0088.
        if (moduleDecl.targetNS.length() == 0)
            throw new XQException(mesg.getMessage0("XQST0088"));
        
        // A prefix is bound to the module namespace, and an already declared prefix raises
        // XQST0033.
        if (moduleDecl.namespacePrefix != null) {
            if (queryState.isNamespacePrefixDeclared(moduleDecl.namespacePrefix) )
                throw new XQException(queryState.getMesg().getMessage0("XQST0033"), 
                                      queryState.getMesg().getMessage1("XQE-0226", moduleDecl.namespacePrefix));
            queryState.addNamespace(moduleDecl.namespacePrefix, moduleDecl.targetNS);
        }

        if(importedModules != null){
            // Importing the same namespace twice into one module raises XQST0047.
            if (importedModules.containsKey(moduleDecl.targetNS)) {
                throw new XQException(mesg.getMessage0("XQST0047"));
            }
        }else 
            importedModules = new HashMap();

        // check for recursive inclusion of modules
        if(libraryModule == null){
            if(compState.moduleHandler == null)
                compState.moduleHandler = new ModuleHandler();
            else 
                compState.moduleHandler.resetScopedModuleNS();
        }
        else {
            if(compState.moduleHandler == null)
                compState.moduleHandler = new ModuleHandler();
            if(compState.moduleHandler.containsModuleNSInScope(moduleDecl.targetNS))
                throw new XQException(mesg.getMessage0("XQST0073"),
                                      mesg.getMessage1("XQE-0241",
                                                       moduleDecl.targetNS));
        }
        
        //check if the module is already in scope
        LibraryModule library = compState.moduleHandler.getModule(moduleDecl.targetNS);
        
        // A module compiled earlier in this compilation is reused without loading its source
        // again.
        if(library != null){
            if(libraryModule == null) {
                importedModules.put(moduleDecl.targetNS, library);
                addModulePrologVars(library);
            } else {
                libraryModule.addImportedModule(library);
            }
            
            return;
        }

        // The namespace stays in scope while its sources are compiled, which is what lets a nested
        // import detect a cycle.
        compState.moduleHandler.addModuleNS(moduleDecl.targetNS);

        library = compState.getLibraryModule(moduleDecl.targetNS);
            
        if(library == null && moduleDecl.targetLoc == null)
            throw new XQException(mesg.getMessage0("XQST0059")); 
        
        EntityResolver entityResolver = compState.getEntityResolver();
        
        // Without a resolver from compState, locations are resolved by a ResourceEntityResolver
        // that reports XQST0059.
        if(entityResolver == null)
            entityResolver = new ResourceEntityResolver("XQST0059");
        
        InputSource isource = null;
        int numLocs = (moduleDecl.targetLoc == null) ? 0 : moduleDecl.targetLoc.size();
        String targetLoc = null;
        
        // Every location is tried in order. A location that fails to resolve is skipped, and so is
        // one equal to the id of the module compState already supplied.
        for(int i = 0; i < numLocs; i++){
            targetLoc = (String)moduleDecl.targetLoc.get(i);
            
            // module is already processed.
            if(library != null && targetLoc.equals(library.getModuleId()))
                continue;
            
            try{
                isource =
                    entityResolver.resolveEntity(null, targetLoc);
            }
            catch (Exception e) {
                continue;
            }
            if(isource == null)
                continue;
            Reader stream = isource.getCharacterStream();
            PreparedXQuery prepQr = 
                new PreparedXQuery(compState, queryState, stream);
            // The location is compiled as a library module with the same compState and queryState
            // as this query.
            LibraryModule moduleTree = prepQr.prepareLibraryModule();	
            // A main module at the location gives no library module.
            if(moduleTree == null || !moduleDecl.targetNS.equals(moduleTree.getTargetURI()))
                continue;
            moduleTree.setModuleId(targetLoc);
            // Names in the loaded module are checked against those already visible before the
            // module is accepted.
            checkModulePrologs(moduleTree);
            
            // Several locations for the same namespace are joined into one module.
            if(library == null)
                library = moduleTree;
            else
                library.append(moduleTree);
        }
        
        // No usable location and no module from compState raises XQST0059.
        if(library == null)
            throw new XQException(mesg.getMessage0("XQST0059")); 
        
        // The namespace leaves the import chain and the finished module is cached in the handler,
        // so later imports reuse it.
        compState.moduleHandler.removeModuleFromScope(moduleDecl.targetNS);
        compState.moduleHandler.addModule(library);

        // The main module's state binds the variables of the modules it uses when the query runs.
        if(libraryModule != null)
            libraryModule.addImportedModule(library);
        else
            addModulePrologVars(library);

        importedModules.put(moduleDecl.targetNS, library);
    }

    /**
     * The main module binds the prolog variables of a module it imports when the query runs; the
     * external ones among them are set through its setters.
     */
    private void addModulePrologVars(LibraryModule library){
        library.addPrologVarsTo(queryState);
        ArrayList prolog = queryState.getPrologExpressions();
        for(int i = 0; prolog != null && i < prolog.size(); i++){
            // The containsValue check skips external variables already registered, so none is
            // listed twice among the external names.
            if(prolog.get(i) instanceof BindExpr && !boundVariables.containsValue(prolog.get(i))){
                BindExpr var = (BindExpr)prolog.get(i);
                boundVariables.put(var.getName(), var);
                externalVarNames.add(var.getName());
            }
        }
    }

    private void checkModulePrologs(LibraryModule libModule){
        // check on prolog exprs and throw exception if same name 
        //is already present.

        HashMap prologVars = libModule.getPrologVars();
        
        // An imported prolog variable whose name is already visible raises XQST0049; otherwise its
        // declared type has to be valid in the current schema.
        if(prologVars != null){
            Set prologVarNames = prologVars.keySet();
            Iterator iter = prologVarNames.iterator();
            while(iter.hasNext()){
                QName qName = (QName)iter.next();
                if(findVariable(qName) != null){
                    throw new XQException(mesg.getMessage0("XQST0049"),
                                          mesg.getMessage1("XQE-0242",
                                                           qName.toString()));
                }
                else checkSchemaType(((Variable)prologVars.get(qName)).getDefinedType());
            }
        }

        HashMap functionDefns = libModule.getFunctionDefns();

        // An imported function whose name and arity are already defined raises XQST0034; otherwise
        // its parameter and return types have to be valid in the current schema.
        if(functionDefns != null){
            Set fnIds = functionDefns.keySet();
            Iterator iter = fnIds.iterator();

            while(iter.hasNext()){
                FunctionId fnId = (FunctionId)iter.next();
                FunctionDefn fnDefn = findFunctionDefn(fnId);
                
                if(fnDefn != null){
                    throw new XQException(mesg.getMessage0("XQST0034"), 
                                          mesg.getMessage1("XQE-0230",
                                                           fnDefn.getLocalName()));
                } else {
                    fnDefn = (FunctionDefn)functionDefns.get(fnId);
                    Variable [] vars = fnDefn.getParameters();                    
                    if(vars != null)
                        for(int i =0; i < vars.length; i++)
                            checkSchemaType(vars[i].getDefinedType());
                    checkSchemaType(fnDefn.getSequenceType());
                }
            }
        }
    }
    
    private void checkSchemaType(OXMLSequenceType type){
        // A null type passes. A type the schema does not define raises XQST0036 with the type's
        // text.
        if(type != null && !type.isSchemaValid(queryState.getSchema())){
            StringBuffer strBuf = new StringBuffer();
            type.toString(strBuf);
            throw new XQException(mesg.getMessage0("XQST0036"), 
                                  mesg.getMessage1("XQE-0237",
                                                   strBuf.toString()));
        }
    }

    private void compileSchemaImport(){
        ImportDecl schemaDecl = (ImportDecl)operandStack.pop();
        compState.setSchemaImp(true);
        // The default element namespace form may not override an existing default and raises
        // XQST0058 with XQE-0225 in that case.
        if (schemaDecl.isDefaultElementNS){
            if (!queryState.emptyDefaultElemNS())
                throw new XQException(mesg.getMessage0("XQST0058"), mesg.getMessage0("XQE-0225"));
        
            queryState.pushDefaultElemNS(schemaDecl.targetNS);
        } else if(schemaDecl.namespacePrefix != null){
            // Reserved prefixes raise XQST0070, an empty namespace with a prefix raises XQST0057,
            // and a prefix declared already raises XQST0033.
            if(schemaDecl.namespacePrefix.equalsIgnoreCase("xml") || schemaDecl.namespacePrefix.equalsIgnoreCase("xmlns"))
                throw new XQException(mesg.getMessage0("XQST0070"));
            if (schemaDecl.targetNS.length() == 0)
                throw new XQException(mesg.getMessage0("XQST0057"));
            
            if (queryState.isNamespacePrefixDeclared(schemaDecl.namespacePrefix))
                throw new XQException(queryState.getMesg().getMessage0("XQST0033"), 
                                      queryState.getMesg().getMessage1("XQE-0226", schemaDecl.namespacePrefix));
            queryState.addNamespace(schemaDecl.namespacePrefix, schemaDecl.targetNS);
        }
        // An import without any location hint raises XQST0059.
        if(schemaDecl.targetLoc == null)
            throw new XQException(mesg.getMessage0("XQST0059")); 

        // Importing the same target namespace twice raises XQST0058.
        if(importedSchemas != null){
            if (importedSchemas.containsKey(schemaDecl.targetNS)) {
                throw new XQException(mesg.getMessage0("XQST0058"));
            }
        } else 
            importedSchemas = new HashMap();
        
        importedSchemas.put(schemaDecl.targetNS, schemaDecl.targetNS);

        // In the server VM the schema comes through the database connection, and only the first
        // location is used. The built schema has to declare the imported target namespace or
        // XQST0059 is raised.
        if (java.lang.System.getProperty("java.vm.name").equals("JServer VM"))
        {
            if (connection == null)
                throw new XQException(queryState.getMesg().getMessage0("XQE-0507"));
            XMLSchema xsSchema
                = null;
		String uri = (String)schemaDecl.targetLoc.get(0);
            try{
                ServerSchemaResolver resolver =
                    new ServerSchemaResolver(this.connection);
                
                InputSource isource = resolver.resolveEntity(null, uri);
            
                if (isource == null)
                    throw new XQException(mesg.getMessage0("XQST0059"));

                XSDBuilder builder =
                    compState.getXSDBuilder();
                builder.setEntityResolver(resolver);
                builder.setError(new XMLError());

                xsSchema = builder.build(isource);
                    
                if(!schemaDecl.targetNS.equals(xsSchema.getSchemaTargetNS()) )
                    throw new XQException(mesg.getMessage0("XQST0059"));             
                queryState.setSchema(xsSchema); 

            } catch (XQException xe) {
               // A query error is rethrown unchanged; any other failure is reported as XQST0012.
               throw xe;
            } catch (Exception e) {
               throw (new XQException(queryState.getMesg().getMessage0("XQST0012"), e));
            }

        }
        else {

            URL url = null;

            int numLocs = schemaDecl.targetLoc.size();
            // Elsewhere the first location that converts to a URL is used; conversion failures
            // move on to the next one.
            for(int i = 0; i < numLocs; i++){
				try {
					url = Utils.toUrl((String)schemaDecl.
                                                                      targetLoc.get(i));
				} catch(Exception ne){ continue; }
                if(url != null)
                    break;
            }

            if(url == null)
                throw new XQException(mesg.getMessage0("XQST0059")); 
                
            XMLSchema xmlSchema
                = null;
            
            try {
                XSDBuilder builder =
                    compState.getXSDBuilder();
                // The builder receives the imported namespace and the URL, and an XSDException is
                // reported as XQST0012.
                xmlSchema = builder.build (schemaDecl.targetNS, url);
                queryState.setSchema(xmlSchema);
            }

            catch(XSDException e) {
                throw new XQException(queryState.getMesg().getMessage0("XQST0012"), e);
            }
        }   
    }

    private void compileValidate(){
        Object markedStack[] = operandStack.popToMarker();
        ValidateExpr validateExpr = null;

        // One operand is the expression alone; two are the validation mode text followed by the
        // expression.
        if(markedStack.length == 1)
            validateExpr = new ValidateExpr((Expr)
                                                              markedStack[0]);
        else if(markedStack.length == 2)
            validateExpr = new ValidateExpr
                ((String)(markedStack[0]),(Expr)(markedStack[1]));
        // The schema known at compile time is handed to the expression, and the optimizer flag
        // marks that a validation is present.
        if(validateExpr != null)
            validateExpr.setSchema(queryState.getSchema());
            
        operandStack.push(validateExpr);
        compState.addOptimizerFlag(16);                
    }

    private void compileOptionDecl(){
        
        // The option's two operands are discarded.
        operandStack.pop();
        operandStack.pop();
        resetDeclKind();
    }

    private void compilePragma(){
        operandStack.popToMarker();
        resetDeclKind();
    }

    private void compileExtension(){
        Object[] markedStack;
        // An extension expression needs an enclosed expression; none raises XQST0079. The first
        // entry above the marker becomes the result.
        if((markedStack=operandStack.popToMarker()) == null)
            throw new XQException(queryState.getMesg().getMessage0("XQST0079"));
        
        operandStack.push(markedStack[0]);    
    }

    public final void setFloat(QName name, float value)
    {
        // Each setter binds a value to an external variable after compilation; an unknown name
        // raises XQE-0222.
        findExternalBinding(name).bindFloat(queryState,value);
    }

    public final void setInt(QName name, int value)
    {
        findExternalBinding(name).bindInteger(queryState,value);
    }

    public final void setString(QName name, String value)
    {
        findExternalBinding(name).bindString(queryState,value);
    }

    public final void setBoolean(QName name, boolean value)
    {
        findExternalBinding(name).bindBoolean(queryState,value);
    }

    public final void setNode(QName name, XMLNode value)
    {
        findExternalBinding(name).bindNode(queryState,value);
    }

    public final void setItem(QName name, OXMLItem value)
    {
        findExternalBinding(name).bindItem(value);
    }

    public final void setSequence(QName name, OXMLSequence value)
    {
        findExternalBinding(name).bindSequence(value);
    }

    private BindExpr findExternalBinding(QName varQName){
        // Only names in boundVariables can be set, meaning external prolog variables, implicitly
        // declared ones and those from imported modules.
        BindExpr bindExpr = (BindExpr)boundVariables.get(varQName);

        if(bindExpr == null)
            throw new XQException(mesg.getMessage1("XQE-0222",
                                                   XQueryUtils.toPrefixedString(varQName)));

        return bindExpr;
    }

    public final Expr getExecTree(){ return execTree; }

    /**
     * The library module built from a libraryModule element, null for a main module.
     */
    public final LibraryModule getLibraryModule(){ return libraryModule; }


    private FunctionDefn findFunctionDefn(FunctionId fId){
        FunctionDefn fnDefn;
        // queryState's definitions come first, then the current library module's. In a main module
        // the imported module whose namespace matches the id is searched, but only its own
        // definitions.
        if((fnDefn = queryState.getFunction(fId)) != null)
            return fnDefn;

        if(libraryModule != null)
            fnDefn = libraryModule.getFunctionDefn(fId);
        else if(importedModules != null){
            String targetNS = fId.getNamespace();
            LibraryModule libModule = (LibraryModule) importedModules.get(targetNS);
            if(libModule != null)
                fnDefn = libModule.getOwnFuncDefn(fId);
        }
        return fnDefn;
    }
   
    private Variable findVariable(QName varQName){
        Variable var;

        // Scopes come first, then the same module search by namespace that findFunctionDefn uses.
        if((var = (Variable)scope.lookup(varQName)) != null)
            return var;
        if(libraryModule != null)
            var = libraryModule.getPrologVar(varQName);
        else if(importedModules != null){
            String targetNS = varQName.getNamespaceURI();
            LibraryModule libModule = (LibraryModule) importedModules.get(targetNS);
            
            if(libModule != null)
                var = libModule.getOwnPrologVar(varQName);
        }
        
        return var;
    }

    private void resolveDeferredFnCalls(){

        // Runs once at module end, when every declaration has been registered. For example, a call
        // to f with two arguments made before f was declared gets its definition here.
        if(pendingFnCalls == null) return;
        int numFns = pendingFnCalls.size();
        for(int i = 0; i < numFns; i++){
            FnCallResolver fnCallResolver = (FnCallResolver)
                pendingFnCalls.get(i);
            FunctionDefn fnDefn = findFunctionDefn(fnCallResolver.id);

            // A queued call still without a definition raises XPST0017 with its name and arity.
            if(fnDefn == null)
                throw new XQException(mesg.getMessage0("XPST0017"),
                                      mesg.getMessage2("XQE-0234", fnCallResolver.qname
                                             , String.valueOf(fnCallResolver.id.getArity())));
            // Queued calls get their definition now. For an external one, the library function
            // the call already found is checked against the declared signature and joined to it;
            // a call that found none has no implementation.
            if(fnDefn.isImplemented()){
                // A declaration without a body needs the library function the call found at
                // compile time; without one, XPST0017 is raised.
                if(fnCallResolver.fc.getDefinition() == null)
                    throw new XQException(mesg.getMessage0("XPST0017"),
                                          mesg.getMessage1("XQE-0221", fnCallResolver.qname));
                OXMLFunction function = fnCallResolver.fc.getDefinition().getFunction();
                checkFunctionSignature(fnDefn, function, mesg, compState.useSubtypeMatching());
                fnDefn.setFunction(function);
            }
            // The call receives the declaration in place of the library-only definition it may
            // have held.
            fnCallResolver.fc.setDefinition(fnDefn);
        }

    }

    private void addPendingFnCall(FunctionId fId, String fName, FunctionCall fc){

        if(pendingFnCalls == null)
            pendingFnCalls = new LinkedList();

        FnCallResolver fnCallResolver = new FnCallResolver(fId,
                                                           fName, fc);

        pendingFnCalls.add(fnCallResolver);
    }

    private void normalizeFunctionDefns(){

        Collection values = queryState.getFunctionDefinitions().values();
        Iterator iter = values.iterator();
        
        while(iter.hasNext()){

            FunctionDefn fnDefn = (FunctionDefn)iter.next();
            
            // Declarations without a body have nothing to normalize and are skipped.
            if (fnDefn.isImplemented()) continue;
            
            fnDefn.getBody().normalize();
        }

    }
    private void runPrologVisitors(){
        ArrayList prologExpressions; 
        if((prologExpressions = queryState.getPrologExpressions()) != null){
            int prologExprSize = prologExpressions.size();
            // Imported modules' variables added to the prolog list are visited as well.
            for(int i = 0; i < prologExprSize; i++){
                Expr expr = (Expr)prologExpressions.get(i);

                // Only initialized prolog variables are checked for self-reference; BindExprs are skipped.
                if(!(expr instanceof VariableRef2))
                    continue;

                VariableRef2 var = (VariableRef2) expr;
                
                RecursionChecker recursionChecker =
                    new RecursionChecker(var, queryState);
                // The checker walks the initializer with the variable it belongs to, so that a
                // variable whose initializer depends on itself can be detected.
                var.getExpr().acceptVisitor(recursionChecker);
               
            }
        } 
    }

    private boolean isXmlTypeTable(Connection conn, String table){
        // The test query selects the row object; the table is an XML-typed one when the first
        // column's type code is 2007 and its type name is SYS.XMLTYPE.
        String sqlString = "select value(p) from " + table + " p ";
        boolean isXmlType = false;
        PreparedStatement ps = null;
        try{
            // A null connection raises XQE-0507.
            if(conn == null)
                throw new XQException(queryState.getMesg().
                                      getMessage0("XQE-0507"));            
            ps = conn.prepareStatement(sqlString);
            ResultSet rs = ps.executeQuery();
            
            ResultSetMetaData rsmd = rs.getMetaData();
            if (2007 == rsmd.getColumnType(1) 
                && rsmd.getColumnTypeName(1).equals("SYS.XMLTYPE")) {
                isXmlType = true;
            }
            
            ps.close();
        }catch(SQLException se){
            try { 
                if(ps != null)ps.close();
            } catch (SQLException e) {}
        } 

        return isXmlType;
    }

    public final QName[] getAllExternalVariables(){
        
        // The array keeps the order in which the variables were registered.
        int size = externalVarNames.size();
        QName[] qNames = new QName[size];
        
        for(int i = 0; i < size; i++){
            qNames[i] = (QName)(externalVarNames.get(i));
        }

        return qNames;
    }

    public final QName[] getAllUnboundExternalVariables(){
        
        int size = externalVarNames.size();
        ArrayList nameList = new ArrayList(size); 
        
        for(int i = 0; i < size; i++){
            QName qName = (QName)(externalVarNames.get(i));

            BindExpr bindExpr = (BindExpr)boundVariables.get(qName);
            
            // Only variables that have not received a value through a setter are returned.
            if(!bindExpr.isBound())
                nameList.add(qName);
        }

        size = nameList.size();
        QName[] qNames = new QName[size];
        
        for(int i = 0; i < size; i++){
            qNames[i] = (QName)nameList.get(i);
        }

        return qNames;
    }

    public final BindExpr getStaticVariableExpr(QName qName){
        // Returns null for a name that is not an external binding.
        return ((BindExpr)boundVariables.get(qName));
    }

    private boolean hasCompileFlag(int key){
        // True only when every bit of key is set in compileFlags.
        if((compileFlags & key) == key)
            return true;
        return false;
    }

    private void setCompileFlag(int flagType){
        compileFlags = (compileFlags | flagType);
    }

    private boolean isDeclKind(int declKind){
        // Exact comparison; the kinds are never combined.
        if(currentDeclKind == declKind)
            return true;
        return false;
    }

    private void resetDeclKind(){
        currentDeclKind = 0;
    }
}	// SAXComp
