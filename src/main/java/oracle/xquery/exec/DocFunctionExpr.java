/*
 * Loads XML documents named by a URI argument and returns them as items through cursors chosen by
 * kind: doc gives one document, doc-available gives a boolean, and collection gives every document
 * under a path. resolveUri evaluates the argument, resolves it against baseUri and sets uri and
 * file. Loading then goes through prepared statements on the database connection, if one was
 * obtained, or else reads a local file or a URL stream. parseDocument builds the DOM, with a page
 * manager for lazy DOM and a schema for validation when these are given. Loaded documents are
 * cached in the query state by uri or path, so a repeat load in the same query reuses them.
 */
package oracle.xquery.exec;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import oracle.jdbc.OracleDriver;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.scalable.PageManager;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xquery.ThreadSerialNum;
import oracle.xquery.XQException;
import oracle.xquery.XQMesg;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Evaluates fn:doc, fn:doc-available and fn:collection. The resolved uri, file and the JDBC
 * statements are instance fields, so each cursor's reset() overwrites what an earlier cursor over
 * the same expression resolved.
 */
public final class DocFunctionExpr extends Expr
{
    private String kind = null; // "doc", "doc-available" or "collection"
    /**
     * Obtained only inside the server VM. It stays null elsewhere or when obtaining it fails, and
     * null selects file and URL reading.
     */
    private Connection connection;

    /**
     * Shared by loadFromRepository and fetchCollection and released by closeStatements; each new
     * prepare overwrites the field.
     */
    private PreparedStatement statement = null;
    private PreparedStatement schemaStatement = null;

    private String uri;
    private File file;
    /**
     * Used by toUri to resolve relative URIs; null leaves every URI as written.
     */
    private String baseUri;

    /* package */ final String getKind()
    {
        return kind;
    }

    public DocFunctionExpr(String kind, String baseUri, Expr argument)
    {
        super(argument);
        this.kind = kind;

        this.baseUri = baseUri;
        // Only a VM reporting the name JServer VM gets a default connection, and any failure while
        // obtaining it is swallowed.
        if (System.getProperty("java.vm.name").equals("JServer VM")) {
            try {
                // Use JDBC to get the default server connection
                OracleDriver driver = new OracleDriver();
                connection = driver.defaultConnection();
            } catch (Exception ex)
            {/* drop through */}
        }
    } // End of constructor

    /**
     * Looks up the repository resource whose path equals uri and parses its content with uri as
     * the system id.
     */
    private XMLDocument loadFromRepository(final XMLSchema schema,
				  PageManager pageManager) throws Exception
    {
	// Execute the query in statement
	statement = connection.prepareStatement("select SYS_XQGETCONTENT(res).getclobval()  from resource_view e where equals_path(res,?) = 1");
	statement.setString(1, uri);
	// Executes the prepared query
	final ResultSet res = statement.executeQuery();
	// No matching resource gives null, so doc yields no item and doc-available answers false.
	if (!res.next()) {
	    return null;
	}
	
	Clob clob = res.getClob(1);
	final Reader reader = clob.getCharacterStream();
	final InputSource inputSource = new InputSource(reader);
	inputSource.setSystemId(uri);
	return parseDocument(inputSource, schema, pageManager);
    }

    /**
     * Finds the schema registered for the resource at path and builds it; returns null when there
     * is no row, the content is empty or any step fails.
     */
    private XMLSchema loadSchema(final String path) throws Exception
    {
	XMLSchema schema = null;
	try 
	{
	schemaStatement = connection.prepareStatement("select extract(schema, '/').getclobval() from all_xml_schemas s, resource_view e where instr(extractvalue(res, '/Resource/SchemaElement'), s.schema_url) = 1 and equals_path(e.res, ?) = 1");

	schemaStatement.setString(1, path);
	final ResultSet res = schemaStatement.executeQuery();
	Reader reader = null;
	if (res.next())
	{
	    final Clob clob = res.getClob(1);
	    if (clob.length() != 0)
		reader = clob.getCharacterStream();
	}
	if (reader != null)
	{
	    XSDBuilder builder = new XSDBuilder();
	    // Schema imports and includes are resolved through the same connection.
	    builder.setEntityResolver(new ServerSchemaResolver(connection));

	    schema = builder.build(reader, null);
	} 
	} //end of try
	catch (Exception e)
	{
	    // a schema that cannot be loaded is left unset
	}
	finally
	{
	    // The statement is closed and cleared here, whatever happened, so closeStatements does not
	    // find it open later.
	    try
	    { 
		if (schemaStatement!= null)
		    schemaStatement.close();
		schemaStatement = null;
	    } // end of inner try
	    catch (Exception e) {}
	} // end of finally
	return schema;
    } //end of loadSchema

