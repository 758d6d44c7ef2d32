package oracle.xquery.exec;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;
import java.util.TimeZone;
import java.util.Vector;

import javax.xml.namespace.QName;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDDataValue;
import oracle.xml.parser.v2.NSResolver;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.scalable.PageManager;
import oracle.xml.scalable.PageManagerPool;
import oracle.xml.xqxp.datamodel.FSType;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.XMLItem;
import oracle.xml.xqxp.functions.OXMLFunctionContext;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;
import oracle.xquery.XQueryContextHandler;
import oracle.xquery.func.FunctionDefn;
import oracle.xquery.func.FunctionId;

/**
 * Per-query execution state: namespace scopes, variable frames, the focus stack, function and
 * prolog tables, and the factories that bind sequences and items back to this state.
 */
public class QueryState
  implements NSResolver, OXMLFunctionContext
{
    // Frame holding the variable values and their scope
   private Frame currentFrame;
            
   // Variables for keeping track of Namespace Bindings
   public Stack namespaceStack;
   private Stack contextStack;
   private Stack defaultElementNamespaceStack;
   private Stack contextPool;   
   /**
    * Shared by every instance: the constructor pushes this same map as the bottom namespace scope,
    * so a put on the bottom scope of one state shows in all of them.
    */
   static HashMap predefinedNamespaces= new HashMap(10);

   // map of the function id -> function definition
   private HashMap functionDefinitions;
   
   //  list of expressions of all global variable declarations
   private ArrayList prologExpressions;
   
   // maps module namespaces to xmldocuments 
   private HashMap documents;
   
   // maps module namespaces to the page managers they belong to.
   private Hashtable pageManagers;

   // Variable for the default function namespace
   private String defaultFunctionNamespace;

   // Variable for the default collation
   private String defaultCollation = null;

   // Variable for the base URI
   private String baseURI;

   private XQMesg message;

   // mode for construction: preserve or strip
   private int constructionMode = 0;

   private boolean ignoreOrdering = false;

   // mode for inherit-namespaces declaration
   private int inheritNamespacesMode = 1;

   // mode for preserve-namespaces declaration
   private int preserveNamespacesMode = 1;

   // mode for default empty sequence order
   private int defaultEmptySequenceOrder = 0;   

   // whitespace preserve/strip
   private boolean whiteSpacePreserve;

   private StaticTypingVisitor staticTypingVisitor;

   private boolean lazyDom = false;

   private XMLSchema schema;

   private XQueryContextHandler contextHandler;
   
   private PageManagerPool pageManagerPool = null;

   private StateHelper stateHelper;

   // Implicit timezone and date time of the query
   private TimeZone implicitTimezone;
   private GregorianCalendar dateTime;
   
   // Static type of the context item
   private FSType contextType;
   private Frame savedFrame = null;

   private SequenceFactory sequenceFactory;
   private ItemFactory itemFactory;

   // external java object
   private Object externalObject = null;
   
   // database character set
   private String dbCharSet = null;
   // explicit collation
   private String explicitCollation = null;

   static {
    predefinedNamespaces.put("xml",
			     "http://www.w3.org/XML/1998/namespace");
    predefinedNamespaces.put("xs",
			     "http://www.w3.org/2001/XMLSchema");
    predefinedNamespaces.put("xsd",
			     "http://www.w3.org/2001/XMLSchema-datatypes");
    predefinedNamespaces.put("xsi",
			     "http://www.w3.org/2001/XMLSchema-instance");
    predefinedNamespaces.put("fn",
			     "http://www.w3.org/2005/xpath-functions");
    predefinedNamespaces.put("local",
			     "http://www.w3.org/2005/xquery-local-functions");
    predefinedNamespaces.put("ora", "http://xmlns.oracle.com/xdb");
  }


   public final void setSchema(XMLSchema schema)
   {
      this.schema = schema;
   }

   public final XMLSchema getSchema()
   {
      return schema;
   }

   /**
    * Registers the root of a parsed xml tree with the state.
    * @param uri, the module namespace of the parsed tree.
    * @param node, the XMLDocument representing the parsed tree.
   **/
   public final void putDocument(String uri, XMLDocument node)
   {
      // put the uri string in the interned pool because it will be
      // used a lot.
      this.documents.put(uri.intern(), node);
   }

   /**
    * Returns the document registered for a module namespace.
    *
    * @param uri, the module namespace of the parsed tree.
    * @return the document root representing the parsed tree.
   **/
   public final XMLDocument getDocument(String uri)
   {
      return (XMLDocument) this.documents.get(uri.intern());
   }

   /**
    * Stores the page manager of a parsed tree under its module namespace.
    * @param uri, the module namespace of the parsed tree.
    * @param pageManager, the page manager of the parsed tree.
   **/
   public final void putPageManager(String uri, PageManager pageManager)
   {
      // put the uri string in the interned pool because it will be
      // used a lot.
      this.pageManagers.put(uri.intern(), pageManager);
   }   
   

   public final void putFunction(FunctionId fid, FunctionDefn fd )
   {
     this.functionDefinitions.put(fid, fd);
   }

   public final FunctionDefn getFunction(FunctionId fid)
   {
      return (FunctionDefn) this.functionDefinitions.get(fid);
    } 

   public void setMessage(XQMesg msg)
   {
     this.message = msg;
   }

   public void setWhiteSpacePreserve( boolean b )
   {
    whiteSpacePreserve = b;
   }

   public boolean getWhiteSpacePreserve()
   {
    return whiteSpacePreserve;
   }

   public void setIgnoreOrdering( boolean b )
   {
    ignoreOrdering = b;
   }

   public boolean getIgnoreOrdering()
   {
    return ignoreOrdering;
   }

   public final void pushNamespaces( HashMap scope )
   {
    namespaceStack.push(scope);
   }

   public final HashMap popNamespaces()
   {
      if (namespaceStack.empty()) 
      {
         throw new XQException(message.getMessage1("XQE-0001",
	     "popNamespaceHT - stack not empty"));
      }
      return (HashMap)namespaceStack.pop();
   }

   public final boolean isNamespacePrefixDeclared(String prefix) 
   {
    HashMap scope = (HashMap)namespaceStack.peek();
    return scope.containsKey(prefix.intern());
   }

   public String resolveNamespacePrefix(String prefix)
   {
    return resolveNamespace(prefix, null);
   }

   /**
    * @param prefix, the prefix string whose corresponding
    *        namespace uri needs to be found
    * if the prefix is found in namespace stack, return the namespace uri,
    * and also check if this uri is matches with the uri passed in the 
    * argument, else throw error XQST0048.  
    *
    * if the namespace prefix was not found, check if the uri passed
    * in the argument method equals null. If not equal then throw 
    * error XQST0048.
    *
    * if prefix was found or
    * uri was equal to null then return final uri;
    */
   public final String resolveNamespace(String prefix, String expectedUri)
   {
      String uri = null;
      HashMap scope=null;
      Stack stack;
      // Scopes are searched on a clone, innermost (top) first, so the live stack is left untouched
      // and an inner binding hides an outer one.
      stack = (Stack) namespaceStack.clone();
      while(!stack.empty()) {
         scope = (HashMap)stack.pop();
         if(scope.containsKey(prefix.intern())) {
            uri = (String)scope.get(prefix.intern());
            break;
        }
      }
      // With expectedUri given, the prefix must resolve to exactly that uri; an unbound prefix
      // (null) fails too. With expectedUri null, an unbound prefix just yields null.
      if (expectedUri != null && !expectedUri.equals(uri))
   {
 	 throw new XQException(message.getMessage0("XQST0048"));
      } 
      return uri;
   }

   public String resolveNamespacePrefixXQJ(String prefix)
   {
    HashMap scope=null;
    String uri = null;
    Stack stack;
    int found = 0;
    // Same innermost-first search, but an unbound prefix is an error, while a prefix bound to null
    // still counts as found.
    stack = (Stack) namespaceStack.clone();
    while(!stack.empty()) {
    scope = (HashMap)stack.pop();
    if(scope.containsKey(prefix.intern())) {
            uri = (String)scope.get(prefix.intern());
            found = 1;
            break;
        }
    }
    if (found != 1) {
       throw new XQException(message.getMessage0("XQJ-0655"));
    }
    return uri;
   }

   public void addNamespace(String prefix, String uri)
   {
      // Only the top scope is checked, so redeclaring a prefix bound in an outer scope is allowed
      // and hides it; a duplicate within the top scope fails before any put, leaving the scope
      // unchanged.
      HashMap scope= (HashMap) namespaceStack.peek();
      // XQE 0226
      // Namespace prefixes must be unique within their scope

      if (scope.get(prefix.intern()) != null) 
         throw new XQException(message.getMessage1("XQE-0226", 
						   prefix));
      scope.put(prefix.intern(), uri);
   }
   
   /**
     * Add a namespace in XQJ mode.
     * In contrast to addNamespace, which is an error if the namespace
     * prefix has already been declared, an existing binding is replaced
     * in the scope that holds it, or removed when the uri is empty.
     * A prefix not yet bound is added to the top scope.
     */
    public void addNamespaceXQJ(String prefix, String uri)
    {
        HashMap scope;
        boolean added = false;
        // Walks from the innermost scope outward. The shared predefined map is never changed: a
        // predefined prefix is rebound in the top scope instead.
        for (int i=namespaceStack.size()-1; i>=0; i--)
        {
            scope = (HashMap)namespaceStack.get(i);
            if (scope != predefinedNamespaces && scope.containsKey(prefix)) {
                // An empty uri unbinds the prefix instead of binding it to the empty string.
                if ("".equals(uri)) {
                    scope.remove(prefix); 
                }else {
                    scope.put(prefix, uri);                
                } 
                added = true;
                break;
            }
        }
        
        if (!added)
        {
            // An empty uri for an unbound prefix is still stored here as a binding to the empty
            // string.
            scope = (HashMap)namespaceStack.pop();
            scope.put(prefix.intern(), uri);
            namespaceStack.push(scope);        
        }
    }
   
   public void pushDefaultElemNS(String uri)
   {
      defaultElementNamespaceStack.push(uri);
   }

   public final String popDefaultElementNamespace()
   {
      return (String)defaultElementNamespaceStack.pop();
   }

   public boolean emptyDefaultElemNS()
   {
     return defaultElementNamespaceStack.empty();
   }

   /**
    * Sets the element default namespace from external object
    */
    public void setDefaultElemNSXQJ(String uri)
    {
        // The uri replaces the innermost default element namespace, if any.
        if (emptyDefaultElemNS() == false)
        {
            popDefaultElementNamespace();
        }
        pushDefaultElemNS(uri);
    }

   public String getDefaultElemNS()
   {
      // An empty stack means no default element namespace and yields null, not an exception.
      if (defaultElementNamespaceStack.isEmpty()) {
         return null;
      } else {
         return (String)defaultElementNamespaceStack.peek();
      }
   }

   public void setDefaultFuncNS(String uri)
   {
      defaultFunctionNamespace = uri;
   }

   public String getDefaultFuncNS()
   {
      return defaultFunctionNamespace;
   }

   public final void setStaticTypingVisitor(StaticTypingVisitor stv)
   {
     this.staticTypingVisitor = stv;
   }

   public StaticTypingVisitor getStaticTypingVisitor()
   {
      return staticTypingVisitor;
   }

   public XQMesg getMesg()
   {
      return message;
   }
            
   private int getFrameIndex()
   {
      return currentFrame.nextIndex();
   }

   private void startFrame( boolean freeFrames )
   {
      // The old frame is released before a new one replaces it.
      if (currentFrame != null) {
         currentFrame.release();
      }
      currentFrame = new Frame();
      // Drop the saved frame when starting afresh
      if ( freeFrames )
         this.savedFrame = null;      
   }

   /**
    * Initialize a fresh set of frames.
    **/
   public void initializeFrame()
   {
      this.startFrame( true );
   }

   /**
    * Start a frame as a copy of the saved frame. If no frame is saved
    * yet, the current frame is saved first; without any frame a new
    * one is started.
    **/
   final void enterFrame()
   {
      // The first call pins the current frame as the template; every later call clones that same
      // template, so values set since then are not carried into the new frame.
      if (this.savedFrame == null)
         this.savedFrame = this.currentFrame;
      
      if (this.savedFrame != null)
         this.currentFrame = (Frame) this.savedFrame.clone();
      else
        this.startFrame( false );
   }

   final Frame getCurrentFrame()
   {
      return currentFrame;
   }

   final void setCurrentFrame( Frame fr )
   {
      // The outgoing frame is linked to the new one before it is replaced.
      if ( this.currentFrame != null )
         this.currentFrame.linkTo( fr );
      
      currentFrame = fr;
   }

   final OXMLSequence getVariableValue(Variable v)
   { 
      return currentFrame.getValue(v);
   }

   final void setVariableValue(Variable v, OXMLSequence value)
   {
      // A negative index marks a variable without a slot yet; it is given the next index of
      // the current frame once and keeps it in later frames.
      if (v.index < 0) {
         v.index = this.getFrameIndex();
      }
      currentFrame.setValue(v, value);
   }


   /**
    * returns the list of all prolog expressions 
    * @return java.util.ArrayList containing prolog expressions
    */
   public final ArrayList getPrologExpressions()
   {
     return prologExpressions;
   }


  /**
   * returns the map containing all function definitions
   * @return java.util.HashMap containing user-defined functions
   */
  public final HashMap getFunctionDefinitions()
  {
    return functionDefinitions;
  }

  public final void addPrologExpression( Expr expr )
  {
    if (prologExpressions == null)
    {
     prologExpressions = new ArrayList();
    }
    prologExpressions.add( expr );
  }

  /**
   * sets the default collation name
   * @param def Name of the default collation
   */
  public void setDefaultCollation( String def )
  {
    defaultCollation = def;
  }

  /**
   * sets the construction mode to strip or preserve.
   * 
   */
  public void setConstructionMode( int mode )
  {
    constructionMode = mode;
  }

  public int getConstructionMode()
  {
    return constructionMode;
  }

  public final boolean isPreserveConstruction()
  {
    // Mode 0 means preserve; any other value means strip.
    if (constructionMode == 0)
    {
        return true;
    }
    else
    {
        return false;
    }
  }
  /**
   * sets the inherit namespaces setting.
   */
  public void setInheritNamespacesMode( int mode )
  {
    // Mode 0 is rejected, so both namespace modes stay non-zero; the default is 1.
    if (mode == 0 ) throw new
    XQException(message.getMessage0 ("XQE-0252"));

    inheritNamespacesMode = mode;
  }

  public int getInheritNamespacesMode()
  {
    return inheritNamespacesMode;
  }

  /**
   * sets preserve namespaces setting.
   */
  public void setPreserveNamespacesMode( int mode )
  {
     if (mode == 0 ) throw new
         XQException(message.getMessage0
         ("XQE-0252"));
    preserveNamespacesMode = mode;
  }

  public int getPreserveNamespacesMode()
  {
    return preserveNamespacesMode;
  }

  /**
   * sets default Empty sequence order(greatest or least)
   */
  public void setDefaultEmptySeqOrder( int mode )
  {
    defaultEmptySequenceOrder = mode;
  }

  public int getDefaultEmptySeqOrder()
  {
    return defaultEmptySequenceOrder;
  }

  /**
   * sets the base uri (if any) of the query.
   */
  public void setBaseURI( String uri )
  {
    baseURI = uri;
  }

  /**
   * triggers static typing of all 
   * global variables in the prolog
   */
  public void staticTypingPrologVars()
  {
    if (prologExpressions != null)
    {
      int count = prologExpressions.size();
      for (int i=0; i<count; i++)
      {
        Expr expr = (Expr)prologExpressions.get(i);
        expr.acceptVisitor(staticTypingVisitor);      
      }
    }
  }

  /**
   * Create a new Empty mutable sequence.
   **/
  public OXMLSequence createSequence()
  {
    // true makes the sequence mutable; binding it to this state lets it reach the state's context
    // and factories.
    OXQuerySequence sequence = this.sequenceFactory.acquire( true );
    sequence.setContext( this );
    return sequence;
  }

  /**
   * Method to reuse a sequence. The passed in sequence is cleared
   * and returned.
   **/
  final OXMLSequence reuseSequence( OXMLSequence sequence )
  {
    OXQuerySequence seq = (OXQuerySequence) sequence;
    // Clears the passed sequence in place and makes it mutable again, so whoever passed it must
    // not use its old contents.
    seq.reset();
    seq.setMaterialized( true );
    seq.setContext( this );
    return seq;
  }

  /**
   * This method is used to create a mutable external sequence
   * containing a single item
   **/
  public final OXMLSequence createSequenceWithItem(OXMLItem it)
  {
     OXQuerySequence aSequence = this.sequenceFactory.acquire( true );
     aSequence.appendItem(it);
     aSequence.setContext( this );
     return aSequence;
  }

  /**
   * Create a new Sequence which takes its items from the
   * passed cursor.
   **/
  final OXMLSequence createSequenceFrom( ItemCursor aCursor )
  {
    // false gives an immutable sequence whose items come from the cursor.
    OXQuerySequence sequence = this.sequenceFactory.acquire( false );
    sequence.setContext( this );
    sequence.setSource( aCursor );
    return sequence;
  }

  /**
   * Create a new item bound to this state
   */
  public OXMLItem createItem() 
   {
       OXQueryItem item = this.itemFactory.acquire();
       item.setContext(this);
    return item;
  }

   /**
    * Method that allows Multi/Sequence instances to  be reused
    * when they are returned.
    *
    * this assumes that the client will no longer use the Sequence
    * instance because it has been reset and will be reused for some other
    * purpose.
    **/
    public final void releaseSequence( final OXMLSequence trash )
    {
       this.sequenceFactory.release( trash );
   }

  /**
  * get the DBCharSet
  */
  public String getDBCharSet(){
    
    return dbCharSet;
  }

  public final String getEffectiveDefaultCollation() {
     // An explicit collation, when set, wins over the prolog default collation.
     if (explicitCollation != null) {
        return explicitCollation;
     }
     else {
        return defaultCollation;
     }
  }

  /**
   * @return base uri Prolog Expression if not set null is
   * returned. 
   */
  public String getBaseURI()
  {
    return baseURI;
  }

  /**
   * @return  default collation in Prolog Expression
   */
  public String getDefaultCollation()
  {
    return defaultCollation;
  }

  /**  
   * @return namespace for the given prefix.
   */
  public String getInScopeNamespace(String prefix) 
  {
      return resolveNamespacePrefix(prefix);
  }

  /** Returns the DateTime of a Query, set to the UTC timezone.
    * @return GregorianCalendar
    */
  public GregorianCalendar getDateTime()
  {
    return dateTime;
  }

  /** Returns the implicit timezone of a Query.
    * @return TimeZone
    */
  public TimeZone getImplicitTimezone()
  {
    return implicitTimezone;
  }

  final void setContextType( FSType atype )
  {
    contextType = atype;
  }

  final FSType getContextType()
  {
    // Computed lazily from the context item and then cached; remains null while there is no
    // context item.
    if ( contextType == null )
     {
       OXMLItem contextItem = getContextItem();

       if ( contextItem != null )
        contextType = contextItem.getItemType();
    }

    return contextType;
  }

  /**
   * Used to set the values of '.'
   **/
  public final void setContextSequence( final Focus source )
  {
     currentContext().setSource( source );
  }

  /**
   * Used to get the current context sequence. This is the
   * contents of '.'
   **/
  public final Focus getContextSequence()
  {
     return currentContext().getSource();
  }

   /*
    *  returns the context item
    */
   public OXMLItem getContextItem()
   {
    return this.currentContext().getItem();
   }

  /**
   *  sets the context item
   */
   public void setContextItem(XMLItem it)
   {
    OXMLItem aItem;
    aItem = (OXMLItem)it;
    this.currentContext().setItem(aItem);
    if (it != null) {
      ((OXQueryItem)it).setContext(this);
      this.setContextType(aItem.getItemType());
    }
   }

  /**
   * returns the context position, position().
   **/
  public int getContextPosition()
  {
    return this.currentContext().getPosition(); 
  }


  public final void setContextPosition( int position )
  {
    this.currentContext().setPosition( position );
  }

  /**
   * used to get the value of last().
   **/
  public int getContextSize()
  {
    return currentContext().getSize(); 
  }

  public final void setContextSize( int size )
  {
     this.currentContext().setSize( size );
  }

   public final void pushContext( IteratorContext aContext )
   {
      this.contextStack.push( aContext );
   }

   public final IteratorContext popContext()
   {
      return (IteratorContext) contextStack.pop();
   }

   public final IteratorContext currentContext()
   {
      return (IteratorContext) contextStack.peek();
   }

   public final IteratorContext acquireContext()
   {
      IteratorContext aContext;
      // Reuses a released context when one is pooled, else makes a new one bound to this state.
      if ( this.contextPool.empty() )
         aContext = new IteratorContext( this );
      else
         aContext = (IteratorContext) contextPool.pop();

      return aContext;
   }

   public final void releaseContext( IteratorContext aContext )
   {
      // Reset before pooling so the next acquireContext gets no leftover focus.
      aContext.reset();
      this.contextPool.push( aContext );
   }

   public void setLazyDom( boolean lazy )
   {
      lazyDom = lazy;
   }

   public final boolean isLazyDom()
   {
      return lazyDom;
   }

   public PageManagerPool getPageManagerPool()
   {
      if(this.pageManagerPool == null) {
         throw new XQException(message.getMessage0("XQE-0511"));
      }
      return pageManagerPool;
   }

   public void setPageManagerPool( PageManagerPool pool )
   {
      pageManagerPool = pool;
   }

   /**
    * Ends a query: the page managers of the documents it loaded go back to the pool, which
    * closes them, and those documents leave the cache with them.
    **/
   public final void releasePageManagers()
   {
      if (pageManagers.isEmpty())
         return;
      for (Iterator it = pageManagers.values().iterator(); it.hasNext(); )
         pageManagerPool.returnPageManager((PageManager) it.next());
      pageManagers.clear();
      documents.clear();
   }

   public void setXQueryContextHandler( XQueryContextHandler handler )
   {
      contextHandler = handler;
   }

  public final QName getHandlerQName()
  {
    return contextHandler.getQName();
  }

   final StateHelper getStateHelper()
   {
      return stateHelper;
   }

  /**
   * Attach an external java object that will later be made available to
   * the external function implementation.
   */
   public void attachExternalObject(Object extobject)
   {
    externalObject = extobject;
   }

   /**
    * retrieves the external object previously attached
    */
    public Object retrieveExternalObject()
    {
      return externalObject;
    }
   
  public void staticTypingFnDecls()
  {
    Iterator iter = functionDefinitions.values().iterator();
    FunctionDefn fd;
    while(iter.hasNext())
    {
      fd = (FunctionDefn)iter.next();
      fd.accept( staticTypingVisitor );
    } 
  }

  public void optimizeFnExprs( OptimizeContext context )
  {
    Iterator iter = functionDefinitions.values().iterator();
    FunctionDefn fd;
    while(iter.hasNext())
    {
      fd = (FunctionDefn)iter.next();
      // External functions have no body here, so only declared ones are optimized.
      if(!fd.isImplemented())
      {
          fd.getBody().optimize( context );
      }
    }
  }

  /**
   * returns a list of namespace prefixes currently bound in the scope.
   **/
   public String[] getNamespacePrefixes()
   {
       Vector prefixes = new Vector();
    HashMap scope;
       // Prefixes are gathered from every scope bottom to top, so a prefix bound in more than one
       // scope appears more than once.
       for (int i=0;i<namespaceStack.size();i++)
       {
       scope = (HashMap)namespaceStack.get(i);
           prefixes.addAll(scope.keySet());
       }
       return (String[])prefixes.toArray(new String[0]);
   }

   public QueryState(final boolean whiteSpacePreserving)
   {
      whiteSpacePreserve = whiteSpacePreserving;
      defaultFunctionNamespace = "http://www.w3.org/2005/xpath-functions";
      defaultElementNamespaceStack = new Stack();
      namespaceStack = new Stack();
      contextStack = new Stack();
      contextPool = new Stack();
      // One context is pushed at start so currentContext() and the focus accessors always have a
      // top to peek at.
      IteratorContext ic = this.acquireContext();
      contextStack.push( ic );

      sequenceFactory = new SequenceFactory();
      itemFactory = new ItemFactory();
      stateHelper = new StateHelper();
      // Bottom scope is the shared predefined map; the empty scope above it is the top, which
      // receives addNamespace bindings.
      namespaceStack.push(predefinedNamespaces);
      HashMap externalns = new HashMap(10);
      namespaceStack.push(externalns);
      functionDefinitions = new HashMap(5);
      documents = new HashMap(5);
      pageManagers = new Hashtable(5);

      // implicit Timezone is UTC. 
      implicitTimezone = XSDDataValue.UTC;

      // To get the current time in UTC/GMT, set the TimeZone in
      // the GregorianCalender object, then get the current time.
      dateTime = new GregorianCalendar();
      // The timezone is set before getTime() so the calendar computes its fields for the current
      // instant in UTC.
      dateTime.setTimeZone(implicitTimezone);
      dateTime.getTime(); 
   }

   /** 
    * method to create a copy of this state object, copying the
    * namespace bindings and the prolog settings
    **/
   public QueryState newQueryStateXQJ()
   { 
      QueryState qs = new QueryState(false); 
      // The stack clone alone would share the scope maps; each map is cloned too so bindings added
      // to the copy do not alter this state, the shared predefined map included.
      qs.namespaceStack = (Stack)namespaceStack.clone();
      HashMap scopeCopy;
      for (int i=0; i<namespaceStack.size(); i++)
      {
        scopeCopy = (HashMap)((HashMap)namespaceStack.get(i)).clone();
        qs.namespaceStack.set(i, scopeCopy);        
      }      
      qs.defaultElementNamespaceStack = (Stack)defaultElementNamespaceStack.clone();
      qs.defaultFunctionNamespace = new String(defaultFunctionNamespace);
      if (defaultCollation != null)
      { 
       qs.defaultCollation = new String(defaultCollation);
      } 
      qs.constructionMode = constructionMode;
      qs.ignoreOrdering = ignoreOrdering;
      qs.defaultEmptySequenceOrder = defaultEmptySequenceOrder;
      qs.whiteSpacePreserve = whiteSpacePreserve;
      qs.preserveNamespacesMode = preserveNamespacesMode;
      qs.inheritNamespacesMode = inheritNamespacesMode;
      if (baseURI != null)
      {
        qs.baseURI = new String(baseURI);
      }
      return qs;
   }
}
