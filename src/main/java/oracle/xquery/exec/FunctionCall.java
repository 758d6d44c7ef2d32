package oracle.xquery.exec;

import java.sql.Connection;
import java.sql.DatabaseMetaData;

import oracle.xml.xqxp.XQException;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.OXMLSQLExprFunction;
import oracle.xml.xqxp.functions.builtIns.FNFunctionLibrary;
import oracle.xquery.func.FunctionDefn;

/**
 * A call to a library or user-defined function. The children are its arguments, in order.
 */
public class FunctionCall extends Expr
{
	FunctionDefn definition;
	private boolean sqlSyntaxFlag= false ;

	@Override
	public final void appendTo(StringBuffer s)
	{
		// Produces "name(a,b)" with no spaces. With no arguments this is "name()".
		s.append(definition.getLocalName()); s.append("(");
		if (children != null && children.length > 0)
		{
			int i;
			for (i=0; i<children.length-1; i++)
			{
				children[i].appendTo(s); s.append(",");
			}
			children[i].appendTo(s);
		}
		s.append(")");
	}

	public FunctionCall(FunctionDefn definition, Expr[] args) {super(args); setDefinition(definition);}
	public FunctionCall(Expr[] args) {super(args);}

	public final void setDefinition(FunctionDefn def)
	{
		// Must run after setChildren, which resets mode to 2. Only the zero-argument true and
		// false functions set the mode, and they are found by identity against the library
		// instance.
		definition = def; OXMLFunction f;
//		Calls to fn:true() and fn:false() set the mode.
		if ((f = definition.getFunction()) != null)
		{
			if (f == FNFunctionLibrary.getInstance().getFunction("true", 0))
				setStaticValue(true);
			else if (f == FNFunctionLibrary.getInstance().getFunction("false", 0))
				setStaticValue(false);
		}
	}

	public final FunctionDefn getDefinition(){return definition;}
	
	
	public final void setSqlSyntaxFlag(boolean val)
	{
		sqlSyntaxFlag = val ;
	}
	/**
	 * 	Allows arguments of this function to be optimized
	 * if possible.
	 */
	public final void optimizeArgs(OptimizeContext oc)
	{
		// FunctionDefn is needed to check for standard namespace function
		// User-defined functions shall not be optimized when oc.enabled
		// should be set to false
		boolean stdNamespace = XQueryUtils.isStandardNamespace(definition.getUri());
		// Disabling changes the shared context, so it also holds for later nodes. This code does
		// not enable it again.
		if (oc != null && definition.isImplemented() && !stdNamespace)
			oc.setEnabled(false);
		super.optimize(oc);
	}
	/**
	 * 	Optimizes the arguments, then replaces this call by a SQL expression
	 * when the function can be delegated to SQL.
	 */
	@Override
	public final Expr optimize(OptimizeContext oc)
	{
		// Arguments are optimized first, so that any SQL built below uses the optimized children.
		optimizeArgs(oc);

		if (oc != null && isSqlDelegable())
			return buildSqlExpr(null);
		else
			return this;
	}
	/**
	 * True only for an OXMLSQLExprFunction that will delegate and that has SQL text, a connection,
	 * at least one column, all column names, a database of at least 10.1, and only numeric, string
	 * or dateTime non-SQL arguments. Any exception during the checks gives false. Also sets
	 * sqlSyntaxFlag as a side effect.
	 */
	public final boolean isSqlDelegable()
	{
		OXMLFunction func = definition.getFunction();
		OXMLSQLExprFunction sqlExprFunc = null;
		Connection conn = null;
		String sqlExprStr;
		int numArgs, colCount;
		DatabaseMetaData dbmd;
		int majorVersion = 0, minorVersion = 0;

		if(func == null)
			return false;
		if(!(func instanceof OXMLSQLExprFunction))
			return false;

		sqlExprFunc = (OXMLSQLExprFunction)func;
		try
		{
			if(!sqlExprFunc.willDelegateSQL())
				return false;

			sqlExprStr = sqlExprFunc.getSQLExprString();
			if(sqlExprStr == null)
				return false;

			conn = sqlExprFunc.getDBConnection();
			if(conn == null)
				return false;

			// Check if source has to be returned as relational or as XMLType;
			// the answer is not used here.
			sqlExprFunc.isXMLType();

			// Now verify if the column count is valid
			colCount = sqlExprFunc.getSQLExprColumnCount();

			// Check for non-zero column count
			if(colCount == 0)
				return false;

			for(int i = 0; i < colCount; i++)
			{
				// Column indexes start at 1.
				if( sqlExprFunc.getSQLExprColumnName(i+1) == null)
				{
					return false;
				}
			}
		}
		catch(Exception ex)
		{
			return false;
		}

		try
		{
			// Check database version should be atleast 10.1
			dbmd = conn.getMetaData();
			majorVersion = dbmd.getDatabaseMajorVersion();
			minorVersion = dbmd.getDatabaseMinorVersion();
		}
		catch(Exception e)
		{
			return false;
		}
		
		// 9.2 and 10.0 are rejected. 10.1 sets the flag false, and 10.2 or 11.x set it true.
		if(majorVersion < 10 || (majorVersion == 10 && minorVersion < 1))
			return false; 

		if(majorVersion == 10 && minorVersion == 1)
			setSqlSyntaxFlag(false);
		else
			setSqlSyntaxFlag(true);
		
		// check if arguments are all of either of type
		// numeric or temporal, if they are present
		numArgs = sqlExprFunc.getNumberArgs();

		// Function has no args
		if(numArgs <= 0)
			return true;

		// Args exist.. Could be one SQLExpr plus n others
		int i = 0;
		// When the first argument is the SQL expression itself, type checking starts at the second
		// argument.
		if(sqlExprFunc.isFirstArgSQLExpr())
			i = 1;
		else
			i = 0;

		for(; i <  numArgs; i++)
		{
			OXMLSequenceType type = sqlExprFunc.getArgType(i);
			if(type.isOfType(OXMLSequenceType.NUMERIC_ZERO_OR_ONE))
				continue;
			// We handle string too :)
			if(type.isOfType(OXMLSequenceType.TSTRING_ZERO_OR_ONE))
			{
				continue;
			}
			if(type.isOfType(OXMLSequenceType.TDATETIME))
				continue;

			return false;
		}
		
		return true;
	}