    public DocFunctionExpr() {}

    /*  (non-Javadoc)
     *  @see oracle.xquery.exec.Expr#optimize(oracle.xquery.exec.OptimizeContext)
     */
    @Override
    public final Expr optimize(final OptimizeContext optimizeContext)
    {
        // A null context skips the flag and only delegates to the superclass.
        if (optimizeContext != null)
        {
            optimizeContext.setCacheable(false);
        }

        return super.optimize(optimizeContext);
    }

    @Override
    public final OXMLSequence evaluate(QueryState queryContext)
    {

        return evaluateAndBind(queryContext);
    }

    @Override
    public final ItemCursor createCursor(QueryState state)
    {

        // Any kind other than collection or doc gets the doc-available cursor.
        if(kind.equals("collection"))
        {
            return new ItemCursor()
            {
                // done stops further items. resultSet is used when there is a connection and files
                // otherwise, and index points at the next entry of files.
                boolean done = false;

                QueryState queryState = state;
                ResultSet resultSet = null;
                File files[] = null;
                int index = 0;

                // Created on the first parse and shared by every document this cursor yields.
                PageManager pageManager = null;
                
                public final void reset()
                {
                    done = false;
                    index = 0;
                    // reset must run before nextItem because it resolves uri and opens the result
                    // set or the file list.
                    resolveUri(queryState);
                    if(uri == null)
                    {
                        // For a collection, uri is null only when resolveUri met a scheme other
                        // than file, so such a collection yields no items.
                        done = true;
                        return;
                    }
                    try
                    {
                        if(connection != null)
                        {
                            // With a connection, the repository's documents under the path.
                            resultSet = fetchCollection();
                            return;
                        }
                        files = listFiles(queryState);
                        return;
                    }
                    catch(XQException ex)
                    {
                        // Statements are released before the error propagates, so a failed
                        // open leaks nothing.
                        close();  // free resources
                        throw ex;
                    }
                    catch(Exception ex)
                    {
                        close(); // free resources
                        ex.printStackTrace();
                        throw new XQException(ex, "Document:Restart");
                    }
                }

                private XMLDocument parseClob(final Clob clob, final String uri) throws Exception
                {
                    final Reader reader = clob.getCharacterStream();
                    // A schema set on the query state wins; otherwise the schema registered for
                    // the resource's path is looked up, but only for a non-empty path.
                    XMLSchema schema = queryState.getSchema();
                    if(schema == null && uri != null &&
                            uri.length() > 0)
                    {
                        schema = loadSchema(uri);
                    }
                    if(pageManager == null)
                        pageManager = createPageManager(queryState);
                    final InputSource inputSource = new InputSource(reader);
                    inputSource.setSystemId(uri);
                    return parseDocument(inputSource, schema, pageManager);
                }

                private XMLDocument parseFile() throws Exception
                {
                    // a file read before in the query, by its path, gives the same document
                    final String path = files[index].getAbsolutePath();
                    // Files are cached by absolute path, so the same file listed twice is parsed
                    // once.
                    XMLDocument document = queryState.getDocument(path);
                    if(document != null) return document;
                    InputStream stream = null;
                    try
                    {
                        stream = new FileInputStream(files[index]);
			if (pageManager == null)
			    pageManager = createPageManager(queryState);

                        final InputSource is = new InputSource(stream);
                        is.setSystemId(path);
                        document = parseDocument(is, queryState.getSchema(), pageManager);
                        queryState.putDocument(path, document);
                        return document;

                    }
                    finally
                    {
                        try
                        {
                            if(stream != null)
                                stream.close();
                        }
                        catch(Exception ex)
                        { /* ignore */}
                    }
                }



                public final OXMLItem nextItem()
                {
                    if(done) return null;

                    try
                    {
                        if(connection != null)
                        {
                            // Rows with a null or empty content are skipped; for example, if the
                            // second row is empty, the third row is returned next.
                            while(resultSet.next())
                            {
                                final Clob clob = resultSet.getClob(1);
                                if(clob != null &&
                                        clob.length() != 0)
                                {
                                    final String uri = resultSet.getString(2);
                                    final XMLDocument document = parseClob(clob, uri);
                                    OXMLItem item = queryState.createItem();
                                    item.setNode(document);
                                    return item;
                                }
                            }
                            // The end of the rows closes the statement at once, so a later
                            // nextItem returns null without touching the result set.
                            done = true;
                            close();
                            return null;
                        }
                        else
                        {
                            // All files handed out; statements are closed for symmetry with the
                            // repository branch.
                            if(index == files.length)
                            {
                                done = true;
                                close();
                                return null;
                            }
                            final XMLDocument document = parseFile();
                            OXMLItem item = queryState.createItem();
                            item.setNode(document);
                            // index moves only after a successful parse; a failure closes the
                            // cursor and propagates instead.
                            ++index;
                            return item;
                        }
                    }
                    catch(XQException ex)
                    {
                        close();
                        throw ex;
                    }
                    catch(Exception ex)
                    {
                        close();
                        ex.printStackTrace();
                        throw new XQException(ex, "Document:Fetch");
                    }
                }

                // Safe to call more than once, since closeStatements checks for null and
                // pageManager is only dropped.
                public final void close()
                {
                    closeStatements();
                    // the documents still use the page manager: the query state gives it back
                    // to the pool when the query ends
		    pageManager = null;
                }
            };
        }
        else
        if(kind.equals("doc"))
        {
        
            return new ItemCursor()
            {
                boolean done = false;
                QueryState queryState = state;
                
                // An empty argument leaves uri null, and done then makes nextItem return nothing.
                public final void reset()
                {
                    done = false;
                    resolveUri(queryState);
                    if(uri == null)
                    {
                        done = true;
                        return;
                    }
                }
                
                public final OXMLItem nextItem()
                {
                    if(done) return null;

                    // doc yields at most one item. done is set before loading so a second nextItem()
                    // cannot load the document again, even after an exception.
                    done = true;
                    try
                    {
                        OXMLItem item = null;
                        XMLDocument document = loadDocument(queryState);
                        if(document == null)
                        {
                            return null;
                        }
                        else
                        {
                            item = queryState.createItem();
                            item.setNode(document);
                            return item;
                        }
                    }
                    catch(XQException ex)
                    {
                        throw ex;
                    }
                    catch(Exception ex)
                    {
                        ex.printStackTrace();
                        throw new XQException(ex, "Document:Fetch");
                    }
                    finally
                    {
                        // Statements are released after every load, whether it succeeded, found
                        // nothing or failed.
                        close();
                    }
                }
                
                public final void close()
                {
                    DocFunctionExpr.this.closeStatements();
                }
            };
        }
        else
        { // doc-available

            return new ItemCursor()
            {
                boolean done = false;
                QueryState queryState = state;
                
                public final void reset()
                {
                    done = false;
                    resolveUri(queryState);
                }

                // reset does not set done when uri is null, so this call can still answer false
                // for an empty argument.
                public final OXMLItem nextItem()
                {
                    if(done) return null;
                    done = true;
                    
                    // An empty argument answers false instead of raising an error.
                    if(uri == null)
                    {
                        OXMLItem item = queryState.createItem();
                        item.setBoolean(OXMLSequenceType.TBOOLEAN, false);
                        return item;
                    }
                    XMLDocument document = null;
                    try
                    {
                        // Any failure, such as a missing file or a parse error, counts as
                        // unavailable and gives false.
                        document = loadDocument(queryState);
                    }
                    catch(Exception ex)
                    { /* ignore exception */}
                    finally
                    {
                        close();
                    }
                    OXMLItem item = queryState.createItem();
                    // True only when a document came back; for example, a repository path with no
                    // row gives null and false.
                    item.setBoolean(OXMLSequenceType.TBOOLEAN, document != null);
                    return item;
                }
                
                public final void close()
                {
                    DocFunctionExpr.this.closeStatements();
                }
            };
        }
    }

