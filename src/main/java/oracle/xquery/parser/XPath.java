package oracle.xquery.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import oracle.xquery.XQException;

/**
 * The XQuery 1.0 parser. A lexer reads the query text on demand into a linked list of Tokens,
 * and a recursive-descent parser, one method per production of the grammar, builds the parse
 * nodes on a NodeStack. parse() returns the module root, whose dumpSAX writes the query as
 * XQueryX. The parser reads the text of direct constructors and pragmas itself, character by
 * character, since it follows other lexical rules; the lexer has then read no token past the
 * one last consumed, so it stands right where that text begins.
 */
public final class XPath {
  /**
   * The XQueryX dialect of the parse nodes: false gives the 2001 draft that SAXComp compiles, true
   * XQueryX 2005. It is set before parsing, since the parser builds the nodes that the dialect
   * needs.
   */
  public static boolean xqueryx2005 = false;

  /** Makes the compiler's trace print the XQueryX as XML rather than as an indented tree. */
  public static boolean traceAsXml = false;

  // Node kinds, indexes into NodeTypeNames.names
  static final int PARSE_NODE = 0, TYPED = 1, QNAME_NODE = 2, VAR_BINDING = 3, ATTR = 4,
    ATTR_LIST = 5, EXPR = 6, EXPR_NODE = 7, PATH = 8, QUANTIFIED = 9, EXPR_LIST = 10, FOR = 11,
    LET = 12, FUNCTION = 13, PARAM = 14, NAMESPACE = 15, MODULE = 16, LITERAL = 17;

  // Token kinds: the classes of tokens, then the punctuation in the order of PUNCTUATION, then the
  // keywords. A keyword is read as a QName whose subtype is the kind of the keyword.
  private static final int EOF = 0, QNAME = 1, WILDCARD = 2, STRING = 3, INTEGER = 4,
    DECIMAL = 5, DOUBLE = 6, PRAGMA_OPEN = 7, PRAGMA_CLOSE = 8, AXIS = 9, ASSIGN = 10, NE = 11,
    LE = 12, GE = 13, LTLT = 14, GTGT = 15, SLASHSLASH = 16, DOTDOT = 17, LPAR = 18, RPAR = 19,
    LBRACKET = 20, RBRACKET = 21, LBRACE = 22, RBRACE = 23, COMMA = 24, SEMICOLON = 25, EQ = 26,
    LT = 27, GT = 28, PLUS = 29, MINUS = 30, STAR = 31, SLASH = 32, BAR = 33, AT_SIGN = 34,
    DOT = 35, QUESTION = 36, DOLLAR = 37, EMPTY_TAG_END = 38, END_TAG_START = 39,
    COMMENT_END = 40, PI_END = 41, CDATA_END = 42, QUOT = 43, APOS = 44, KEYWORD = 45;

  // The lexer tries them in this order, so that the longer of two comes first; the ones from "/>"
  // on end the text of direct constructors and are only named in error messages.
  private static final String[] PUNCTUATION = {
    "(#", "#)", "::", ":=", "!=", "<=", ">=", "<<", ">>", "//", "..", "(", ")", "[", "]", "{",
    "}", ",", ";", "=", "<", ">", "+", "-", "*", "/", "|", "@", ".", "?", "$",
    "/>", "</", "-->", "?>", "]]>", "\"", "'"
  };

  /**
   * A keyword's kind is KEYWORD plus its index here: "ancestor" is 45 and "and" 47.
   */
  private static final String[] KEYWORDS = {
    "ancestor", "ancestor-or-self", "and", "as", "ascending", "at", "attribute", "base-uri",
    "boundary-space", "by", "case", "cast", "castable", "child", "collation", "comment",
    "construction", "copy-namespaces", "declare", "default", "descendant", "descendant-or-self",
    "descending", "div", "document", "document-node", "element", "else", "empty",
    "empty-sequence", "encoding", "eq", "every", "except", "external", "following",
    "following-sibling", "for", "function", "ge", "greatest", "gt", "idiv", "if", "import", "in",
    "inherit", "instance", "intersect", "is", "item", "lax", "le", "least", "let", "lt", "mod",
    "module", "namespace", "ne", "no-inherit", "no-preserve", "node", "of", "option", "or",
    "order", "ordered", "ordering", "parent", "preceding", "preceding-sibling", "preserve",
    "processing-instruction", "return", "satisfies", "schema", "schema-attribute",
    "schema-element", "self", "some", "stable", "strict", "strip", "text", "then", "to", "treat",
    "typeswitch", "union", "unordered", "validate", "variable", "version", "where", "xquery"
  };

  // Axis names in the order of the TypedNode axis codes 12 to 23
  private static final String[] AXES = {
    "child", "descendant", "attribute", "self", "descendant-or-self", "parent", "following",
    "following-sibling", "ancestor", "ancestor-or-self", "preceding", "preceding-sibling"
  };

  // Kind tests in the order of their ExprSingle types 11 to 19, then types 33 and 34
  private static final String[] KIND_TESTS = {
    "node", "text", "comment", null, "element", "processing-instruction", "document-node", null,
    "attribute", "schema-element", "schema-attribute"
  };

  // Names that a function call cannot have
  private static final String RESERVED_FUNCTION_NAMES = " attribute comment document-node "
    + "element empty-sequence if item node processing-instruction schema-attribute "
    + "schema-element text typeswitch ";

  /**
   * Holds the token classes, then the punctuation, then the keywords, so that every kind up to the
   * last keyword has an image.
   */
  private static final String[] tokenImages =
    new String[KEYWORD + KEYWORDS.length];

  private static final HashMap keywordKinds = new HashMap();

  static {
    String[] classes = {"<EOF>", "<QName>", "<Wildcard>", "<StringLiteral>", "<IntegerLiteral>",
                        "<DecimalLiteral>", "<DoubleLiteral>"};
    System.arraycopy(classes, 0, tokenImages, 0, classes.length);
    for (int i = 0; i < PUNCTUATION.length; i++) {
      tokenImages[PRAGMA_OPEN + i] = "\"" + PUNCTUATION[i] + "\"";
    }
    for (int i = 0; i < KEYWORDS.length; i++) {
      tokenImages[KEYWORD + i] = "\"" + KEYWORDS[i] + "\"";
      keywordKinds.put(KEYWORDS[i], Integer.valueOf(KEYWORD + i));
    }
  }

  // The query, its line ends made newlines
  private String input;

  // Offset of the next character the lexer reads
  private int pos = 0;

  // Last token consumed; token.next is the lookahead, read when first needed
  private Token token = Token.create(EOF);

  // Token kinds tried since the last token was consumed, for the error message
  private ArrayList expected = new ArrayList();

  private NodeStack stack = new NodeStack();

  // Whether the prolog declares boundary-space preserve, else XQueryX 2005 drops that whitespace
  private boolean preserveSpace = false;

  // Position last computed by newToken
  private int lcOffset = 0, lcLine = 1, lcColumn = 1;

  public XPath(Reader in) {
    StringBuffer text = new StringBuffer();
    char[] buffer = new char[4096];
    // The whole query is read first, because both the lexer and the direct-constructor reader
    // index into it.
    try {
      for (int n; (n = in.read(buffer)) > 0; ) {
        text.append(buffer, 0, n);
      }
    } catch (IOException e) {
      // A read failure is thrown unchecked, as an XQException.
      throw new XQException(e);
    }
    // "\r\n" is replaced first, so that a CRLF gives one newline rather than two.
    input = text.toString().replace("\r\n", "\n").replace('\r', '\n');
    // The starting token only stands before the first real token; peek fills its next.
    token.text = "";
  }