	/**
	 * With a path, the SQL is wrapped in an aggregate and then extracted by path. For non-XMLType
	 * columns A and B this gives select xmlagg(xmlelement("ROW", xmlforest(A,B))) from (sql).
	 */
	public final Expr buildSqlExpr(StringBuffer path)
	{
		// sqlExprStr is generated here
		String sqlExprStr;
		OXMLSQLExprFunction sqlExprFunc = 
			(OXMLSQLExprFunction)definition.getFunction();
		int colCount;
		boolean isXMLType = false;
		int i , numParams;
		Connection conn;
		EmptyExpr newEx;

		sqlExprStr = sqlExprFunc.getSQLExprString();
		conn = sqlExprFunc.getDBConnection();
		if(conn == null)
			return this;
		
		isXMLType = sqlExprFunc.isXMLType();

		if(path != null)
		{
			colCount = sqlExprFunc.getSQLExprColumnCount();

			StringBuffer tmpSQLStr = null;

			if(isXMLType)
				tmpSQLStr = new StringBuffer("select xmlagg(");
			else
				tmpSQLStr = new StringBuffer("select xmlagg(xmlelement(\"ROW\", xmlforest(");

			for(i = 0; i < colCount; i++)
			{
				String colName = sqlExprFunc.getSQLExprColumnName(i+1);

				if(i != 0)
					tmpSQLStr.append(",");

				tmpSQLStr.append(colName);
			}

			if(isXMLType)
				tmpSQLStr.append(") from (" + sqlExprStr + ")");
			else
				tmpSQLStr.append(")))" + " from (" + sqlExprStr + ")");

			tmpSQLStr = new StringBuffer("select p.column_value.getclobval() from table(xmlsequence(extract((" + tmpSQLStr + "), '" + path + "')))" + " p");
			
			sqlExprStr = tmpSQLStr.toString();
		}

		// With no arguments, the SQL text alone makes up the replacement.
		if(children == null)
		{
			return new EmptyExpr(conn, sqlExprStr);
		}

		// We should have type information here!
		// Process args... Handle SQLEXPR_* property here
		int numArgs = children.length;
		numParams = sqlExprFunc.getNumberArgs();

		// When the only argument is the SQL expression, there are no other arguments to carry
		// over.
		if(sqlExprFunc.isFirstArgSQLExpr() && numArgs == 1)
		{
			return new EmptyExpr(conn, sqlExprStr);
		}

		OXMLSequenceType [] argTypes;
		Expr[] args;
		int j;

		if(sqlExprFunc.isFirstArgSQLExpr() )
		{
			argTypes = new OXMLSequenceType[numParams - 1];
			i = 1; // first arg is sql expr!
			j = 0;
			args = new Expr[numArgs - 1];

			for(int k = 1; k < numArgs; k++)
			{
				args[k-1] = children[k];
			}
		}
		else
		{
			argTypes = new OXMLSequenceType[numParams];
			i = 0;
			j = 0;
			args = children;
		}

		// The leading SQL-expression argument, if any, is left out of the new node's children.
		newEx = new EmptyExpr(conn, sqlExprStr, args);
		while(i < numParams)
		 argTypes[j++] = sqlExprFunc.getArgType(i++);
		newEx.setArgTypes(argTypes);
		
		return newEx;
	}

