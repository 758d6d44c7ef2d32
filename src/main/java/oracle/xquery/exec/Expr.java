package oracle.xquery.exec;

import java.sql.Connection;
import java.util.HashMap;

import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.xqxp.datamodel.FSType;
import oracle.xml.xqxp.datamodel.OXMLItem;
import oracle.xml.xqxp.datamodel.OXMLSequence;
import oracle.xquery.XQException;

/**
 * Base node of the expression tree. Constructors and setChildren keep every child's parent
 * pointing back at this node. Subclasses reach their operands through the shared children array.
 */
public abstract class Expr 
{
	FSType type = null;       // The type of the expression (If known)
	int flags = 0;			   // A general bit-field used for many purposes..
	int mode = 0;			   // Context specific mode information

	/** 
	 * 	For many expressions, children expressions are the same class as 
	 * this class and this is the case for these nodes. This mean casting
	 * the children expressions to their specific type is very poor form.
	 * It also means that a unified mechanism to access thge children of 
	 * all expressions is a good idea. Hence, for every node type that has
	 * child expressions, we add an array as an instance variable of this,
	 * super, class. The remaining individual nodes that have children
	 * access them through this array.
	 */
	Expr[] children;

	/**
	 * 	Every expression node has a potential parent expression It is thus 
	 * convenient to have an instance variable containing a pointer to it. 
	 */
	Expr parent;

	// Instantiated once when the class is loaded; the results are not kept.
	static
	{
		new XMLDocument();
		new HashMap<>();
	}

	/**
	 * 	Creates an array with a single expression in it.
	 */
	public static Expr[] singletonArray(Expr e)
	{
		Expr[] rv = new Expr[1]; rv[0] = e; return rv;
	}

   //A method that prints the expression in a format that resembles the
   // standard.. !
   public void appendTo(StringBuffer s)
   {
	   	throw new XQException(" Class "+this.getClass().getName()+
							  " does not implement the getStrRep method ");
   }

   /**
    * Writes the children separated by sep, with a space on each side, so "a , b". It expects at
    * least one child: the loop stops one short so that the last child is written without a
    * trailing separator.
    */
   public final void appendJoined(StringBuffer s, String sep) {
		int i;
		for (i = 0; i < children.length - 1; i++)
		{
			children[i].appendTo(s);
			s.append(" "); s.append(sep); s.append(" ");
		}
		children[i].appendTo(s);
	}

	//Takes an array of expressions and set that as the child expressions
	//for this class... Also adjusts the Parent pointer of each of
	//the child expressions to point to this one here...
	public final void setChildren(Expr[] newChildren) 
	{
		// 1111 - all bits set. (a good default for many purposes..)
		flags = 0xF; mode = 2; // Default is both true and false.
		// Every call resets flags to 0xF and mode to 2, so any flag or mode set before this is
		// lost. A null array leaves the node with no children.
		children = newChildren;
		if (children!= null)
			for (int i=0; i<children.length; i++) 
				children[i].parent = this;
	}

	final void setSingleChild(Expr child) 
	{
		setChildren(singletonArray(child));
	}

	/**
	 * Puts replacement in this node's slot in the parent, matching the slot by identity.
	 * replacement takes over the parent and the flags, and this node is detached. Returns
	 * replacement only when the slot is found. With no parent, or no matching slot, nothing
	 * changes and this node is returned.
	 */
	final Expr replaceInParent(Expr replacement) 
	{
		if (parent == null) return this;
		for (int i=0; i<parent.children.length; i++)
			if (parent.children[i] == this)
			{
				parent.children[i] = replacement; replacement.parent = parent;
				replacement.flags = this.flags; // Lose me and inherit my flags.
				parent = null; return replacement;
			}
		return this;
	}

	//Constructors for various arguments.. Return an expression node with 
	//the parent pointer of all the children adjusted to point to this node.
	public Expr(Expr[] a) {setChildren(a);}
	public Expr(Expr a) {Expr[] args = new Expr[1];args[0] = a;setChildren(args);}
	public Expr(Expr a, Expr b) 
		{Expr[] args = new Expr[2]; args[0] = a; args[1] = b; setChildren(args);}
	
	//Constructor that initializes the children pointers to null..
	public Expr() {setChildren(null);}

//	Methods for expression evaluation, expression reading, expression loading,
//	expression normalization, etc start under this heading (and go downwards..)

	/**
	 * 	Evaluates the expression in the supplied Query State.
	 * @return The result of the evaluation.
	 */
	public abstract OXMLSequence evaluate(QueryState s);

	/**
	 * 	Creates a cursor over this expression and returns the sequence that
	 * the query state builds from it.
	 */
	public final OXMLSequence evaluateAndBind(QueryState ctx)
	{
		return ctx.createSequenceFrom(createCursor(ctx)); 
	} 