  /**
   * Parses the query and returns the root of its parse tree: a module (TypedNode 67) holding an
   * optional version declaration, then the main module (1) or the library module (56).
   */
  public ParseNode parse() throws ParseException {
    TypedNode module = typed(67);
    stack.pushMark(module);
    // Two tokens are checked, so "xquery" used as a name, as in xquery/a, is not taken for a
    // version declaration.
    if (la("xquery") && is(peek(2), "version")) {
      versionDecl();
    }
    // Likewise, "module" begins a library module only when "namespace" follows it.
    if (la("module") && is(peek(2), "namespace")) {
      TypedNode library = typed(56);
      stack.pushMark(library);
      consume();
      consume();
      ModuleDecl decl = new ModuleDecl(MODULE);
      decl.setPrefix(ncName());
      expect(EQ);
      decl.setUri(expect(STRING).text);
      expect(SEMICOLON);
      stack.push(decl);
      prolog();
      stack.attachChildren(library, stack.depth());
    } else {
      TypedNode main = typed(1);
      stack.pushMark(main);
      prolog();
      if (xqueryx2005) {
        // expr() leaves exactly one node, a list or a single expression, which is why one child is
        // attached.
        ExprSingle body = newExpr(36);
        stack.pushMark(body);
        expr();
        stack.attachChildren(body, 1);
      } else {
        expr();
      }
      stack.attachChildren(main, stack.depth());
    }
    // Any token left after the body or the library prolog is a syntax error.
    expect(EOF);
    stack.attachChildren(module, stack.depth());
    return stack.pop();
  }

  // ---------------------------------------------------------------------------------------------
  // Prolog

  private void versionDecl() throws ParseException {
    consume();
    consume();
    TypedNode version = typed(37);
    // The version string is stored as its unescaped value, without quotes.
    version.setChild(new LiteralNode(LITERAL, NameParser.unescape(expect(STRING).text)), 0);
    if (la("encoding")) {
      consume();
      version.setChild(new LiteralNode(LITERAL, NameParser.unescape(expect(STRING).text)), 1);
    }
    expect(SEMICOLON);
    stack.push(version);
  }

  /**
   * The prolog: namespace declarations, setters and imports, then variables, functions and
   * options, each ended by a semicolon. An empty prolog gives no node.
   */
  private void prolog() throws ParseException {
    TypedNode prolog = typed(2);
    stack.pushMark(prolog);
    // Setters and imports must all come before variables, functions and options. After the first
    // declaration, no setter is read here.
    while (setterOrImport()) {
      expect(SEMICOLON);
    }
    while (declaration()) {
      expect(SEMICOLON);
    }
    stack.attachOptional(prolog, stack.depth() > 0);
  }

  // One namespace declaration, setter or import, or false when none follows
  private boolean setterOrImport() throws ParseException {
    // "import" begins an import only when "schema" or "module" follows it.
    if (is(peek(1), "import") && (is(peek(2), "schema") || is(peek(2), "module"))) {
      importDecl();
      return true;
    }
    if (!is(peek(1), "declare")) {
      return false;
    }
    Token what = peek(2);
    if (is(what, "namespace")) {
      consume();
      consume();
      NamespaceDecl decl = new NamespaceDecl(NAMESPACE);
      decl.setPrefix(ncName());
      expect(EQ);
      decl.setUri(expect(STRING).text);
      stack.push(decl);
    } else if (is(what, "default")) {
      consume();
      consume();
      if (la("element") || la("function")) {
        boolean element = consume().text.equals("element");
        expect("namespace");
        NamespaceDecl decl = new NamespaceDecl(NAMESPACE);
        if (element) {
          decl.setDefaultElementNs(expect(STRING).text);
        } else {
          decl.setDefaultFunctionNs(expect(STRING).text);
        }
        stack.push(decl);
      } else if (la("collation")) {
        consume();
        stack.push(textNode(38, uriLiteral()));
      } else {
        expect("order");
        expect("empty");
        // least gives 68, greatest 69.
        stack.push(typed(choice("least", "greatest") ? 68 : 69));
      }
    } else if (is(what, "boundary-space")) {
      consume();
      consume();
      // Set here, before the body is parsed, so every direct constructor of XQueryX 2005 sees it.
      preserveSpace = choice("preserve", "strip");
      stack.push(typed(preserveSpace ? 33 : 34));
    } else if (is(what, "base-uri")) {
      consume();
      consume();
      stack.push(textNode(39, uriLiteral()));
    } else if (is(what, "construction")) {
      consume();
      consume();
      stack.push(typed(choice("preserve", "strip") ? 42 : 53));
    } else if (is(what, "ordering")) {
      consume();
      consume();
      stack.push(typed(choice("ordered", "unordered") ? 59 : 60));
    } else if (is(what, "copy-namespaces")) {
      consume();
      consume();
      // preserve gives 63 and 64, no-preserve 65 and 66; no-inherit adds one. "no-preserve,
      // inherit" gives 65.
      int code = choice("preserve", "no-preserve") ? 63 : 65;
      expect(COMMA);
      stack.push(typed(choice("inherit", "no-inherit") ? code : code + 1));
    } else {
      // A variable, function or option declaration is left for declaration().
      return false;
    }
    return true;
  }

  // Schema import (TypedNode 54) or module import (58) with its prefix, namespace and locations
  private void importDecl() throws ParseException {
    consume();
    // setterOrImport has already checked that this is "schema" or "module".
    boolean schema = consume().text.equals("schema");
    TypedNode decl = typed(schema ? 54 : 58);
    stack.pushMark(decl);
    if (la("namespace")) {
      consume();
      stack.push(textNode(74, ncName()));
      expect(EQ);
    } else if (schema && la("default")) {
      consume();
      expect("element");
      expect("namespace");
      stack.push(typed(55));
    }
    // The target namespace comes first. Each location after "at" gets its own node 76, in the
    // order written.
    stack.push(textNode(75, uriLiteral()));
    if (la("at")) {
      consume();
      stack.push(textNode(76, uriLiteral()));
      while (la(COMMA)) {
        consume();
        stack.push(textNode(76, uriLiteral()));
      }
    }
    stack.attachChildren(decl, stack.depth());
  }

  // One variable, function or option declaration, or false when none follows
  private boolean declaration() throws ParseException {
    if (!is(peek(1), "declare")) {
      return false;
    }
    Token what = peek(2);
    if (is(what, "variable")) {
      consume();
      consume();
      VarBinding var = new VarBinding(VAR_BINDING);
      // Node type 3, where the bindings of clauses use 1 and 2.
      var.setNodeType((byte) 3);
      expect(DOLLAR);
      var.setVariable(newExprNode(17, qname()));
      if (la("as")) {
        consume();
        var.setSequenceType(sequenceType(51));
      }
      if (la(ASSIGN)) {
        consume();
        exprSingle();
        // The initializer is popped into the binding instead of being left on the stack.
        var.setExpr(stack.pop());
      } else {
        expect("external");
        // An external variable holds a TypedNode 4 as its expression.
        var.setExpr(typed(4));
      }
      stack.push(var);
    } else if (is(what, "function")) {
      consume();
      consume();
      functionDecl();
    } else if (is(what, "option")) {
      consume();
      consume();
      TypedNode option = typed(70);
      option.setChild(qnameNode(0, qname()), 0);
      option.setChild(new LiteralNode(LITERAL, NameParser.unescape(expect(STRING).text)), 1);
      stack.push(option);
    } else {
      return false;
    }
    return true;
  }

  // FunctionDecl [parameter list 3, return type 40?, body or external 49]
  private void functionDecl() throws ParseException {
    FunctionDecl function = new FunctionDecl(FUNCTION);
    // The name is read before the mark is pushed, so it is held on the node and is not a child.
    function.setFunctionName(qname());
    stack.pushMark(function);
    expect(LPAR);
    TypedNode params = typed(3);
    stack.pushMark(params);
    if (!la(RPAR)) {
      param();
      while (la(COMMA)) {
        consume();
        param();
      }
    }
    expect(RPAR);
    // The parameter list is attached even when empty, so node 3 is always the first child.
    stack.attachChildren(params, stack.depth());
    if (la("as")) {
      consume();
      stack.push(sequenceType(40));
    }
    if (la("external")) {
      consume();
      stack.push(typed(49));
    } else {
      enclosedExpr();
    }
    stack.attachChildren(function, stack.depth());
  }