	@Override
	public final OXMLSequence evaluate(QueryState state)
	{
		if (definition.getFunction() != null) return evaluateFunction(state);
		else return evaluateUserDefined(state);
	}

	private OXMLSequence evaluateFunction(QueryState state)
	{
		OXMLFunction function = definition.getFunction();
		Variable[] defArgs = definition.getParameters();
		boolean builtin = XQueryUtils.isStandardNamespace(definition.getUri());

		OXMLSequence out, args[] = null;
		OXMLSequenceType argType = null;

		if (children != null) 
		{
			args = new OXMLSequence[children.length];
			for (int i=0; i<children.length; i++)
			{
//				Only a child expression with non-zero flags gets the expected
//				type of its parameter set on its result.
				args[i] = children[i].evaluate(state);
				// A child whose flags are all zero passes its result without an expected type.
				if (!children[i].hasAnyFlag()) continue;

				argType = function.getArgType(i);
//				If there is a define type for this parameter, we use that when 
//				the function is not a builtin.
				OXMLSequenceType declaredType = null;
				// The parameters line up with the children by index. A declared parameter type
				// overrides the library's type only for non-builtin functions.
				if (!builtin && (declaredType = defArgs[i].getDefinedType()) != null)
					argType = declaredType;

				((OXQuerySequence) args[i]).setExpectedType(argType, children[i].flags);
			}
		}

		try {	
			out = function.invoke(state, args);
		} catch (XQException xqe) {
			// The error code is turned into message text. If the lookup fails, the code itself
			// becomes the message.
			String errcode = xqe.getErrorCode();
			String errmesg;
			try {
				errmesg = state.getMesg().getMessage0(errcode);
			} catch (Exception ex) {
				//If the error code is not found.
				errmesg = errcode;
			}

			String errdesc = xqe.getDescription();
			if (errdesc == null)
				throw new oracle.xquery.XQException(errmesg);
			else
				throw new oracle.xquery.XQException(errmesg, errdesc);
		}
 
		argType = definition.getSequenceType();
		OXMLSequenceType realType;
// 		The next level of indirection happens when this is not a function that's
// 		implemented as part of XQuery --- for these functions, we use the defined
//		signature if there is one.
		if (builtin || argType == null) realType = function.getReturnType();
		else realType = argType;

		// Only non-builtin results are coerced with all four flag bits and then checked. A
		// mismatch raises XPTY0004.
		if(!builtin)
		{
			out = XQueryUtils.applyTypeCoercion(state, realType, out, 0xF);
			if (!out.isOfType(realType))
				throw new oracle.xquery.XQException(state.getMesg().getMessage0("XPTY0004"));
		}
			
		out.setKnownType(realType);
		return out;
	}

	private OXMLSequence evaluateUserDefined(QueryState state)
	{
		Variable[] defArgs = definition.getParameters();

		OXMLSequence out, args[] = null;

		if (children != null) 
		{
			args = new OXMLSequence[children.length];
			for (int i=0; i<children.length; i++)
			{
				// Arguments are evaluated and materialized while the caller's frame is still
				// current.
				args[i] = children[i].evaluate(state);
				((OXQuerySequence) args[i]).materialize();
			}
		}

//		Keep the old frame and enter a new one in which the parameters
//		are bound to the args specified.
	
		Frame oldFrame = state.getCurrentFrame();
		// The caller's frame is kept in oldFrame and made current again after the body runs.
		state.enterFrame();
		if (children != null) 
			for (int i=0; i<children.length; i++)
			{
				OXMLSequenceType argType = null;
				if (children[i].hasAnyFlag() && 
						(argType = defArgs[i].getDefinedType()) != null)
					args[i] = XQueryUtils.applyTypeCoercion(state, argType, args[i], children[i].flags);
				defArgs[i].bindSequence(children[i].hasSingleFlag(), args[i],state);
			}

		Expr bodyExpr;
		out = (bodyExpr = definition.getBody()).evaluate(state);
		((OXQuerySequence) out).materialize();
		OXMLSequenceType type = definition.getSequenceType();

		out = XQueryUtils.applyTypeCoercion(state, type, out, bodyExpr.flags);
		// The result type is checked only when the body has bit 1 set and a return type is
		// declared.
		if (bodyExpr.hasSingleFlag() && type != null)
			if (!out.isOfType(type))
				throw new oracle.xquery.XQException(state.getMesg().getMessage0("XPTY0004"));
		out.setKnownType(type);
		state.setCurrentFrame(oldFrame);

		return out;
	}

	@Override
	public void acceptVisitor(Visitor v) 
	{
		v.visitFunctionCall(this);
	} 
};