	/**
	 * 	Returns a cursor over the sequence of items returned by
	 * this expression.
	 * By default, it is not streaming. i.e. for expressions that don't 
	 * override this function, a call to this function actually just evaluates
	 * the expression and walks over its result.
	 */
	public ItemCursor createCursor(final QueryState ctx)
	{
		// The whole result is computed here, when the cursor is created, even if nextItem is never
		// called.
		final OXMLSequence sequence = evaluate(ctx);

		return new ItemCursor()
				{
					OXMLSequence cursorSequence = sequence;

					// Assumes the evaluated sequence is an OXQuerySequence; any other sequence
					// fails this cast.
					public final void reset()
					{
						((OXQuerySequence) cursorSequence).restart();
					}

					public final void close()
					{
					}

					public final OXMLItem nextItem()
					{
						// null marks the end of the sequence.
						if (cursorSequence.next()) return cursorSequence.getItem();
						return null;
					}
				};
    }
	/**
	 * 	An overloaded variant of the optimize function that does
	 * Relational Optimization of queries.
	 */
	public Expr optimizedrv(OptimizeContext oc) 
	{
		/* Local variables to hold the label and the connection */
		String label = null;
		Connection connection = null;
		String linearizedQuery = null;

		/* Quick check for optimization */
		if(oc == null)
			return this;

		/* Try to optimize arguments of functions before
		 * attempting this SQL Pushdown optimization
		 */
		this.optimize(oc);

		/* Get the label.  If there is no label, then
		 * this optimization is not valid!
		 */
		label = oc.getLabel();

		// The secondary connection wins. The primary connection is used only when there is no
		// secondary one. With neither, the node is left unchanged.
		if((connection = oc.getSecondaryConnection()) == null)
		{
			if(oc.getConnection() == null)
				return this;

			connection = oc.getConnection();
		}


		// Rewriting needs all three: the context enabled, a label, and a connection. The node is
		// then replaced by an EmptyExpr over the SQL text. Otherwise this node is kept.
		if(oc.enabled && label != null && connection != null)
		 {
			/* Derive the linearized query from the label by
			 * replacing its single quotes
			 */
			linearizedQuery = null;

			// The label is put inside a single-quoted SQL literal, so its single quotes become
			// double quotes. For example, a'b becomes a"b.
			linearizedQuery = label.replace('\'', '"');

			/* Construct the path query for rewrite operation */
			String pathQuery = "select p.column_value.getclobval() " +
				"from xmltable('" + linearizedQuery + "' ) p";

			/* Replace this by an EmptyExpr. */
			return new EmptyExpr(connection, pathQuery);
		 }

		// return the current expression
		return this;
	}

	/**
	 * 	Optimizes the child expressions.
	 * @return the new expression corresponding to the result of the 
	 * optimization.
	 */
	public Expr optimize(OptimizeContext ctx) 
	{
		if (children != null)
			for (int i=0,len = children.length; i<len; i++)
			{
				// The child slot takes whatever optimize returns. The parent is set again because
				// a replacement node need not point back here.
				children[i] = children[i].optimize(ctx);
				children[i].parent = this;
			}
		return this;
	}

	/**
	 * 	Normalizes the child expressions and returns the expression that
	 * stands for this one after normalization.
	 */
	
	public Expr normalize() 
	{
		if (children != null) 
			for (int i=0, len=children.length; i<len; i++) 
			{
				// As in optimize, a child returned by normalize may be a new node, so its parent
				// is reset.
				children[i] = children[i].normalize();
				children[i].parent = this;
			}
		return this;
	}

	/**
	 * 	Will implement this function for every expression
	 * type.
	 */
	public abstract void acceptVisitor(Visitor v);

//	Methods for type related functions. 

	/**
	 * 	For an entry on what this function does or means, see the documentation
	 * on the FSType member variable declaration.
	 * @return Returns the type of this expression, if known.
	 */
	protected FSType getType() {return type;}

	/**
	 * 	Modifies the type of a node.
	 */
	protected void setType(FSType t) {type = t;}


//	Methods under this heading are used to examine and modify the flags of the
//	expression. The heading describes which bits are being modified.

	protected final void reset() {flags = 0;}	

	/**
	 * The four bits 0x01, 0x02, 0x04 and 0x08 are the ones setChildren turns on by default.
	 */
	protected final void clearSingleFlag() {flags &= ~0x01;}
	protected final boolean hasSingleFlag() {if ((flags & 0x01) == 0x01) return true;return false;}
	
	/**
	 * True when any bit is set, including bits above the low four.
	 */
	protected final boolean hasAnyFlag() {if (flags != 0) return true; else return false;}

	protected final void clearAtomizeFlag() {flags &= ~0x02;}
	protected final boolean hasAtomizeFlag() {if ((flags & 0x02) == 0x02) return true;return false;}

	protected final void clearUntypedFlag() {flags &= ~0x04;}
	protected final boolean hasUntypedFlag() {if ((flags & 0x04) == 0x04) return true;return false;}

	protected final void clearPromoteFlag() {flags &= ~0x08;}
	
	/**
	 * The mode holds the value the expression is known to have before it runs: true gives mode 0
	 * and false gives mode 1. Mode 2, the setChildren default, stands for both.
	 */
	protected final void setStaticValue(boolean value)
	{
		if (value) mode = 0;
		else mode = 1;
	}

	protected final boolean isStaticValueUnknown() 	 {if (mode == 2) return true;return false;}
	protected final boolean isStaticallyTrue() {if (mode == 0) return true;return false;}
	protected final boolean isStaticallyFalse() 	 {if (mode == 1) return true;return false;}
};