  private void param() throws ParseException {
    expect(DOLLAR);
    ParamDecl param = new ParamDecl(PARAM);
    param.setParamName(qname());
    stack.pushMark(param);
    if (la("as")) {
      consume();
      stack.push(sequenceType(51));
    }
    stack.attachChildren(param, stack.depth());
  }

  // ---------------------------------------------------------------------------------------------
  // Expressions

  // Expr ::= ExprSingle ("," ExprSingle)*, in an ExprList unless there is one
  private void expr() throws ParseException {
    ExprList list = new ExprList(EXPR_LIST);
    stack.pushMark(list);
    exprSingles();
    // A single ExprSingle stands alone. The list is kept only for two or more.
    stack.attachOptional(list, stack.depth() > 1);
  }

  private void exprSingles() throws ParseException {
    exprSingle();
    while (la(COMMA)) {
      consume();
      exprSingle();
    }
  }

  private void enclosedExpr() throws ParseException {
    expect(LBRACE);
    expr();
    expect(RBRACE);
  }

  private void exprSingle() throws ParseException {
    Token first = peek(1);
    // Only a keyword token can begin these forms, and the token after it decides. In "for/x",
    // "for" is a name test.
    if (first.type == QNAME && first.subtype != 0) {
      int next = peek(2).type;
      if (next == DOLLAR && (is(first, "for") || is(first, "let"))) {
        flwor();
        return;
      }
      if (next == DOLLAR && (is(first, "some") || is(first, "every"))) {
        QuantifiedExpr quantified = new QuantifiedExpr(QUANTIFIED);
        // some gives 1, every 2.
        quantified.setExprType((byte) (consume().text.equals("some") ? 1 : 2));
        quantified.setClauses(bindings(3));
        expect("satisfies");
        exprSingle();
        quantified.setPredicate((ExprSingle) stack.pop());
        stack.push(quantified);
        return;
      }
      if (next == LPAR && is(first, "typeswitch")) {
        typeswitch();
        return;
      }
      if (next == LPAR && is(first, "if")) {
        ExprSingle ifExpr = newExpr(40);
        stack.pushMark(ifExpr);
        consume();
        expect(LPAR);
        expr();
        expect(RPAR);
        expect("then");
        exprSingle();
        expect("else");
        exprSingle();
        // The condition, the then branch and the else branch, in that order.
        stack.attachChildren(ifExpr, 3);
        return;
      }
    }
    orExpr();
  }

  // ExprSingle 41 [ForClause | LetClause ..., where 24?, order by 35/36?, return 25]
  private void flwor() throws ParseException {
    ExprSingle flwor = newExpr(41);
    stack.pushMark(flwor);
    while (true) {
      // Reached only when for or let is followed by "$", so at least one clause is read.
      if (la("for") && peek(2).type == DOLLAR) {
        consume();
        ForClause clause = new ForClause(FOR);
        clause.setForItems(bindings(1));
        stack.push(clause);
      } else if (la("let") && peek(2).type == DOLLAR) {
        consume();
        LetClause clause = new LetClause(LET);
        clause.setBindings(bindings(2));
        stack.push(clause);
      } else {
        break;
      }
    }
    if (la("where")) {
      consume();
      TypedNode where = typed(24);
      stack.pushMark(where);
      exprSingle();
      stack.attachChildren(where, 1);
    }
    if (la("order") || la("stable")) {
      // stable gives 36 and must be followed by "order"; a plain order by gives 35.
      TypedNode orderBy = typed(consume().text.equals("stable") ? 36 : 35);
      if (orderBy.getNodeType() == 36) {
        expect("order");
      }
      expect("by");
      stack.pushMark(orderBy);
      orderSpec();
      while (la(COMMA)) {
        consume();
        orderSpec();
      }
      stack.attachChildren(orderBy, stack.depth());
    }
    expect("return");
    TypedNode ret = typed(25);
    stack.pushMark(ret);
    exprSingle();
    stack.attachChildren(ret, 1);
    stack.attachChildren(flwor, stack.depth());
  }

  /**
   * The bindings of a for (1), let (2) or some/every (3) clause, after its keyword. A let binding
   * is a VarBinding of type 2, the others of type 1; the clause is the binding type.
   */
  private VarBinding[] bindings(int clause) throws ParseException {
    ArrayList list = new ArrayList();
    do {
      // The comma between bindings is consumed here, after do-while has tested it.
      if (!list.isEmpty()) {
        consume();
      }
      VarBinding binding = new VarBinding(VAR_BINDING);
      binding.setNodeType((byte) (clause == 2 ? 2 : 1));
      binding.setBindingType((byte) clause);
      expect(DOLLAR);
      binding.setVariable(newExprNode(11, qname()));
      if (la("as")) {
        consume();
        binding.setSequenceType(sequenceType(51));
      }
      // Only a for binding may have a positional variable.
      if (clause == 1 && la("at")) {
        consume();
        expect(DOLLAR);
        binding.setPositionalVariable(newExprNode(18, qname()));
      }
      if (clause == 2) {
        expect(ASSIGN);
      } else {
        expect("in");
      }
      exprSingle();
      binding.setExpr(stack.pop());
      list.add(binding);
    } while (la(COMMA));
    return (VarBinding[]) list.toArray(new VarBinding[list.size()]);
  }

  // TypedNode 26 [key, modifier 27 [28 | 29?, 30 | 31?, collation QNameNode?]]
  private void orderSpec() throws ParseException {
    TypedNode spec = typed(26);
    stack.pushMark(spec);
    exprSingle();
    TypedNode modifier = typed(27);
    stack.pushMark(modifier);
    if (la("ascending") || la("descending")) {
      stack.push(typed(consume().text.equals("ascending") ? 28 : 29));
    }
    if (la("empty")) {
      consume();
      // greatest gives 30, least 31.
      stack.push(typed(choice("greatest", "least") ? 30 : 31));
    }
    if (la("collation")) {
      consume();
      QNameNode collation = new QNameNode(QNAME_NODE);
      collation.setQname(uriLiteral());
      stack.push(collation);
    }
    stack.attachChildren(modifier, stack.depth());
    // Always two children, key and modifier, even when the modifier is empty.
    stack.attachChildren(spec, 2);
  }

  // ExprSingle 24 [operand, case 47 [variable?, type 40, result]..., default 48 [variable?, result]]
  private void typeswitch() throws ParseException {
    ExprSingle typeswitch = newExpr(24);
    stack.pushMark(typeswitch);
    consume();
    expect(LPAR);
    expr();
    expect(RPAR);
    do {
      expect("case");
      TypedNode clause = typed(47);
      stack.pushMark(clause);
      if (la(DOLLAR)) {
        consume();
        // A case variable must be followed by "as".
        stack.push(newExprNode(17, qname()));
        expect("as");
      }
      stack.push(sequenceType(40));
      expect("return");
      exprSingle();
      stack.attachChildren(clause, stack.depth());
    } while (la("case"));
    // At least one case is required, and a default clause always follows.
    expect("default");
    TypedNode clause = typed(48);
    stack.pushMark(clause);
    if (la(DOLLAR)) {
      consume();
      stack.push(newExprNode(17, qname()));
    }
    expect("return");
    exprSingle();
    stack.attachChildren(clause, stack.depth());
    stack.attachChildren(typeswitch, stack.depth());
  }

  private void orExpr() throws ParseException {
    andExpr();
    while (la("or")) {
      // Each pass wraps what is already parsed, so a or b or c gives or(or(a, b), c).
      ExprSingle op = operator(1, 0);
      andExpr();
      stack.attachChildren(op, 2);
    }
  }

  private void andExpr() throws ParseException {
    comparisonExpr();
    while (la("and")) {
      ExprSingle op = operator(2, 0);
      comparisonExpr();
      stack.attachChildren(op, 2);
    }
  }