    /* free JDBC resources
     */
    private void closeStatements()
    {
        // Errors while closing are swallowed, so close() never throws.
        try
        {
            if(statement != null)
                statement.close();
            if(DocFunctionExpr.this.schemaStatement != null)
            	DocFunctionExpr.this.schemaStatement.close();
            
            statement = null;
            DocFunctionExpr.this.schemaStatement = null;
        }
        catch(Exception ex)
        { /* ignore */}
    }

    /* the only item is the URI of the document
     */
    private void resolveUri(QueryState queryState)
    {
        // The argument may be the empty sequence but no longer; an empty argument sets uri to
        // null.
        final OXMLSequence value = children[0].evaluate(queryState);
        OXMLItem item = XQueryUtils.zeroOrOneItemDefault(value);
        if(item == null)
        {
            uri = null;
            /* doc-available answers false for an empty argument */
            if(kind.equals("collection"))
            { /* must answer errors */
                throw new XQException(
                        queryState.getMesg().getMessage0("FODC0002"));
            }
            return;
        }

        // The item is atomized and must give exactly one value, whose string form becomes uri.
        final OXMLSequence atomizedValue = item.atomize();
        item = XQueryUtils.singleItemOrError(atomizedValue);
        uri = item.getString();
        queryState.releaseSequence(atomizedValue);

        // An empty string is an error that names the function kind, unlike the empty sequence.
        if(uri == null ||
           uri.length() == 0)
            throw new XQException(queryState.getMesg().getMessage1(
                    "XQE-0231", kind));

        // A relative URI is resolved against baseUri; for example, base "file:/data/" with "a.xml"
        // gives "file:/data/a.xml".
        URI uriValue = toUri(uri);
        uri = uriValue.toString();

        /* not file */
        String scheme = uriValue.getScheme();
        // Any scheme other than file, such as http, leaves file null: doc and doc-available read
        // the uri through its URL, while a collection of it yields nothing.
        if(scheme != null &&
                !scheme.equals("file"))
        {
            file = null;
            if(kind.equals("collection"))
                uri = null;
            return;
        }

        // Without a scheme the string is used as a path, so "a.xml" with no baseUri names a file
        // relative to the working directory; a file scheme goes through File's URI constructor.
        file = (scheme == null) ? new File(uri) : new File(uriValue);
    }