  // General comparisons are subtypes 1 to 6, value comparisons 7 to 12, node comparisons 13 to 15
  private void comparisonExpr() throws ParseException {
    rangeExpr();
    // The order decides the subtypes: = to >= are 1 to 6, << is 13 and >> is 14.
    int[] general = {EQ, NE, LT, LE, GT, GE, LTLT, GTGT};
    String[] words = {"eq", "ne", "lt", "le", "gt", "ge"};
    int subtype = 0;
    for (int i = 0; subtype == 0 && i < general.length; i++) {
      if (la(general[i])) {
        subtype = i < 6 ? i + 1 : i + 7;
      }
    }
    for (int i = 0; subtype == 0 && i < words.length; i++) {
      if (la(words[i])) {
        subtype = i + 7;
      }
    }
    if (subtype == 0 && la("is")) {
      subtype = 15;
    }
    // At most one comparison: in a = b = c, the second "=" is not consumed here and ends in a
    // syntax error.
    if (subtype != 0) {
      ExprSingle op = operator(3, subtype);
      rangeExpr();
      stack.attachChildren(op, 2);
    }
  }

  private void rangeExpr() throws ParseException {
    additiveExpr();
    // Like comparisons, "to" is not repeated.
    if (la("to")) {
      ExprSingle op = operator(4, 0);
      additiveExpr();
      stack.attachChildren(op, 2);
    }
  }

  private void additiveExpr() throws ParseException {
    multiplicativeExpr();
    while (la(PLUS) || la(MINUS)) {
      // + is 1 and - is 2. Multiplication uses 3 to 6 under the same type 5.
      ExprSingle op = operator(5, peek(1).type == PLUS ? 1 : 2);
      multiplicativeExpr();
      stack.attachChildren(op, 2);
    }
  }

  private void multiplicativeExpr() throws ParseException {
    unionExpr();
    while (true) {
      int subtype = la(STAR) ? 3 : la("div") ? 4 : la("idiv") ? 5 : la("mod") ? 6 : 0;
      if (subtype == 0) {
        break;
      }
      ExprSingle op = operator(5, subtype);
      unionExpr();
      stack.attachChildren(op, 2);
    }
  }

  private void unionExpr() throws ParseException {
    intersectExceptExpr();
    while (la("union") || la(BAR)) {
      // The two spellings keep apart: union gives 1 and "|" gives 2. intersect and except give 3
      // and 4.
      ExprSingle op = operator(7, peek(1).type == BAR ? 2 : 1);
      intersectExceptExpr();
      stack.attachChildren(op, 2);
    }
  }

  private void intersectExceptExpr() throws ParseException {
    instanceofExpr();
    while (la("intersect") || la("except")) {
      ExprSingle op = operator(7, is(peek(1), "intersect") ? 3 : 4);
      instanceofExpr();
      stack.attachChildren(op, 2);
    }
  }

  // instance of (20), treat as (21), castable as (22) and cast as (23) take the type as operand
  private void instanceofExpr() throws ParseException {
    // instance of, treat, castable and cast each apply at most once, since none of them loops.
    treatExpr();
    if (la("instance")) {
      ExprSingle op = operator(20, 0);
      expect("of");
      stack.push(sequenceType(40));
      stack.attachChildren(op, 2);
    }
  }

  private void treatExpr() throws ParseException {
    castableExpr();
    if (la("treat")) {
      ExprSingle op = operator(21, 0);
      expect("as");
      stack.push(sequenceType(40));
      stack.attachChildren(op, 2);
    }
  }

  private void castableExpr() throws ParseException {
    castExpr();
    if (la("castable")) {
      ExprSingle op = operator(22, 0);
      expect("as");
      stack.push(singleType());
      stack.attachChildren(op, 2);
    }
  }

  private void castExpr() throws ParseException {
    unaryExpr();
    if (la("cast")) {
      ExprSingle op = operator(23, 0);
      expect("as");
      stack.push(singleType());
      stack.attachChildren(op, 2);
    }
  }

  // Consumes the operator and opens the node that takes the operand before it and the next one
  private ExprSingle operator(int type, int subtype) throws ParseException {
    consume();
    ExprSingle op = newExpr(type);
    op.setExprSubtype((byte) subtype);
    stack.pushMark(op);
    return op;
  }

  // ExprSingle 6 [sign 8 | 9, operand], one node for each sign
  private void unaryExpr() throws ParseException {
    if (la(MINUS) || la(PLUS)) {
      ExprSingle unary = newExpr(6);
      stack.pushMark(unary);
      // Each sign nests: -+x gives 6[9, 6[8, x]].
      stack.push(typed(consume().type == PLUS ? 8 : 9));
      unaryExpr();
      stack.attachChildren(unary, 2);
    } else if (la("validate") && (peek(2).type == LBRACE || is(peek(2), "lax") ||
                                  is(peek(2), "strict"))) {
      // "validate" begins a validate expression only before "{", "lax" or "strict"; otherwise it
      // is a name.
      ExprSingle validate = newExpr(25);
      stack.pushMark(validate);
      consume();
      if (la("lax") || la("strict")) {
        // lax gives 77 and strict 78. Without a mode, only the expression is a child.
        stack.push(typed(consume().text.equals("lax") ? 77 : 78));
      }
      enclosedExpr();
      stack.attachChildren(validate, stack.depth());
    } else if (la(PRAGMA_OPEN)) {
      extensionExpr();
    } else {
      pathExpr();
    }
  }

  // ExprSingle 35 [pragma 71 [QNameNode, contents?]..., expr?]
  private void extensionExpr() throws ParseException {
    ExprSingle extension = newExpr(35);
    stack.pushMark(extension);
    while (la(PRAGMA_OPEN)) {
      consume();
      TypedNode pragma = typed(71);
      pragma.setChild(qnameNode(0, qname()), 0);
      // qname() has read no token past the name, so pos stands at the start of the contents.
      int end = input.indexOf("#)", pos);
      if (end < 0) {
        throw rawError(PRAGMA_CLOSE);
      }
      // The contents run to the first "#)", with leading whitespace removed. "(# p  a #)" gives "a
      // ".
      String contents = input.substring(pos, end).replaceFirst("^[ \t\n]+", "");
      if (contents.length() > 0) {
        pragma.setChild(new LiteralNode(LITERAL, contents), 1);
      }
      // The lexer resumes after "#)". No token past the name had been read, so none is lost.
      pos = end + 2;
      stack.push(pragma);
    }
    expect(LBRACE);
    if (!la(RBRACE)) {
      expr();
    }
    expect(RBRACE);
    stack.attachChildren(extension, stack.depth());
  }

  /**
   * A path: ExprSingle 9 [separator 10 | 11, relative path?] when it starts at the root, else the
   * relative path itself.
   */
  private void pathExpr() throws ParseException {
    if (la(SLASH) || la(SLASHSLASH)) {
      ExprSingle path = newExpr(9);
      stack.pushMark(path);
      int separator = consume().type;
      stack.push(typed(separator == SLASH ? 10 : 11));
      Token next = peek(1);
      // A lone "/" is the root, unless what follows can begin a step
      if (separator == SLASHSLASH || next.type >= QNAME && next.type <= DOUBLE ||
          next.type == STAR || next.type == AT_SIGN || next.type == DOT || next.type == DOTDOT ||
          next.type == DOLLAR || next.type == LPAR || next.type == LT) {
        // "//" must be followed by a path. A lone "/" before anything else is the root alone.
        relativePath(true);
      }
      stack.attachChildren(path, stack.depth());
    } else {
      relativePath(false);
    }
  }

  /**
   * Steps joined by "/" or "//": a PathExpr, or the step alone. In XQueryX 2005 a relative path
   * goes into an ExprSingle 9 too, unless it is a primary expression with no predicates.
   */
  private void relativePath(boolean rooted) throws ParseException {
    PathExpr path = new PathExpr(PATH);
    stack.pushMark(path);
    ArrayList separators = new ArrayList();
    // A null before the first step, so separators[i] is the separator in front of steps[i].
    separators.add(null);
    stepExpr();
    while (la(SLASH) || la(SLASHSLASH)) {
      separators.add(typed(consume().type == SLASH ? 10 : 11));
      stepExpr();
    }
    int steps = stack.depth();
    if (steps > 1) {
      // The steps are popped in reverse, so the array keeps the order they were written in.
      path.steps = new ExprSingle[steps];
      for (int i = steps - 1; i >= 0; i--) {
        path.steps[i] = (ExprSingle) stack.pop();
      }
      path.separators = (TypedNode[]) separators.toArray(new TypedNode[steps]);
      // The steps are held in fields, so no children are attached.
      stack.attachChildren(path, 0);
    } else {
      // A single step stands alone, without a PathExpr.
      stack.attachOptional(path, false);
    }
    if (xqueryx2005 && !rooted) {
      ParseNode top = stack.pop();
      // A primary without predicates is unwrapped: "$x" gives the variable node itself, while
      // "$x[1]" keeps 38 inside a 9.
      if (steps == 1 && isType(top, 38) && top.getChildCount() == 1 &&
          isType(top.getChild(0), 37)) {
        stack.push(top.getChild(0).getChild(0));
      } else {
        ExprSingle wrapper = newExpr(9);
        wrapper.setChild(top, 0);
        stack.push(wrapper);
      }
    }
  }

  /**
   * A step with its predicates. In the draft: the step, or ExprSingle 10 [step, predicate...].
   * In XQueryX 2005: ExprSingle 38 [step or filter 37 [primary], predicates 39 [predicate...]?].
   */
  private void stepExpr() throws ParseException {
    ExprSingle step = newExpr(xqueryx2005 ? 38 : 10);
    stack.pushMark(step);
    boolean filter = stepBase();
    if (xqueryx2005) {
      if (filter) {
        ExprSingle filterExpr = newExpr(37);
        // The primary just pushed goes into the filter node.
        filterExpr.setChild(stack.pop(), 0);
        stack.push(filterExpr);
      }
      if (la(LBRACKET)) {
        ExprSingle predicates = newExpr(39);
        stack.pushMark(predicates);
        predicates();
        stack.attachChildren(predicates, stack.depth());
      }
      stack.attachChildren(step, stack.depth());
    } else {
      predicates();
      // Without predicates, the step node is dropped and its base stands alone.
      stack.attachOptional(step, stack.depth() > 1);
    }
  }

  private void predicates() throws ParseException {
    while (la(LBRACKET)) {
      consume();
      expr();
      expect(RBRACKET);
    }
  }

  // An axis step, or a primary expression, for which it returns true
  private boolean stepBase() throws ParseException {
    Token first = peek(1);
    if (la(DOTDOT)) {
      consume();
      // ".." is ExprNode 10 without a name.
      stack.push(newExprNode(10, null));
    } else if (la(AT_SIGN)) {
      consume();
      // "@" is the attribute axis, index 2 of AXES plus 12.
      axisStep(14);
    } else if (first.type == QNAME && peek(2).type == AXIS) {
      // The axis code is its AXES index plus 12: child is 12 and ancestor 20.
      int axis = 0;
      while (axis < AXES.length && !is(first, AXES[axis])) {
        axis++;
      }
      if (axis == AXES.length) {
        // Noted as expected, so that the error names an axis keyword.
        expected.add(Integer.valueOf(kind(AXES[0])));
        throw error();
      }
      consume();
      consume();
      axisStep(axis + 12);
    } else if (first.type == QNAME && peek(2).type == LPAR && kindTest(first.text) != 0) {
      // The default axis of an attribute test is the attribute axis
      if (first.text.endsWith("attribute")) {
        // "attribute" and "schema-attribute" both end so.
        axisStep(14);
      } else {
        kindTest();
      }
    } else if (la(WILDCARD) || la(STAR) ||
               first.type == QNAME && peek(2).type != LPAR && !constructorAhead()) {
      // A QName that is followed by "(" or begins a computed constructor is left to primary().
      nameTest();
    } else {
      primary();
      return true;
    }
    return false;
  }

  // ExprSingle 14 [axis 12 to 23, node test]
  private void axisStep(int axis) throws ParseException {
    ExprSingle step = newExpr(14);
    stack.pushMark(step);
    stack.push(typed(axis));
    // The node test is a kind test when one begins here, else a name test.
    if (!kindTest()) {
      nameTest();
    }
    stack.attachChildren(step, 2);
  }

  // ExprNode 12 with subtype 1 for a QName, 2 for a wildcard
  private void nameTest() throws ParseException {
    ExprNode test;
    if (la(WILDCARD) || la(STAR)) {
      test = newExprNode(12, consume().text);
      test.setExprSubtype((byte) 2);
    } else {
      test = newExprNode(12, NameParser.parse(qname()));
      test.setExprSubtype((byte) 1);
    }
    stack.push(test);
  }

  private void primary() throws ParseException {
    if (la(STRING)) {
      ExprNode literal = newExprNode(2, null);
      // The literal is kept with its quotes, unescaped.
      literal.setEscapedName(consume().text);
      stack.push(literal);
    } else if (la(INTEGER) || la(DECIMAL) || la(DOUBLE)) {
      Token number = consume();
      // INTEGER gives 3, DECIMAL 4 and DOUBLE 5.
      stack.push(newExprNode(number.type - INTEGER + 3, number.text));
    } else if (la(DOLLAR)) {
      consume();
      stack.push(newExprNode(11, qname()));
    } else if (la(LPAR)) {
      // ExprSingle 8 holds the expression; in XQueryX 2005 its items, which make one sequenceExpr
      ExprSingle sequence = newExpr(8);
      stack.pushMark(sequence);
      consume();
      if (!la(RPAR)) {
        if (xqueryx2005) {
          // The items are direct children, with no ExprList around them. "()" leaves node 8 empty.
          exprSingles();
        } else {
          expr();
        }
      }
      expect(RPAR);
      stack.attachChildren(sequence, stack.depth());
    } else if (la(DOT)) {
      consume();
      stack.push(newExprNode(9, null));
    } else if (la(LT)) {
      consume();
      // Only one token of lookahead has been read, so pos stands just after the "<".
      directConstructor();
    } else if (constructorAhead()) {
      computedConstructor();
    } else if (la(QNAME) && peek(2).type == LPAR &&
               RESERVED_FUNCTION_NAMES.indexOf(" " + peek(1).text + " ") < 0) {
      // RESERVED_FUNCTION_NAMES is padded with spaces and matched with them, so only whole names
      // hit: " node " is not found in " document-node ".
      ExprNode call = newExprNode(6, consume().text);
      stack.pushMark(call);
      consume();
      if (!la(RPAR)) {
        exprSingles();
      }
      expect(RPAR);
      stack.attachChildren(call, stack.depth());
    } else {
      throw error();
    }
  }

  // Whether a computed constructor, or an ordered or unordered expression, begins here
  private boolean constructorAhead() throws ParseException {
    Token first = peek(1);
    if (first.type != QNAME || first.subtype == 0) {
      return false;
    }
    int next = peek(2).type;
    if (is(first, "element") || is(first, "attribute") || is(first, "processing-instruction")) {
      // A name must be followed by "{". "element foo" without a brace is not a constructor.
      return next == LBRACE || next == QNAME && peek(3).type == LBRACE;
    }
    return next == LBRACE && (is(first, "document") || is(first, "text") ||
                              is(first, "comment") || is(first, "ordered") ||
                              is(first, "unordered"));
  }