    /**
     * Steps: return a cached document, reserve a page manager for lazy DOM, load from the
     * repository or from a file or URL, then cache the result under uri.
     */
    private XMLDocument loadDocument(QueryState queryState) throws Exception
    {
        if(uri == null) return null;
        // search document
        XMLDocument document = queryState.getDocument(uri);
        if(document != null) return document;

        PageManager pageManager = null;
        String pmKey = null;
        // Lazy DOM parses through a page manager taken from the pool; otherwise pageManager stays
        // null and a full DOM is built.
        if(queryState.isLazyDom())
        {
            String fileSeparator = System.getProperty("file.separator");
            int indexOfSeparator = uri.lastIndexOf(fileSeparator);
            // The key is the last path segment plus a serial number. For example,
            // "/data/a.xml" gives "a.xml" followed by the next number, so keys do not collide
            // across loads.
            pmKey = uri.substring(indexOfSeparator+1) + ThreadSerialNum.getNextNum();
            pageManager = queryState.getPageManagerPool().getPageManager(pmKey);
            // registered at once, so a load that fails still gives it back when the query ends
            queryState.putPageManager(pmKey, pageManager);
        }
        // With a connection, a file-like URI is read as a repository path and not from the local
        // disk.
        if(connection != null && file != null)
        {
            document = loadFromRepository(queryState.getSchema(), pageManager);
        }
        else
        {
            // A server that asks for a user name and password gets them from the person at the
            // terminal, through the prompt Utils installs.
            if(file == null)
                new Utils();
            else if(!file.exists())
                throw new XQException(
                        queryState.getMesg().getMessage0("FODC0002"),
                        queryState.getMesg().getMessage1("XQE-0508", uri));
            else if(!file.isFile())
                throw new XQException(
                        queryState.getMesg().getMessage0("FODC0002"),
                        queryState.getMesg().getMessage1("XQE-0509", uri));

            InputStream stream = null;
            try
            {
                // A non-file URI is opened as a URL stream, and its failures become FODC0002
                // carrying the original message.
                if(file != null)
                    stream = new FileInputStream(file);
                else try
                {
                    stream = Utils.getStream(uri);
                }
                catch(XQException ex)
                { /* e.g. a 404, a refused login or no server */
                    throw new XQException(queryState.getMesg().getMessage0("FODC0002"),
                                          ex.getMessage());
                }
                final InputSource is = new InputSource(stream);
                // The system id lets relative references inside the document resolve against its
                // own location.
                is.setSystemId(file == null ? uri : file.getAbsolutePath());
                document = parseDocument(is, queryState.getSchema(), pageManager);
            }
            finally
            {
                try
                {
                    if(stream != null)
                        stream.close();
                }
                catch(Exception ex)
                { /* ignore */}
            }
        }

        /* keep root document */
        if(document != null)
        {
            // Cached under the resolved uri, the same key the lookup at the start uses.
            queryState.putDocument(uri, document);
        }
        return document;
    }