  /**
   * Computed element (ExprNode 15), attribute (16) and processing instruction (14): a name given
   * as a QName is kept with its keyword and brace, as in "element a{", else the name expression
   * is the first child; the content is the last. Document (ExprSingle 30), text (29), comment
   * (28), ordered (31) and unordered (32) hold their expression.
   */
  private void computedConstructor() throws ParseException {
    String keyword = consume().text;
    if (keyword.equals("element") || keyword.equals("attribute") ||
        keyword.equals("processing-instruction")) {
      ExprNode constructor = newExprNode(keyword.equals("element") ? 15 :
                                         keyword.equals("attribute") ? 16 : 14, null);
      stack.pushMark(constructor);
      if (la(LBRACE)) {
        enclosedExpr();
      } else {
        // Keyword, name and brace are joined without spaces: element a {...} is named "elementa{".
        // A processing instruction takes an NCName.
        constructor.setName(keyword + (constructor.getExprType() == 14 ? ncName() : qname()) + "{");
      }
      // Then the content braces. A computed name has already used its own braces in enclosedExpr.
      expect(LBRACE);
      if (!la(RBRACE)) {
        expr();
      }
      expect(RBRACE);
      stack.attachChildren(constructor, stack.depth());
    } else {
      ExprSingle constructor = newExpr(keyword.equals("document") ? 30 :
                                       keyword.equals("text") ? 29 :
                                       keyword.equals("comment") ? 28 :
                                       keyword.equals("ordered") ? 31 : 32);
      stack.pushMark(constructor);
      enclosedExpr();
      stack.attachChildren(constructor, 1);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Types

  // TypedNode 40 or 51 [item type, occurrence 5 | 6 | 7?], or [empty sequence 41]
  private TypedNode sequenceType(int code) throws ParseException {
    TypedNode type = typed(code);
    stack.pushMark(type);
    // empty-sequence() takes no occurrence indicator.
    if (la("empty-sequence") && peek(2).type == LPAR) {
      consume();
      consume();
      expect(RPAR);
      stack.push(typed(41));
    } else {
      if (kindTest()) {
        // the kind test is the item type
      } else if (la("item") && peek(2).type == LPAR) {
        consume();
        consume();
        expect(RPAR);
        // item() is ExprSingle 18.
        stack.push(newExpr(18));
      } else {
        stack.push(qnameNode(1, qname()));
      }
      if (la(STAR) || la(PLUS) || la(QUESTION)) {
        int occurrence = consume().type;
        // * gives 5, + gives 6 and ? gives 7.
        stack.push(typed(occurrence == STAR ? 5 : occurrence == PLUS ? 6 : 7));
      }
    }
    stack.attachChildren(type, stack.depth());
    // Popped, so that each caller places the type itself.
    return (TypedNode) stack.pop();
  }

  // TypedNode 50 [atomic type, "?" marker 7?]
  private TypedNode singleType() throws ParseException {
    TypedNode type = typed(50);
    type.setChild(qnameNode(1, qname()), 0);
    if (la(QUESTION)) {
      consume();
      type.setChild(typed(7), 1);
    }
    return type;
  }

  // ExprSingle type of the kind test with this name, or 0
  private static int kindTest(String name) {
    for (int i = 0; i < KIND_TESTS.length; i++) {
      if (name.equals(KIND_TESTS[i])) {
        // Indexes 0 to 8 give 11 to 19, and 9 and 10 give 33 and 34. The nulls leave 14 and 18
        // unnamed, so "element" is 15 and "schema-element" 33.
        return i < 9 ? i + 11 : i + 24;
      }
    }
    return 0;
  }

  /**
   * A kind test, if one begins here. Element (15) and attribute (19) tests hold the name (43, in
   * XQueryX 2005 73, holding a QNameNode or the wildcard 46), the type name 44 and nillable 45;
   * a processing-instruction test (16) its target; a document test (17) its element test; schema
   * element (33) and attribute (34) tests the name in a 43.
   */
  private boolean kindTest() throws ParseException {
    Token first = peek(1);
    int type = first.type == QNAME && peek(2).type == LPAR ? kindTest(first.text) : 0;
    if (type == 0) {
      return false;
    }
    consume();
    consume();
    ExprSingle test = newExpr(type);
    stack.pushMark(test);
    // The name or "*" comes first, then an optional type name. Only an element test may add "?"
    // for nillable.
    if ((type == 15 || type == 19) && !la(RPAR)) {
      TypedNode name = typed(xqueryx2005 ? 73 : 43);
      if (la(STAR)) {
        consume();
        name.setChild(typed(46), 0);
      } else {
        name.setChild(qnameNode(0, qname()), 0);
      }
      stack.push(name);
      if (la(COMMA)) {
        consume();
        TypedNode typeName = typed(44);
        typeName.setChild(qnameNode(0, qname()), 0);
        stack.push(typeName);
        if (type == 15 && la(QUESTION)) {
          consume();
          stack.push(typed(45));
        }
      }
    } else if (type == 16 && la(STRING)) {
      // A string target is unescaped and trimmed as node 8. A name target is node 7.
      stack.push(qnameNode(8, NameParser.unescape(consume().text).trim()));
    } else if (type == 16 && la(QNAME)) {
      stack.push(qnameNode(7, ncName()));
    } else if (type == 17 && (la("element") || la("schema-element"))) {
      // The nested element test pushes its own node.
      kindTest();
    } else if (type == 33 || type == 34) {
      TypedNode name = typed(43);
      name.setChild(qnameNode(0, qname()), 0);
      stack.push(name);
    }
    expect(RPAR);
    stack.attachChildren(test, stack.depth());
    return true;
  }

  // ---------------------------------------------------------------------------------------------
  // Direct constructors, read character by character

  // After "<": an element, a comment (ExprSingle 26) or a processing instruction (ExprNode 13)
  private void directConstructor() throws ParseException {
    if (input.startsWith("!--", pos)) {
      // The search starts after "!--", so "<!-->" does not close itself.
      int end = input.indexOf("-->", pos + 3);
      if (end < 0) {
        // Moved to the end, so that the error is reported at the end of input.
        pos = input.length();
        throw rawError(COMMENT_END);
      }
      ExprSingle comment = newExpr(26);
      comment.setChild(new LiteralNode(LITERAL, input.substring(pos + 3, end)), 0);
      pos = end + 3;
      stack.push(comment);
    } else if (input.startsWith("?", pos)) {
      pos++;
      String target = rawName();
      // A target with a colon, or "xml" in any case, is rejected.
      if (target.indexOf(':') >= 0 || target.equalsIgnoreCase("xml")) {
        throw rawError(PI_END);
      }
      int end = input.indexOf("?>", pos);
      // Non-empty contents must be separated from the target by whitespace: "<?a#x?>" is an error,
      // while "<?a?>" is allowed.
      if (end < 0 || end > pos && " \t\n".indexOf(input.charAt(pos)) < 0) {
        throw rawError(PI_END);
      }
      ExprNode pi = newExprNode(13, target);
      // Only the whitespace after the target is dropped; trailing whitespace stays.
      pi.setChild(new LiteralNode(LITERAL, input.substring(pos, end).replaceFirst("^[ \t\n]+", "")),
                  0);
      pos = end + 2;
      stack.push(pi);
    } else {
      element();
    }
  }

  /**
   * ExprNode 8 [AttributeList, content...]: the content is text as string literals (ExprNode
   * 2), enclosed expressions, and direct constructors and CDATA sections (ExprSingle 27).
   */
  private void element() throws ParseException {
    String name = rawName();
    ExprNode element = newExprNode(8, name);
    stack.pushMark(element);
    ArrayList attributes = new ArrayList();
    int declarations = 0;
    boolean empty;
    while (true) {
      int start = pos;
      skipSpace();
      if (input.startsWith("/>", pos) || input.startsWith(">", pos)) {
        // Set here, so that an empty element skips the content loop.
        empty = input.charAt(pos) == '/';
        pos += empty ? 2 : 1;
        break;
      }
      // Attributes must be separated by whitespace: in <a b="1"c="2">, c raises the error.
      if (pos == start) {
        throw rawError(GT);
      }
      AttrNode attribute = new AttrNode(ATTR);
      attribute.setAttrName(rawName());
      skipSpace();
      if (!input.startsWith("=", pos)) {
        throw rawError(EQ);
      }
      pos++;
      skipSpace();
      attribute.setValue(attributeValue());
      // The draft puts namespace declarations first: they are in scope in every attribute value
      if (!xqueryx2005 && (attribute.attrName.equals("xmlns") || attribute.attrName.startsWith("xmlns:"))) {
        // Inserted at the declarations count, so the namespace attributes keep their own order and
        // come before all others.
        attributes.add(declarations++, attribute);
      } else {
        attributes.add(attribute);
      }
    }
    AttributeList list = new AttributeList(ATTR_LIST);
    if (!attributes.isEmpty()) {
      // An element without attributes still gets its AttributeList, with none set.
      list.setAttributes((AttrNode[]) attributes.toArray(new AttrNode[attributes.size()]));
    }
    stack.push(list);
    boolean cdata = false;
    while (!empty) {
      // Whether the content just before this was a CDATA section.
      boolean after = cdata;
      cdata = false;
      if (input.startsWith("</", pos)) {
        pos += 2;
        int start = pos;
        // The end tag must repeat the start name exactly, prefix included. The error points at the
        // start of that name.
        if (!rawName().equals(name)) {
          pos = start;
          throw rawError(QNAME);
        }
        skipSpace();
        if (!input.startsWith(">", pos)) {
          throw rawError(GT);
        }
        pos++;
        break;
      } else if (input.startsWith("<![CDATA[", pos)) {
        int end = input.indexOf("]]>", pos);
        if (end < 0) {
          pos = input.length();
          throw rawError(CDATA_END);
        }
        ExprSingle section = newExpr(27);
        // pos + 9 skips the nine characters of "<![CDATA[".
        section.setChild(new LiteralNode(LITERAL, input.substring(pos + 9, end)), 0);
        pos = end + 3;
        stack.push(section);
        cdata = true;
      } else if (input.startsWith("<", pos)) {
        pos++;
        directConstructor();
      } else if (input.startsWith("{", pos) && !input.startsWith("{{", pos)) {
        // Enclosed content is always a list, even of one item, so that it is not taken for text
        pos++;
        // "{{" is not taken here: rawText reads it as a literal brace.
        ExprList content = new ExprList(EXPR_LIST);
        stack.pushMark(content);
        exprSingles();
        stack.attachOptional(content, true);
        expect(RBRACE);
      } else if (pos == input.length() ||
                 input.startsWith("}", pos) && !input.startsWith("}}", pos)) {
        // End of input, or a lone "}", inside content: an end tag was expected.
        throw rawError(END_TAG_START);
      } else {
        String text = rawText('<');
        // Whitespace-only text counts as next to CDATA when a section follows, or when one came
        // just before.
        if (text.trim().length() == 0 && (after || input.startsWith("<![CDATA[", pos))) {
          // Whitespace beside a CDATA section is no boundary whitespace: written as references
          text = text.replace(" ", "&#32;").replace("\t", "&#9;").replace("\n", "&#10;");
        }
        ExprNode literal = newExprNode(2, text);
        // Checks the references; the draft keeps them for the constructor to expand, and XQueryX
        // 2005 gets the value, boundary whitespace (no references) left out unless preserved
        String value = TextUnescaper.unescape(text);
        if (xqueryx2005) {
          // value.equals(text) holds only when there were no references. <a> </a> drops the space,
          // while <a>&#32;</a> keeps it.
          if (!preserveSpace && value.trim().length() == 0 && value.equals(text)) {
            continue;
          }
          literal.setName(value);
        }
        stack.push(literal);
      }
    }
    stack.attachChildren(element, stack.depth());
  }

  /**
   * The value of a direct attribute: a plain ParseNode holding its literal parts (LiteralNode) and
   * enclosed expressions. The draft keeps the literal text for the constructor to normalize;
   * XQueryX 2005 gets the value, as string literals (ExprNode 2) where there are expressions too.
   */
  private ParseNode attributeValue() throws ParseException {
    // 0 at the end of input, which fails the quote check.
    char quote = pos < input.length() ? input.charAt(pos) : 0;
    if (quote != '"' && quote != '\'') {
      throw rawError(QUOT);
    }
    pos++;
    ParseNode value = new ParseNode(PARSE_NODE);
    stack.pushMark(value);
    // Runs until a single closing quote. A doubled quote is text.
    while (!input.startsWith(String.valueOf(quote), pos) ||
           input.startsWith("" + quote + quote, pos)) {
      if (input.startsWith("{", pos) && !input.startsWith("{{", pos)) {
        pos++;
        expr();
        expect(RBRACE);
      } else if (pos == input.length() || input.charAt(pos) == '<' ||
                 input.startsWith("}", pos) && !input.startsWith("}}", pos)) {
        // End of input, "<" or a lone "}" inside a value.
        throw rawError(quote == '"' ? QUOT : APOS);
      } else {
        String text = rawText(quote);
        String normalized = NameParser.normalizeAttributeValue(text);
        // The text is normalized in both dialects, so a bad reference throws in either.
        stack.push(new LiteralNode(LITERAL, xqueryx2005 ? normalized : text));
      }
    }
    pos++;
    stack.attachChildren(value, stack.depth());
    // A value of one literal part stays a LiteralNode. With more parts, every literal becomes a
    // string literal.
    if (xqueryx2005 && value.getChildCount() > 1) {
      for (int i = 0; i < value.getChildCount(); i++) {
        if (value.getChild(i) instanceof LiteralNode) {
          value.setChild(newExprNode(2, ((LiteralNode) value.getChild(i)).getValue()), i);
        }
      }
    }
    return stack.pop();
  }

  /**
   * Literal text up to a brace, a "<" or the given end character: a doubled brace, or a doubled
   * end quote, stands for one.
   */
  private String rawText(char end) {
    StringBuffer text = new StringBuffer();
    while (pos < input.length()) {
      char c = input.charAt(pos);
      // In content the end is '<', which always stops and is never doubled. In an attribute the
      // quote doubles like the braces: "a""b" reads as a"b.
      if (c == '{' || c == '}' || c == end && end != '<') {
        // A single brace or end quote, or one at the end of input, ends the text before it.
        if (pos + 1 >= input.length() || input.charAt(pos + 1) != c) {
          break;
        }
        pos++;
      } else if (c == '<') {
        break;
      }
      text.append(c);
      pos++;
    }
    return text.toString();
  }

  private String rawName() throws ParseException {
    int start = pos;
    if (pos < input.length() && NameParser.isNameStart(input.charAt(pos))) {
      pos = scanNCName(pos);
      // The colon is taken only when a name start follows it. "a:" stops at the colon.
      if (pos + 1 < input.length() && input.charAt(pos) == ':' &&
          NameParser.isNameStart(input.charAt(pos + 1))) {
        pos = scanNCName(pos + 1);
      }
    }
    if (pos == start) {
      throw rawError(QNAME);
    }
    return input.substring(start, pos);
  }

  private void skipSpace() {
    while (pos < input.length() && " \t\n".indexOf(input.charAt(pos)) >= 0) {
      pos++;
    }
  }

  // A syntax error at the character the parser reads, where it expected the given token kind
  private ParseException rawError(int kind) {
    boolean end = pos >= input.length();
    // Kind -1 for a character that begins no token; EOF at the end of input.
    Token here = newToken(end ? EOF : -1, pos);
    here.text = end ? "" : input.substring(pos, pos + 1);
    // It becomes the lookahead, so that the message points at this character and names only this
    // expected kind.
    token.next = here;
    expected.clear();
    expected.add(Integer.valueOf(kind));
    return new ParseException(token, expectedKinds(), tokenImages);
  }

  // ---------------------------------------------------------------------------------------------
  // Nodes

  private static TypedNode typed(int code) {
    TypedNode node = new TypedNode(TYPED);
    node.setNodeType((byte) code);
    return node;
  }

  // TypedNode with the given text as its one child
  private static TypedNode textNode(int code, String text) {
    TypedNode node = typed(code);
    node.setChild(new LiteralNode(LITERAL, text), 0);
    return node;
  }

  private static ExprSingle newExpr(int type) {
    ExprSingle node = new ExprSingle(EXPR);
    node.setExprType((byte) type);
    return node;
  }

  private static ExprNode newExprNode(int type, String name) {
    ExprNode node = new ExprNode(EXPR_NODE);
    node.setExprType((byte) type);
    node.setName(name);
    return node;
  }

  private static QNameNode qnameNode(int type, String name) throws ParseException {
    QNameNode node = new QNameNode(QNAME_NODE);
    node.setNodeType((byte) type);
    node.parseQname(name);
    return node;
  }

  private static boolean isType(ParseNode node, int type) {
    // The exact class is compared, so a subclass of ExprSingle never matches.
    return node.getClass() == ExprSingle.class && ((ExprSingle) node).getExprType() == type;
  }

  // ---------------------------------------------------------------------------------------------
  // Tokens

  private static int kind(String keyword) {
    // The word must be in KEYWORDS. For any other word the lookup is null and unboxing throws
    // NullPointerException.
    return ((Integer) keywordKinds.get(keyword)).intValue();
  }

  private static boolean is(Token t, String keyword) {
    // A keyword matches only an unprefixed name, since "x:for" gets no keyword subtype.
    return t.subtype == kind(keyword);
  }

  // The n-th token after the last one consumed
  private Token peek(int n) throws ParseException {
    Token t = token;
    // Each token is lexed once and kept in the list, so peeking again does not read the text
    // again.
    for (; n > 0; n--) {
      if (t.next == null) {
        t.next = lex();
      }
      t = t.next;
    }
    return t;
  }

  // Whether the next token is of the given kind, which is noted as expected
  private boolean la(int kind) throws ParseException {
    Integer k = Integer.valueOf(kind);
    // Tried kinds are kept for the error message, without repeats.
    if (!expected.contains(k)) {
      expected.add(k);
    }
    Token t = peek(1);
    // A keyword token has type QNAME, so keywords are matched on the subtype.
    return t.type == kind || kind >= KEYWORD && t.subtype == kind;
  }

  private boolean la(String keyword) throws ParseException {
    return la(kind(keyword));
  }

  private Token consume() throws ParseException {
    token = peek(1);
    // Cleared, so that an error lists only the kinds tried after this token.
    expected.clear();
    return token;
  }

  private Token expect(int kind) throws ParseException {
    if (!la(kind)) {
      throw error();
    }
    return consume();
  }

  private Token expect(String keyword) throws ParseException {
    return expect(kind(keyword));
  }

  // Consumes the first of two keywords and returns true, or the second and returns false
  private boolean choice(String first, String second) throws ParseException {
    if (la(first)) {
      consume();
      return true;
    }
    expect(second);
    return false;
  }

  private String qname() throws ParseException {
    return expect(QNAME).text;
  }

  private String ncName() throws ParseException {
    // An NCName is a QName token without a colon.
    if (!la(QNAME) || peek(1).text.indexOf(':') >= 0) {
      throw error();
    }
    return consume().text;
  }

  private String uriLiteral() throws ParseException {
    return NameParser.parseUri(expect(STRING).text);
  }

  // The syntax error at the next token, with the kinds that were expected there
  private ParseException error() throws ParseException {
    // Makes sure the lookahead exists, so the error can show it.
    peek(1);
    return new ParseException(token, expectedKinds(), tokenImages);
  }

  // The kinds tried last come first: they are those of the innermost production
  private int[][] expectedKinds() {
    int[][] kinds = new int[expected.size()][];
    for (int i = 0; i < kinds.length; i++) {
      // Reversed, so the kind tried last comes first.
      kinds[i] = new int[] {((Integer) expected.get(kinds.length - 1 - i)).intValue()};
    }
    return kinds;
  }

  private Token newToken(int type, int offset) {
    // Line and column are counted on from the last offset. A smaller offset, such as the start of
    // an unterminated comment, counts again from the start.
    if (offset < lcOffset) {
      lcOffset = 0;
      lcLine = 1;
      lcColumn = 1;
    }
    // Line ends are already newlines. Every other character, a tab included, counts as one column.
    for (; lcOffset < offset; lcOffset++) {
      if (input.charAt(lcOffset) == '\n') {
        lcLine++;
        lcColumn = 1;
      } else {
        lcColumn++;
      }
    }
    Token t = Token.create(type);
    t.line = lcLine;
    t.column = lcColumn;
    t.text = "";
    return t;
  }

  private int scanNCName(int from) {
    do {
      // The first character is passed over unchecked, so it must already be known to be a name
      // start.
      from++;
    } while (from < input.length() && NameParser.isNameChar(input.charAt(from)));
    return from;
  }

  /**
   * Reads the next token after whitespace and comments. A character that begins no token gives
   * a token of kind -1, which the parser reports.
   */
  private Token lex() {
    int length = input.length();
    while (pos < length) {
      if (" \t\n".indexOf(input.charAt(pos)) >= 0) {
        pos++;
      } else if (input.startsWith("(:", pos)) {
        int start = pos;
        int depth = 0;
        // Comments nest: "(: a (: b :) c :)" is one comment.
        do {
          if (input.startsWith("(:", pos)) {
            depth++;
            pos += 2;
          } else if (input.startsWith(":)", pos)) {
            depth--;
            pos += 2;
          } else {
            pos++;
          }
        } while (depth > 0 && pos < length);
        if (depth > 0) {
          // An unterminated comment is reported where it begins
          Token t = newToken(-1, start);
          t.text = "(:";
          return t;
        }
      } else {
        break;
      }
    }
    Token t = newToken(EOF, pos);
    if (pos >= length) {
      return t;
    }
    int start = pos;
    char c = input.charAt(pos);
    if (NameParser.isNameStart(c)) {
      pos = scanNCName(pos);
      t.type = QNAME;
      // "a:*" is a wildcard and "a:b" one QName. In "child::x" the colon is followed by another
      // colon, so "child" ends and "::" is read next.
      if (pos + 1 < length && input.charAt(pos) == ':') {
        if (input.charAt(pos + 1) == '*') {
          pos += 2;
          t.type = WILDCARD;
        } else if (NameParser.isNameStart(input.charAt(pos + 1))) {
          pos = scanNCName(pos + 1);
        }
      }
      t.text = input.substring(start, pos);
      // Only an exact keyword gets a subtype; "xs:string" and "x:for" get none.
      Integer keyword = (Integer) keywordKinds.get(t.text);
      if (keyword != null) {
        t.subtype = keyword.intValue();
      }
    } else if (c == '*' && pos + 2 < length && input.charAt(pos + 1) == ':' &&
               NameParser.isNameStart(input.charAt(pos + 2))) {
      // "*:name" is a wildcard too.
      pos = scanNCName(pos + 2);
      t.type = WILDCARD;
      t.text = input.substring(start, pos);
    } else if (isDigit(c) ||
               c == '.' && pos + 1 < length && isDigit(input.charAt(pos + 1))) {
      // ".5" is DECIMAL, and so is "1.", which has no digits after the point.
      t.type = INTEGER;
      pos = digits(pos);
      if (pos < length && input.charAt(pos) == '.') {
        t.type = DECIMAL;
        pos = digits(pos + 1);
      }
      // An exponent needs a digit: "1e5" is DOUBLE, while "1e" gives INTEGER "1" and then a name.
      if (pos < length && (input.charAt(pos) == 'e' || input.charAt(pos) == 'E')) {
        int exponent = pos + 1;
        if (exponent < length && (input.charAt(exponent) == '+' || input.charAt(exponent) == '-')) {
          exponent++;
        }
        if (exponent < length && isDigit(input.charAt(exponent))) {
          t.type = DOUBLE;
          pos = digits(exponent);
        }
      }
      t.text = input.substring(start, pos);
    } else if (c == '"' || c == '\'') {
      int end = pos + 1;
      // A doubled quote inside the literal is skipped, so 'a''b' is one token.
      while ((end = input.indexOf(c, end)) >= 0 && input.startsWith("" + c + c, end)) {
        end += 2;
      }
      // An unterminated string gives kind -1 for the opening quote alone, and lexing resumes after
      // it.
      t.type = end < 0 ? -1 : STRING;
      pos = end < 0 ? pos + 1 : end + 1;
      t.text = input.substring(start, pos);
    } else {
      t.type = -1;
      pos++;
      // The kinds from "/>" on are never lexed. Anything matching none of the rest becomes a
      // one-character token of kind -1.
      for (int i = 0; i < DOLLAR - PRAGMA_OPEN + 1; i++) {
        if (input.startsWith(PUNCTUATION[i], start)) {
          t.type = PRAGMA_OPEN + i;
          pos = start + PUNCTUATION[i].length();
          break;
        }
      }
      t.text = input.substring(start, pos);
    }
    return t;
  }

  private int digits(int from) {
    while (from < input.length() && isDigit(input.charAt(from))) {
      from++;
    }
    return from;
  }

  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }
}