    /* each row: the content of a repository resource under uri, then its path */
    private ResultSet fetchCollection() throws Exception
    {
        // The statement is kept in the field so the cursor's close() releases it.
        statement = connection.prepareStatement("select SYS_XQGETCONTENT(res).getclobval(), any_path from resource_view e where under_path(res, ?) = 1");
        statement.setString(1, uri);
        return statement.executeQuery();
    }

    private File[] listFiles(QueryState queryState)
    {
        // Returns null when resolveUri did not set a file; nextItem() would then fail on files.length.
        if(file == null)
            return null;

        // A missing path and a path that is not a directory both raise FODC0004, with different
        // detail messages.
        if(!file.exists())
        { /* must answer errors */
            throw new XQException(
                    queryState.getMesg().getMessage0("FODC0004"),
                    queryState.getMesg().getMessage1("XQE-0508", uri));
        }

        if(!file.isDirectory())
        { /* must answer errors */
            throw new XQException(
                    queryState.getMesg().getMessage0("FODC0004"),
                    queryState.getMesg().getMessage1("XQE-0510", uri));
        }

        // Subdirectories are excluded. The files come in the order of their names.
        File[] files = file.listFiles(new FileFilter()
        {
            public final boolean accept(File pathname)
            {
                return pathname.isFile();
            }
        });
        // File.compareTo compares path names lexicographically, and whether case matters depends
        // on the platform.
        Arrays.sort(files);
        return files;
    }

    /**
     * Returns null unless lazy DOM is on. The key inserts "_file", so "/data/c/x.xml" gives
     * "x.xml_file" followed by the next serial number, apart from the keys loadDocument makes.
     */
    private PageManager createPageManager(QueryState queryState)
    {
        PageManager pageManager = null;
        if(queryState.isLazyDom())
        {
            String fileSeparator = System.getProperty("file.separator");
            int indexOfSeparator = uri.lastIndexOf(fileSeparator);
            String pmKey = uri.substring(indexOfSeparator+1) +
                    "_file" + ThreadSerialNum.getNextNum();
            pageManager = queryState.getPageManagerPool().getPageManager(pmKey);
            // Registered with the query state, which gives it back to the pool when the query
            // ends.
            queryState.putPageManager(pmKey, pageManager);
        }
        return pageManager;
    }

    /**
     * A null baseUri or an absolute URI returns the parsed URI unchanged.
     */
    private URI toUri(String uri)
    {
        try
        {
            URI uriValue = new URI(uri);
            if(baseUri == null) return uriValue;
            if(uriValue.isAbsolute()) return uriValue;

            URI baseValue = new URI(baseUri);
            uriValue = baseValue.resolve(uriValue);
            return uriValue;
        }
        catch(URISyntaxException ex)
        {
            // Malformed syntax raises FODC0005 for doc and FODC0002 for doc-available and
            // collection.
            String code = kind.equals("doc") ?
                "FODC0005" :
                "FODC0002";
            throw new XQException(XQMesg.getInstance().getMessage0(code), ex);
        }
    }

    private static XMLDocument parseDocument(final InputSource input, final XMLSchema schema,
                        final PageManager pageManager) throws Exception
    {
        // DOMParser Doc
        DOMParser parser = new DOMParser();
        // Whitespace-only text is not kept in the built DOM.
        parser.setPreserveWhitespace(false);
        // external entities and external DTD subsets resolve to empty content
        parser.setEntityResolver(new EntityResolver()
        {
            public InputSource resolveEntity(String publicId, String systemId)
            {
                return new InputSource(new StringReader(""));
            }
        });
        // A page manager switches the parser to a partial DOM backed by that manager.
        if (pageManager != null)
        {
            parser.setAttribute("oracle.xml.parser.DOMParser.PartialDOM", Boolean.TRUE);
            parser.setAttribute("oracle.xml.parser.DOMParser.PageManager", pageManager);
        }
        // A schema turns on validation and keeps post-validation type information in the document.
        if (schema != null)
        {
            parser.setXMLSchema(schema);
            // schema validation mode
            parser.setValidationMode(3);
            parser.setAttribute("oracle.xml.parser.DOMParser.SchemaPSVI", Boolean.TRUE);
        }
        parser.parse(input);
        return (XMLDocument) parser.getDocument();
    }

    @Override
    public final void acceptVisitor(Visitor visitor)
    {
        visitor.visitDocFunctionExpr(this);
    }


} // End of DocFunctionExpr
