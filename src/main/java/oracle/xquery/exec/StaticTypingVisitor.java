/*
 * Computes a static type for each node of an XQuery expression tree, raises static errors, and
 * rewrites nodes whose outcome is known before run time. Most children are reached through typeOf,
 * which visits a node only while it has no type, so parents read types their children have already
 * set. The shared QueryState holds the current context item type; paths, steps, predicates and
 * filters set it and put the old value back. Rewrites go through replace, which records the
 * replaced node and its replacement, so later mode-flag changes (clearSingleFlag,
 * clearAtomizeFlag, reset) reach the node actually in the tree. The flags field changes how steps
 * are typed and whether single-child sequences may be replaced.
 */
package oracle.xquery.exec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.namespace.QName;

import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.xqxp.datamodel.FSChoiceType;
import oracle.xml.xqxp.datamodel.FSPrimeChoiceType;
import oracle.xml.xqxp.datamodel.FSSequenceType;
import oracle.xml.xqxp.datamodel.FSType;
import oracle.xml.xqxp.datamodel.FSTypeUtil;
import oracle.xml.xqxp.datamodel.OXMLSequenceType;
import oracle.xml.xqxp.functions.OXMLFunction;
import oracle.xml.xqxp.functions.builtIns.FNFunctionLibrary;
import oracle.xml.xqxp.functions.builtIns.FNUtil;
import oracle.xquery.XQException;
import oracle.xquery.func.FunctionDefn;

// instanceOf() and the other type checks answer 0 (yes), 1 (no) or 2 (unknown)
public class StaticTypingVisitor implements Visitor
{
    /**
     * Query-wide state shared with the rest of the engine. Paths, steps, predicates and filters
     * read and overwrite its context type, each saving the old value and putting it back. It also
     * supplies the schema, the namespace stacks, the construction and whitespace settings, and the
     * message texts used in every raised error.
     */
    private QueryState  state;

    private StateHelper typeFactory;

    // Replacement expression produced by the last rewrite, and the expression it replaced
    private Expr        pendingRewrite, rewrittenExpr;

    // Schema type chain, loaded on first use
    private HashMap     schemaTypeChain;

    // Flags that tweak the behavior of static typing
    private int         flags;
    
    // Default flag value
    private static int FLAG_NONE = 0;
    
    // Leave the step types general instead of looking them up
    private static int FLAG_SKIP_TYPING = 1;
    
    // Don't replace this expression, it is part of a larger rewrite
    private static int FLAG_NO_REWRITE = 2;
    
    // Set while typing a function body
    private static int FLAG_IN_FUNCTION_BODY = 4;

    /**
     * Registers this instance on the query state before any typing starts, so code that reaches
     * the visitor through the state gets this one. Flags start at FLAG_NONE and no rewrite is
     * pending. The schema type chain stays null until a schema-aware step first needs it.
     */
    public StaticTypingVisitor (QueryState queryState)
    {
        state = queryState;
        typeFactory = queryState.getStateHelper ();
        queryState.setStaticTypingVisitor( this );
        flags = FLAG_NONE; 
        pendingRewrite = null;
    }

    // -------------------------------------------------------------------------------
    
    public final void visitVariableRef (VariableRef variable)
    {
        // The variable is visited through acceptVisitor, not typeOf, so it is visited again even
        // when it already has a type. The reference then takes whatever type the variable ends up
        // with.
        variable.var.acceptVisitor (this);
        variable.setType (typeOf (variable.var));
    }

    public final void visitVariableRef2 (VariableRef2 ref)
    {
        // children[0] is the expression checked against the declared type. checkCodeReset raises
        // XPTY0004 on a definite mismatch (1) and resets the child's mode bits on a definite match
        // (0). An undecided answer (2) leaves the child as is.
        OXMLSequenceType definedType = ref.getDefinedType ();
        FSType
            type = typeOf (ref.children[0]);

        if (definedType != null)
        {
            int match = type.instanceOf (definedType);
            checkCodeReset (match, ref.children[0]);
            
            // Unless the bound type is known to match, use the declared type
            if (match != 0)
            {
                ref.setType (definedType);
                return;
            }
            // On a definite match the child's own type is kept, since it is at least as narrow as
            // the declared one.
            ref.setType (type);
        }
        else
        {
            // Without a declared type there is nothing to check, so the child is reset as after a
            // definite match and its type passes through.
            ref.children[0].reset ();
            ref.setType (type);
        }
    }

    public final void visitContextItemExpr (ContextItemExpr ctx)
    {
        FSType type;
        
        // raiseNoContext throws, so setType below is reached only with a non-null context type.
        if ((type = state.getContextType ()) == null)
        {
            raiseNoContext ();
        }

        ctx.setType (type);
    }

    // ---------------------------------------------------------------------------------
    // Function calls
    public final void visitFunctionCall (FunctionCall call)
    {
        // Handle these functions specially
        if (XQueryUtils.isFunctionNamespace (call.definition.getUri ()))
        {
            // Only names in the function namespace are dispatched here. Each branch hands the call
            // to a helper that derives a sharper type than the signature gives, then returns so
            // the generic code below does not run for these names. An unlisted local name in that
            // namespace falls through to the generic handling.
            String name;
            if ((name = call.definition.getLocalName ()).equals ("abs") || 
                name.equals ("ceiling") ||
                name.equals ("floor") ||
                name.equals ("round") ||
                name.equals ("round-half-to-even"))
            {
                visitRounding (call);
                return;
            } 
            else if (name.equals ("boolean"))
            {
                visitBoolean (call);
                return;
            }
            else if (name.equals ("data"))
            {
                visitData (call);
                return;
            }
            else if (name.equals ("distinct-values"))
            {
                visitDistinctValues (call);
                return;
            }
            else if (name.equals ("unordered"))
            {
                visitUnordered (call);
                return;
            }
            else if (name.equals ("error"))
            {
                visitError (call);
                return;
            }
            else if (name.equals ("min") || name.equals ("max") ||
                     name.equals ("avg") || name.equals ("sum"))
            {
                visitAggregate (call);
                return;
            }
            else if (name.equals ("remove"))
            {
                visitRemove (call);
                return;
            }
            else if (name.equals ("reverse"))
            {
                visitReverse (call);
                return;
            }
            else if (name.equals ("subsequence"))
            {
                visitSubsequence (call);
                return;
            }
            else if (name.equals ("insert-before"))
            {
                visitInsertBefore (call);
                return;
            }
            else if (name.equals ("zero-or-one") ||
                     name.equals ("one-or-more") ||
                     name.equals ("exactly-one"))
            {
                visitExactCardinality (call);
                return;
            }
            else if (name.equals ("root"))
            {
                visitRoot (call);
                return;
            }
        }

        // Generic case for other functions
        OXMLSequenceType typeToUse, argType;
        // Generic handling: every argument is checked against a parameter type, then the call's
        // type is taken from the library signature or from the definition.
        boolean isStandardLibrary = XQueryUtils.isStandardNamespace (call.definition.getUri ());        
        OXMLFunction function = call.definition.getFunction ();
        Variable[] variables = call.definition.getParameters ();
        
        if (call.children != null)
        {
            for (int ii = 0; ii < call.children.length; ++ii)
            {
                // With no OXMLFunction the parameter type is null, and argumentType only types the
                // argument. For a function outside the standard namespace, a declared parameter
                // type replaces the signature's. This reads variables[ii], so such a definition
                // needs at least as many parameters as the call has arguments.
                typeToUse =  (function != null)  ? function.getArgType(ii) : null;
                // For a user written function use its declared parameter type
                if (!isStandardLibrary &&
                     ((argType = variables[ii].getDefinedType()) != null))
                {
                    typeToUse = argType;
                }

                argumentType (typeToUse, call.children[ii]);
            }
        }
        
        // Standard functions, and definitions without a recorded schema type, take the library
        // return type. Other functions take the schema type, which visitFunctionDefn records from
        // an undeclared function body. When the chosen source gives null, item()* is used below.
        FSType returnType = call.definition.getSchemaType ();
        call.setType (isStandardLibrary || (returnType == null)
            ? (function != null) ? function.getReturnType () : null
            : returnType);
        if (call.type == null)
        {
            call.setType (OXMLSequenceType.ITEM_ZERO_OR_MORE);
        }            
    }

    /**
     * Checks one argument against a signature type and clears the mode flags (atomize, untyped,
     * promote, single) that the check proves unneeded. It returns the type the caller should work
     * with: the signature type when the outcome is undecided or the argument is handled as atomic,
     * otherwise the argument's own type. A definite mismatch raises XPTY0004. A null signature or
     * item()* only types the argument and resets it.
     */
    private FSType argumentType (OXMLSequenceType sequenceType, Expr arg)
    {
        if ((sequenceType != null) && (sequenceType != OXMLSequenceType.ITEM_ZERO_OR_MORE))
        {
            int
                quantifier = sequenceType.quantifier (),
                validate;
            FSType argType = typeOf (arg);
            // Typing arg may have replaced it in the tree, so flags go to rewriteTarget(arg), the
            // node actually in place.
            Expr toRewrite = rewriteTarget (arg);
            
            if (argType.isEmpty ())
            {
                // Quantifiers 1 and 3 are the ones exactly-one() and one-or-more() demand, so an
                // empty argument against them raises XPTY0004. For any other quantifier the empty
                // argument is accepted, all its mode bits are reset and the empty type is
                // returned. For example, against a signature with quantifier 2 an empty argument
                // passes unchanged.
                if ((quantifier != 1) && (quantifier != 3))
                {
                    toRewrite.reset ();
                    return argType;
                }
                raiseType ();
            }

            // Atomic signatures: the argument is atomized first. An atomized type that is
            // anyAtomicType cannot be decided further, so the signature type is returned and the
            // flags are left as they are.
            if (sequenceType.isOfType (OXMLSequenceType.ANYATOMIC_ZERO_OR_MORE))
            {
                if ( FSTypeUtil.isAnyAtomicType (argType = atomizedType (toRewrite)) )
                {
                    return sequenceType;
                }
                else if ((validate = argType.instanceOf (OXMLSequenceType.getConstantType (4, 0))) == 0)
                {
                    toRewrite.clearPromoteFlag ();
                    return sequenceType;
                }
                else if (validate == 2)
                {
                    return sequenceType;
                }
                toRewrite.clearUntypedFlag ();
                
                if (sequenceType.isOfType (OXMLSequenceType.NUMERIC_ZERO_OR_MORE))
                {
                    // typePromotable answers with the same 0, 1, 2 codes. On a match, clearSingleFlag is
                    // also called when quantifierLessThan holds for the argument's quantifier
                    // against the signature's.
                    validate = FSTypeUtil.typePromotable (argType, sequenceType);
                    if (validate == 0)
                    {
                        if (FSTypeUtil.quantifierLessThan (argType.quantifier (), quantifier))
                        {
                            toRewrite.clearSingleFlag ();
                        }
                        return sequenceType;
                    }
                    else if (validate == 2)
                    {
                        return sequenceType;
                    }
                    
                    // A numeric signature with a definitely non-promotable argument is a type
                    // error.
                    raiseType ();
                }
                else if (sequenceType.isOfTypeIgnoreOccurence (OXMLSequenceType.TSTRING))
                {
                    // String signatures compare the atomized argument with the (4, 17) constant
                    // type. A match returns the signature and clears the single flag when
                    // quantifierLessThan holds. An undecided answer returns the signature. A
                    // mismatch clears the promote flag and leaves the final check below to decide.
                    int stringMatch;
                    stringMatch = argType.instanceOf 
                        (OXMLSequenceType.getConstantType (4, 17));

                    if (stringMatch == 0)
                    {
                        if (FSTypeUtil.quantifierLessThan (argType.quantifier (), quantifier))
                        {
                            toRewrite.clearSingleFlag ();
                        }
                        return sequenceType;
                    }
                    else if (stringMatch == 2)
                    {
                        return sequenceType;
                    }
                    else
                    {
                        toRewrite.clearPromoteFlag ();
                    }
                }
                else
                {
                    // Any other atomic signature allows no promotion.
                    toRewrite.clearPromoteFlag ();
                }
            }
            else 
            {
                // A non-atomic signature needs no atomizing, untyped conversion or promotion, so
                // all three flags are cleared before the final check.
                toRewrite.clearAtomizeFlag ();
                toRewrite.clearUntypedFlag ();
                toRewrite.clearPromoteFlag ();
            }

            // Final check against the full signature. Through checkCode, 1 raises XPTY0004, 0
            // calls clearSingleFlag on the target and 2 leaves it as is.
            validate = argType.instanceOf (sequenceType);
            checkCode (validate, toRewrite);
            // Returning the signature on an undecided answer gives the caller the declared type.
            // After a definite match the argument's own, narrower type is returned.
            if (validate == 2)
            {
                return sequenceType;
            }
            return argType;
        }
        // Otherwise the signature accepts item()*
        else
        {
            // item()* accepts every argument, so nothing is checked and the argument in place has
            // its mode bits reset.
            FSType argType = typeOf (arg);
            resetRewriteTarget (arg);
            return argType;
        }
    }

    /**
     * Types abs, ceiling, floor, round and round-half-to-even so the result keeps the numeric type
     * of the atomized first argument. When that type definitely matches the (4, 0) constant,
     * atomizeOperand gives the primitive-4 constant with quantifier 1 or 2 and clears the
     * operand's single flag. Otherwise coerceAtomic narrows the type or raises XPTY0004.
     */
    private void visitRounding (FunctionCall call)
    {
        // The precision argument is checked against TINTEGER before the value argument is typed.
        if (call.children.length == 2)
        {
            // precision argument of round-half-to-even()
            argumentType (OXMLSequenceType.TINTEGER, call.children[1]);
        }
        FSType
            type = atomizedType (call.children[0]),
            result;

        if ((result = atomizeOperand (type, 4, rewriteTarget (call.children[0]))) != null)
        {
            call.setType (result);
        }
        else
        {
            coerceAtomic (type, call);
        }
    }

    // Take an atomized type and produce the right numeric type
    private void coerceAtomic (FSType type, Expr result)
    {
        // anyAtomicType gives no narrower answer, so the result is a generic numeric type:
        // NUMERIC_ONE when the operand has at least one item, NUMERIC_ZERO_OR_ONE otherwise.
        if (FSTypeUtil.isAnyAtomicType (type))
        {
            result.setType 
                (FSTypeUtil.quantifierAtLeastOne (type.quantifier ())
                ? OXMLSequenceType.NUMERIC_ONE
                : OXMLSequenceType.NUMERIC_ZERO_OR_ONE);
            return;
        }
        int validate;
        // A definitely non-numeric operand raises XPTY0004. An undecided one gets the same generic
        // numeric type as anyAtomicType.
        if ((validate = type.instanceOf (OXMLSequenceType.NUMERIC_ZERO_OR_MORE)) == 1)
        {
            raiseType ();
        }
        if (validate == 2)
        {
            result.setType
                (FSTypeUtil.quantifierAtLeastOne (type.quantifier ())
                ? OXMLSequenceType.NUMERIC_ONE
                : OXMLSequenceType.NUMERIC_ZERO_OR_ONE);
            return;
        }
        
        // Primitive ids 22, 5, 3 and 4 are tried in this order. The first whose (4, id) constant
        // the operand definitely matches sets the result, so an operand matching several takes the
        // earliest. For example, an operand matching only (4, 3) fails the first two tries and is
        // typed by the third.
        if (narrowToAtomic (type, 22, result))
        { 
            return; 
        }
        
        if (narrowToAtomic (type, 5, result))
        {
            return; 
        }
                
        if (narrowToAtomic (type, 3, result))
        {
            return;
        }

        if (narrowToAtomic (type, 4, result))
        {
            return;
        }
        // A mix of numeric types is typed like an undecided operand.
        result.setType
            (FSTypeUtil.quantifierAtLeastOne (type.quantifier ())
            ? OXMLSequenceType.NUMERIC_ONE
            : OXMLSequenceType.NUMERIC_ZERO_OR_ONE);
    }

    /**
     * Sets result to primitive id refType only after a definite match with (4, refType):
     * quantifier 1 when the operand has at least one item, 2 otherwise. An undecided or failed
     * match leaves the result untouched and returns false, so the caller tries the next id.
     */
    private static boolean narrowToAtomic (FSType type, int refType, Expr result)
    {
        int validate;
        if ((validate = type.instanceOf (OXMLSequenceType.getConstantType 
            (4, refType))) == 0)
        {
            result.setType (FSTypeUtil.quantifierAtLeastOne (type.quantifier ())
                ? OXMLSequenceType.getConstantType (1, refType)
                : OXMLSequenceType.getConstantType (2, refType));
            return true;
        }
        return false;
    }

    private void visitBoolean (FunctionCall call)
    {
        // ebvCheck raises FORG0006 when the argument definitely has no effective boolean value,
        // and records a statically known value on it. The argument is reset whatever the outcome,
        // and the call is always typed xs:boolean.
        ebvCheck (typeOf (call.children[0]), call.children[0]);
        call.children[0].reset ();
        
        // Unless the argument reports isStaticValueUnknown, the call takes over the argument's statically
        // known truth value.
        if (!call.children[0].isStaticValueUnknown())
        {
            call.setStaticValue (call.children[0].isStaticallyTrue ());
        }
        call.setType (OXMLSequenceType.TBOOLEAN);
    }

    private void visitData (FunctionCall call)
    {
        // The call's type is the atomized type of its argument. atomizeType already clears the
        // atomize flag when atomizing changes nothing; the argument in place is then reset.
        call.setType (atomizedType (call.children[0]));
        resetRewriteTarget (call.children[0]);
    }

    private void visitDistinctValues (FunctionCall call)
    {
        // The atomized type is normalized, so sequence and choice types become a prime choice that
        // keeps their quantifier: items drawn from any of the input's item types. The single flag
        // is cleared on the argument node itself, not on a rewrite target.
        FSType
            type = atomizedType (call.children[0]);
        call.children[0].clearSingleFlag ();
        call.setType (normalizeType (type));
    }

    private void visitUnordered (FunctionCall call)
    {
        // Same typing as reverse(): the argument's items in any order. Sequence and choice types
        // are normalized to a prime choice with the same quantifier.
        Expr operand = call.children[0];
        FSType itemType = typeOf (operand);
        resetRewriteTarget (operand);
        call.setType (normalizeType (itemType));
    }

    private void visitError (FunctionCall call)
    {
        // Arguments are checked against the library signature, which must be present. The NoneType
        // result marks a call that yields no value; primeType keeps it none, and visitAggregate
        // passes a none operand through unchanged.
        if (call.children != null)
        {
            for (int ii = 0; ii < call.children.length; ++ii)
            {
                argumentType (call.definition.getFunction ().getArgType (ii), call.children[ii]);
            }
        }
        call.setType (FSType.NoneType);
    }

    private void visitAggregate (FunctionCall call)
    {
        // Handles min, max, avg and sum. A second argument is checked against signature parameter
        // 1, and its type is kept as defaultArg, which sum() can return.
        FSType
            defaultArg = null;
        if (call.children.length > 1)
        {
            defaultArg = argumentType (call.definition.getFunction ().getArgType (1), 
                                       call.children[1]);
        }
        
        FSType
            operandType = atomizedType (call.children[0]),
            prime = primeType (operandType);

        String name = call.definition.getLocalName ();

        // A none operand raises its error, and so does the call. For a statically empty operand,
        // sum() yields its default, or TINTEGER when none is given. The other aggregates are
        // replaced by the empty sequence.
        if (prime.isNone ())
        {
            call.setType (prime);
            return;
        }
        if (prime.isEmpty ())
        {
            if (name.equals ("sum"))
            {
                call.setType (defaultArg == null 
                              ? OXMLSequenceType.TINTEGER
                              : defaultArg); 
            }
            else
            {
                replaceWithEmpty (call);
            }
            return;
        }

        OXMLSequenceType id;
        // aggregateFunctionHelper maps the operand's item type and the function name to a result
        // type. Null means that function can't aggregate these items, which raises FORG0006.
        if ((id = FSTypeUtil.aggregateFunctionHelper (prime, name)) == null)
        {
            raiseError ("FORG0006");
        }

        // The result takes that item type with the quantifier aggregateQuantifier derives from the
        // operand's.
        call.setType (withCardinality (id,
                                       FSTypeUtil.aggregateQuantifier (operandType.quantifier ())));

        // sum() may also return its default value
        if (name.equals ("sum"))
        {
            // A two-way choice of the computed result and sum()'s default: defaultArg when given,
            // TINTEGER otherwise. For sum() over a non-empty operand with no second argument, the
            // type is a choice of the computed type and TINTEGER.
            FSChoiceType sumChoice = StateHelper.newChoiceType (2);
            sumChoice.addType (call.type);
            if (defaultArg != null)
            {
                sumChoice.addType (defaultArg);
            }
            else  
            {
                sumChoice.addType (OXMLSequenceType.TINTEGER);
            }
            call.setType (sumChoice);
        }
    }

    private void visitRemove (FunctionCall call)
    {
        // The position is checked against signature parameter 1. The result keeps the input's item
        // type, with its quantifier combined with 2 under calculateQuantifier mode 2.
        argumentType (call.definition.getFunction ().getArgType (1), call.children[1]);
        FSType
            type = typeOf (call.children[0]),
            widened;
        resetRewriteTarget (call.children[0]);
        widened = withQuantifier 
            (type, FSTypeUtil.calculateQuantifier (type.quantifier (), 2, 2));
        
        call.setType (widened);
    }

    private void visitReverse (FunctionCall call)
    {
        Expr operand = call.children[0];
        FSType itemType = typeOf (operand);
        resetRewriteTarget (operand);
        call.setType (normalizeType (itemType));
    }

    private void visitSubsequence (FunctionCall call)
    {
        // The start and length arguments (children 1 and up) are checked first. An empty input
        // replaces the call with the empty sequence; otherwise the items keep their type and the
        // quantifier is widened as in remove().
        for (int ii = 1; ii < call.children.length; ++ii)
        {
             argumentType (call.definition.getFunction ().getArgType (ii), call.children[ii]);
        }
        FSType
            type = typeOf (call.children[0]),
            widened;
        resetRewriteTarget (call.children[0]);

        if (type.isEmpty ())
        {
            replaceWithEmpty (call);
            return;
        } 
        widened = withQuantifier 
            (type, FSTypeUtil.calculateQuantifier (type.quantifier (), 2, 2));
        
        call.setType (widened);
    }

    private void visitInsertBefore (FunctionCall call)
    {
        // Children are the target sequence, the position and the inserted items. If either
        // sequence is statically empty, the call is replaced by the other one. It takes that one's
        // type first, because the parent reads the type from the detached call node.
        argumentType (call.definition.getFunction ().getArgType (1), call.children[1]);

        FSType
            sequence = typeOf (call.children[0]),
            inserted, result;

        if (sequence.isEmpty ())
        {
            call.setType (typeOf (call.children[2]));
            replace (call, call.children[2]);
            return;
        }

        inserted = typeOf (call.children[2]);
        if (inserted.isEmpty ())
        {
            call.setType (typeOf (call.children[0]));
            replace (call, call.children[0]);
            return;
        }

        // both sequences have items
        call.children[0].reset ();
        call.children[2].reset ();

        result = StateHelper.newPrimeChoiceType ();

        // The items are a choice of both primes. The quantifier combines both sides with
        // calculateQuantifier mode 0, as visitSetExpr does for its combined operands.
        FSTypeUtil.addPrime (sequence, inserted, (FSPrimeChoiceType)result);

        ((FSPrimeChoiceType)result).setQuantifier 
            (FSTypeUtil.calculateQuantifier (sequence.quantifier (),
                                             inserted.quantifier (),
                                             0));
        
        call.setType (result);
    }

    private void visitExactCardinality (FunctionCall call)
    {
        // Removes the call when the operand already has the named cardinality: zero-or-one passes
        // quantifiers 1 and 2, one-or-more passes 1 and 3, exactly-one passes only 1. A statically
        // empty operand raises FORG0004 for one-or-more and FORG0005 for exactly-one. Otherwise
        // the call stays for the run-time check, typed as the operand's items with quantifier 2, 3
        // or 1. For example, exactly-one over a quantifier-3 operand is typed with quantifier 1.
        FSType 
            theItems = typeOf (call.children[0]);

        call.children[0].reset ();

        int 
            choice = 99,
            oldQuantifier = theItems.quantifier ();

        String 
            name = call.definition.getLocalName ();
        if (name.equals("zero-or-one"))
        {
            if ((oldQuantifier == 2) || 
                (oldQuantifier == 1))
            {
                // pass through the argument
                call.setType (theItems);
                replace (call, call.children[0]);
                return;
            }
            choice = 2;
        }
        else if (name.equals("one-or-more"))
        {
            if (theItems.isEmpty ())
            {
                raiseError ("FORG0004");
            }
            if ((oldQuantifier == 3) ||
                (oldQuantifier == 1))
            {
                call.setType (theItems);
                replace (call, call.children[0]);
                return;
            }
            choice = 3;
        }
        else if (name.equals("exactly-one"))
        {
            if (theItems.isEmpty ())
            {
                raiseError ("FORG0005");
            }
            if (oldQuantifier == 1)
            {
                call.setType (theItems);
                replace (call, call.children[0]);
                return;
            }
            choice = 1;
        }

        call.setType (withQuantifier (theItems, choice));
    }

    private void visitRoot (FunctionCall call)
    {
        // Without arguments the context item is used: it must exist, and XPTY0004 is raised if it
        // definitely fails NODE_ZERO_OR_ONE. An argument is checked the same way through
        // checkCodeReset. A statically empty argument replaces the call with the empty sequence.
        FSType
            contextItem = null;
        int
            instance;
        // without arguments, root() works on the context item
        if (call.children == null)
        {
            if ((contextItem = state.getContextType ()) == null)
            {
                raiseNoContext ();
            }
            if ((instance = contextItem.instanceOf (OXMLSequenceType.NODE_ZERO_OR_ONE))
                == 1)
            {
                raiseError ("XPTY0004");
            }
        }
        else
        {
            contextItem = typeOf (call.children[0]);
            if (contextItem.isEmpty ())
            {
                replaceWithEmpty (call);
                return;
            }
            checkCodeReset (contextItem.instanceOf (OXMLSequenceType.NODE_ZERO_OR_ONE), call.children[0]);
        }
       
        // A context that is definitely documents with quantifier 1 is its own root, so its type is
        // kept. Otherwise the root is some node: exactly one for the context item, and at most one
        // for an argument, which may be empty at run time.
        if (((instance = contextItem.instanceOf 
            (OXMLSequenceType.DOCUMENT_ZERO_OR_MORE)) == 0) && (contextItem.quantifier () == 1))
        {
            call.setType (contextItem);
            return;
        }
        if (call.children == null)
        {
            call.setType (OXMLSequenceType.NODE_ONE);
            return;
        }
        call.setType (OXMLSequenceType.NODE_ZERO_OR_ONE);
    }

    // ---------------------------------------------------------------------------------
    // doc(), doc-available(), collection()
    public final void visitDocFunctionExpr (DocFunctionExpr docCall)
    {
        // The argument is checked as xs:string?, and its type is returned as fileName. An empty
        // name makes doc() the empty sequence, makes doc-available() statically false, and makes
        // the remaining kind raise FODC0002. doc() yields a kind-9 node type with quantifier 1;
        // the remaining kind yields the same node kind with quantifier 4.
        FSType
            fileName = argumentType (OXMLSequenceType.TSTRING_ZERO_OR_ONE, docCall.children[0]),
            result;
        String name;
        if ((name = docCall.getKind ()).equals ("doc"))
        {
            if (fileName.isEmpty ())
            {
                replaceWithEmpty (docCall);
                return;
            }
            result = OXMLSequenceType.createNodeType (null, null, 9, false, 1, true);
        }
        else if (name.equals ("doc-available"))
        {
            if (fileName.isEmpty ())
            {
                docCall.setStaticValue (false);
            }
            result = OXMLSequenceType.TBOOLEAN;
        }
        else
        {
            if (fileName.isEmpty ())
            {
                raiseError ("FODC0002");
            }
            result = OXMLSequenceType.createNodeType (null, null, 9, false, 4, true);
        }
        docCall.setType (result);
    }
       
    private void raiseNoContext ()
    {
        // Raises XPDY0002 with detail XQE-0505. It never returns, so callers need no else branch.
        throw new XQException (state.getMesg().getMessage0 ("XPDY0002"),
                               state.getMesg().getMessage0 ("XQE-0505"));
    }
    
    private void clearFlag( int flag )
    {
        flags &= ~flag;
    }
    
    private void setFlag( int flag )
    {
        flags |= flag;
    }
    
    private boolean hasFlag( int flag )
    {
        // True only when every bit of flag is set.
        if( (flags & flag) == flag )
        {
            return true;
        }
        return false;
    }
    
    // ---------------------------------------------------------------------------------
    // Path expressions
    public final void visitPathExpr (PathExpr path)
    {
        // Types a path. The current context type is saved; the initial expression (children[0],
        // when present) and then each step in turn become the context of the next; the saved
        // context is restored on every return. A step or initial expression that definitely yields
        // non-nodes raises XPTY0019.
        FSType
            oldType = state.getContextType (),
            nextType = null,
            incomingType = null;

        // visitAxisStep2 sets FLAG_SKIP_TYPING for step indexes 0, 1 and 6 to 10 and never clears
        // it. Once set, it stays on for the following steps of the same path, whose context is
        // then a general type. Clearing it here starts each path without it.
        clearFlag( FLAG_SKIP_TYPING );
        
        int
            quantifier,
            stepCount;

        Expr
            currentExpr;

        if (path.children != null)
        {
            // The initial expression becomes the context of the first step
            incomingType = typeOf (path.children[0]);
            checkCodeResetOrRaise (incomingType.instanceOf (OXMLSequenceType.NODE_ZERO_OR_MORE), path.children[0], "XPTY0019");
            state.setContextType (incomingType);
        }

        // Without an initial expression the path starts from the enclosing context, which must
        // exist.
        if ((nextType = state.getContextType ()) == null)
        {
            raiseNoContext ();
        }

        stepCount = path.steps.size ();

        // All steps but the last are typed here. The last one is handled below because its type
        // becomes the path's type. The path needs at least one step.
        for (int ii = 0; ii < stepCount-1; ++ii)
        {
            currentExpr = (Expr)path.steps.get (ii);

            // Make the type of each step the context for the next
            nextType = typeOf (currentExpr);

            // A step with isStaticallyFalse is statically empty, so the whole path is replaced by the
            // empty sequence.
            if (currentExpr.isStaticallyFalse ())
            {
                // The context is restored before the rewrite, because returning here skips the
                // restore at the end.
                state.setContextType (oldType);
                replaceWithEmpty (path);
                return;
            }

            checkCodeResetOrRaise (nextType.instanceOf (OXMLSequenceType.NODE_ZERO_OR_MORE),
                currentExpr, "XPTY0019");
            state.setContextType (nextType);
        }

        // This is the quantifier of the last step's context: the type of the step before it, or of
        // the initial expression or enclosing context for a one-step path.
        quantifier = state.getContextType ().quantifier ();

        currentExpr = (Expr)path.steps.get (stepCount-1);

        incomingType = typeOf (currentExpr);
        // An axis step's type stands as the path's type. Any other last expression has its
        // quantifier combined with the context's under calculateQuantifier mode 2 when the two
        // differ.
        if (currentExpr instanceof AxisStep2)
        {
            if (currentExpr.isStaticallyFalse ())
            {
                state.setContextType (oldType);
                replaceWithEmpty (path);
                return;
            }
        }
        else if (incomingType.quantifier () != quantifier)
        {
            nextType = withQuantifier 
                (incomingType, FSTypeUtil.calculateQuantifier (incomingType.quantifier (), quantifier, 2));
            incomingType = nextType;
        }
        path.setType (incomingType);
        state.setContextType (oldType);
    }

    private boolean needsNodeCheck (AxisStep2 step)
    {
        // True when the axis cannot select from this context. Axes 0, 6, 8 and 9 fail from a
        // document node, 3 and 4 from a type accepted by isATCPType, 2 from either, and the sibling
        // axes 7 and 10 from a document or an attribute node.
        FSType
            contextType = state.getContextType ();
        boolean
            needCheck = false;
        switch (step.step.index)
        {
        case 0:
        case 6:
        case 8:
        case 9:
            needCheck = FSTypeUtil.isNodeType (contextType, 9);
            break;
        case 7:
        case 10:
            needCheck = FSTypeUtil.isNodeType (contextType, 2) ||
                        FSTypeUtil.isNodeType (contextType, 9);
            break;
        case 2:
            needCheck = FSTypeUtil.isATCPType (contextType) ||
                        FSTypeUtil.isNodeType (contextType, 9);
            break;
        case 3:
        case 4:
            needCheck = FSTypeUtil.isATCPType (contextType);
            break;
        default:
            break;
        }
        return needCheck;
    }

    /**
     * Types one axis step from the current context type, choosing by step.step.index. Indexes 0, 1
     * and 6 to 10 build a general candidate type and set FLAG_SKIP_TYPING. Indexes 2 to 5 look at
     * the context or the schema, and 11 keeps the context type. typeStep then narrows the
     * candidates by the step's name or kind test.
     */
    public final void visitAxisStep2 (AxisStep2 step)
    {
        // A step outside a path, such as child::a or .., needs a context as a path does
        if (state.getContextType () == null)
        {
            raiseNoContext ();
        }

        // needsNodeCheck finds an axis that cannot select anything from this context; failNoMatch
        // then raises XPST0005 with the step's text.
        if (needsNodeCheck( step ))
        {
            failNoMatch( step );
        }
        
        // With no schema, element candidates use the untyped element types.
        boolean isUntyped = (state.getSchema () == null);
        switch (step.step.index)
        {
        case 0:
            // Index 0: any number of elements or documents. atSelf is false, so text, comment and
            // processing-instruction tests fail on this axis.
            FSChoiceType ancestorChoice = StateHelper.newChoiceType( 2 );
            ancestorChoice.addType( isUntyped ? OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_MORE :
                                            OXMLSequenceType.ELEMENT_ZERO_OR_MORE );
            ancestorChoice.addType( OXMLSequenceType.DOCUMENT_ZERO_OR_MORE );
            setFlag( FLAG_SKIP_TYPING );
            typeStep( ancestorChoice, step, false );
            break;
            
        case 1:
            // Index 1 adds the context type itself to the same candidates and passes atSelf true.
            FSChoiceType ancestorOrSelfChoice = StateHelper.newChoiceType( 3 );
            ancestorOrSelfChoice.addType( state.getContextType() );
            ancestorOrSelfChoice.addType( isUntyped ? OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_MORE :
                                           OXMLSequenceType.ELEMENT_ZERO_OR_MORE );
            ancestorOrSelfChoice.addType( OXMLSequenceType.DOCUMENT_ZERO_OR_MORE );
            setFlag( FLAG_SKIP_TYPING );
            typeStep( ancestorOrSelfChoice, step, true );
            break;

        case 2: 
            typeAttributeStep( step );
            break;
            
        case 3:
            typeChildStep( step );
            break;

        case 4:
            typeAxisStep( step, false );
            break;

        case 5:
            typeAxisStep( step, true );
            break;

        case 6:
        case 7:
        case 9:
        case 10:
            // Text, comment and processing-instruction nodes have siblings too.
            setFlag( FLAG_SKIP_TYPING );
            typeStep( withLeafNodes( isUntyped ? OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_MORE :
                                                 OXMLSequenceType.ELEMENT_ZERO_OR_MORE ), step, true );
            break;

        case 8:
            // Index 8: at most one element or document node, the same type visitParentExpr gives.
            FSChoiceType parentChoice = StateHelper.newChoiceType( 2 );
            parentChoice.addType(isUntyped ? 
                                 OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_ONE  :
                                 OXMLSequenceType.ELEMENT_ZERO_OR_ONE);
            parentChoice.addType( OXMLSequenceType.DOCUMENT_ZERO_OR_ONE );
            setFlag( FLAG_SKIP_TYPING );
            typeStep( parentChoice, step, false );
            break;

        case 11:
            // Index 11 narrows the context type itself, with every kind test allowed.
            typeStep( state.getContextType(), step, true );
            break;

        default:
            break;
        }

        if (step.predicates != null)
        {
            // The step's type is the context of its predicates, and the context is put back after
            FSType contextType = state.getContextType ();
            state.setContextType( step.type );

            visitPredicateSet( step.predicates );
            state.setContextType( contextType );

            // A statically false predicate set marks the step statically false; the enclosing path
            // then replaces itself with the empty sequence.
            if (step.predicates.isStaticallyFalse ())
            {
                step.setStaticValue (false);
                return;
            }
            // When some predicates are left, the step may select fewer items, so its quantifier is
            // combined with 2 under mode 2. When all were statically true, the list is empty and
            // the step type stands.
            if (!step.predicates.isEmpty ())
            {
                // Predicates may filter out every item
                int
                    quantifier = FSTypeUtil.calculateQuantifier (step.type.quantifier (), 2, 2 );

                step.setType (withQuantifier (step.type, quantifier));
            }
        }
    }

    // The elements with the text, comment and processing-instruction nodes beside them: what
    // the child, sibling, following and preceding axes may select
    private static FSType withLeafNodes (FSType elementType)
    {
        FSChoiceType choice = StateHelper.newChoiceType( 4 );
        choice.addType( elementType );
        choice.addType( OXMLSequenceType.createNodeType (3, 4) );
        choice.addType( OXMLSequenceType.createNodeType (7, 4) );
        choice.addType( OXMLSequenceType.createNodeType (8, 4) );
        return choice;
    }

    private static FSType documentType (FSType contextItem)
    {
        // Null if the context item can't be a document node
        FSType result = null;
        if (contextItem.instanceOf (OXMLSequenceType.DOCUMENT_ZERO_OR_MORE) == 0)
        {
            result = contextItem;
        }
        else if (OXMLSequenceType.DOCUMENT_ONE.instanceOf (contextItem) != 1)
        {
            result = OXMLSequenceType.DOCUMENT_ZERO_OR_ONE;
        }
        return result;
    }

    private void typeStep( FSType contextType, AxisStep2 step, boolean atSelf )
    {
        // Takes the skip-typing and missing-schema settings from the visitor's state.
        typeStepWith( contextType, step, atSelf, false );
    }

    private void typeStepWith( FSType contextType, AxisStep2 step, 
                               boolean atSelf, boolean isMapType )
    {
        // Narrows the candidate type contextType by the step's test and sets the step's type,
        // raising XPST0005 when nothing can match. isMapType marks candidates computed by the
        // children, attribute or descendant helpers. For those, the skip flag and the missing
        // schema are ignored, so the name and kind tests look at the candidates themselves. A test
        // that accepts any node keeps every candidate.
        if (step.anyNode)
        {
            step.setType( contextType );
            return;
        }

        boolean
            skipTypeLookup = isMapType ? false : hasFlag( FLAG_SKIP_TYPING ),
            noStaticSchema = isMapType ? false : (state.getSchema () == null );
        FSType
            resultType = null;

        switch (step.kind)
        {
        // Kinds 7, 8, 3 and 4 produce the matching leaf node type with quantifier 4 and ignore the
        // candidates. With atSelf false they are rejected with XPST0005. Kinds 3 and 4 share one
        // type.
        case 7:
            // These kinds are only accepted where atSelf says the axis may hold them. Elsewhere
            // they raise XPST0005.
            if (!atSelf)
            {
                failNoMatch( step );
            }
            // Like the name tests, the step may select any number of nodes.
            step.setType( OXMLSequenceType.createNodeType (7, 4) );
            return;

        case 8:
            if (!atSelf)
            {
                failNoMatch( step );
            }
            step.setType( OXMLSequenceType.createNodeType (8, 4) );
            return;

        case 3:
        case 4:
            if (!atSelf)
            {
                failNoMatch( step );
            }
            step.setType( OXMLSequenceType.createNodeType (3, 4) );
            return;

        case 9:
            // Without schema data, or under skip typing, or with no sequence type, a kind-9 test
            // is typed from documentType. Otherwise it falls through to the kind test below.
            if (noStaticSchema || skipTypeLookup || (step.sequenceType == null))
            {
                if ((resultType = documentType (contextType)) == null)
                {
                    failNoMatch( step );
                }
                step.setType( resultType );
                return;
            }
            // a typed document test is checked like the kind tests below
            // falls through

        case 1:
        case 2:
            // No sequence type means a name test by namespace and local name; a sequence type
            // means a kind test against it. A null, empty or none result raises XPST0005, so a
            // step whose test selects nothing fails statically.
            if (step.sequenceType == null)
            {
                resultType = FSTypeUtil.nameTest
                                 ( contextType,
                                   step.namespaceUri,
                                   step.localName,
                                   step.kind,
                                   skipTypeLookup,
                                   noStaticSchema );
            }
            else
            {
                resultType = FSTypeUtil.kindTest (contextType, step.sequenceType, skipTypeLookup, noStaticSchema);
            }
            if ((resultType == null) || resultType.isEmpty () || resultType.isNone ())
            {
                failNoMatch( step );
            }
            step.setType( resultType );
            break;

        default:
            break;
        }
    }

    // Descendant axes, optionally including the context node itself
    private void typeAxisStep (AxisStep2 step, boolean selfToo)
    {
        // Without a schema, or with FLAG_SKIP_TYPING set, the candidates are built here and
        // narrowed by typeStepWith. With a schema, the descendant types come from
        // getDescendantType and the schema type chain.
        XMLSchema
            schema = state.getSchema ();
        FSType
            contextType = state.getContextType ();

        if ((schema == null) || hasFlag( FLAG_SKIP_TYPING ))
        {
            FSType
                superType = null;
                
            boolean
                computeMode = false;

            // With selfToo and a context accepted by isATCPType, the context type alone is the
            // candidate.
            if (selfToo && (FSTypeUtil.isATCPType (contextType)))
            {
                superType = contextType;
            }
            else
            {
                // Under FLAG_SKIP_TYPING the candidates are any elements, plus text, comment and
                // processing-instruction nodes.
                if (hasFlag( FLAG_SKIP_TYPING ))
                {
                    superType = withLeafNodes( OXMLSequenceType.ELEMENT_ZERO_OR_MORE );
                }
                else 
                {
                    // getDescendantChildrenType fills a map from candidate type to a Boolean. With
                    // one entry, computeMode is that entry's value. With several, it starts true
                    // and stays true only when every value is true, so {A: true, B: false} gives a
                    // choice of A and B with computeMode false. An empty map leaves superType null
                    // and computeMode false.
                    HashMap descendantMap = new HashMap ();
                    FSTypeUtil.getDescendantChildrenType (contextType, descendantMap);
                    
                    int size;
                    if ((size = descendantMap.size ()) > 0)
                    {
                        computeMode = true;
                        
                        Iterator descendantTypes = descendantMap.keySet().iterator();

                        if (size == 1)
                        {
                            superType = (FSType) descendantTypes.next();
                            computeMode = ((Boolean)descendantMap.get(superType)).booleanValue();
                        }
                        else
                        {
                            FSChoiceType descendantChoice = StateHelper.newChoiceType( size );
                            
                            while (descendantTypes.hasNext())
                            {
                                FSType descendantType = (FSType) descendantTypes.next();
                                descendantChoice.addType( descendantType );
                                computeMode = (computeMode && ((Boolean)descendantMap.get(descendantType)).booleanValue());
                            }
                            superType = descendantChoice;
                        }
                    }
                }
                // selfToo adds the context type: alone when no descendants were found, otherwise
                // as one branch of a two-way choice.
                if (selfToo)
                {
                    if (superType == null)
                    {
                        superType = contextType;
                    }
                    else 
                    {
                        FSChoiceType
                            selfChoice = StateHelper.newChoiceType ();
                        selfChoice.addType (contextType);
                        selfChoice.addType (superType);
                        superType = selfChoice;
                    }
                }
            }
            // computeMode is passed as isMapType, so map-computed candidates are narrowed without
            // the skip and no-schema shortcuts.
            typeStepWith (superType, step, true, computeMode);
            return;
        }

        // Schema path: the chain is loaded once, then getDescendantType fills map with the
        // descendants, and with the context too when selfToo is set. No candidates raises
        // XPST0005.
        loadTypeChain (schema);
        
        HashMap map = new HashMap ();

        FSTypeUtil.getDescendantType
            ( contextType,
              schema, schemaTypeChain,
              map,
              selfToo );
        
        FSType selfType;
        if ((selfType = choiceOf (map)) == null)
        {
            failNoMatch( step );
        }
        typeStep( selfType, step, true );
    }

    // The single type in the map, a choice of all of them, or null if empty
    private FSType choiceOf (HashMap map)
    {
        int size;
        if ((size = map.size ()) <=0)
        {
            return null;
        }
        FSType 
            result = null;

        // The types here are the map's values, not its keys. HashMap iteration order is
        // unspecified, so the order of the choice branches can vary between runs.
        Iterator mapTypes = map.values().iterator();
        if (size == 1)
        {
            result = (FSType) mapTypes.next ();
        }
        else
        {
            FSChoiceType choice = StateHelper.newChoiceType( size );
            while (mapTypes.hasNext ())
            {
                choice.addType ((FSType) mapTypes.next ());
            }
            result = choice;
        }
        return result;
    }

    private void failNoMatch( AxisStep2 step )
    {
        // Raises XPST0005 with detail XQE-0250, filled with the step's own text from appendTo.
        StringBuffer msg = new StringBuffer();
        step.appendTo( msg );
        
        throw new XQException( state.getMesg().getMessage0( "XPST0005"), 
                               state.getMesg().getMessage1( "XQE-0250", msg.toString() ) );        
    }

    private void typeAttributeStep( AxisStep2 step )
    {
        // Attribute axis (index 2). Without a schema, the attribute types listed on the context
        // type are used when getChildrenOrAttrType finds them, and are narrowed as computed
        // candidates; otherwise any untyped attributes are the candidates. Under FLAG_SKIP_TYPING
        // any attributes are the candidates. With a schema, the attributes come from getAttribute
        // and the type chain.
        XMLSchema
            schema = state.getSchema ();
        FSType
            contextType = state.getContextType ();

        boolean
            noStaticSchema = (schema == null);
        
        if (noStaticSchema || hasFlag( FLAG_SKIP_TYPING ))
        {
            FSType attributeType;
            if (hasFlag( FLAG_SKIP_TYPING ))
            {
                attributeType = OXMLSequenceType.ATTRIBUTE_ZERO_OR_MORE;
            }
            else 
            {
                if ((attributeType = FSTypeUtil.getChildrenOrAttrType
                                        (contextType, 2)) != null )
                {
                    typeStepWith (attributeType, step, false, true);
                    return;
                }
                attributeType = OXMLSequenceType.ATTRIBUTE_UNTYPED_ZERO_OR_MORE;
            }
            typeStep( attributeType, step, false );
            return;
        }
        
        loadTypeChain (schema);
        FSType directAttribute;

        // A step that accepts any node asks getAttribute for every attribute, passing "*" for both
        // names. A null, none or empty answer raises XPST0005.
        if (step.anyNode)
        {
            if (((directAttribute = FSTypeUtil.getAttribute
                            (contextType, schemaTypeChain, "*", "*", null)) == null) ||
                directAttribute.isNone () || directAttribute.isEmpty ())
            {
                failNoMatch( step );
            }
            step.setType( directAttribute );
            return;
        }

        // With a schema, only kind-2 tests are allowed on this axis; any other kind fails.
        if (step.kind != 2)
        {
            failNoMatch( step );
        }

        if (((directAttribute = FSTypeUtil.getAttribute
                (contextType, schemaTypeChain, step.namespaceUri, step.localName, step.sequenceType)) == null) ||
             directAttribute.isNone () || directAttribute.isEmpty ())
        {
            failNoMatch( step );
        }
        step.setType( directAttribute );
    }

    private void loadTypeChain (XMLSchema schema)
    {
        // Builds the chain from the first schema passed and keeps it for the life of the visitor,
        // so later calls reuse it whatever schema they pass.
        if (schemaTypeChain == null)
        {
            schemaTypeChain = FSTypeUtil.getSchemaTypeChain (schema);
        }
    }

    private void typeChildStep( AxisStep2 step)
    {
        // Child axis (index 3), built like the attribute axis. Without a schema, the child types
        // listed on the context are used when found, otherwise untyped elements; under
        // FLAG_SKIP_TYPING any elements. In both cases text, comment and processing-instruction
        // nodes are added beside the elements. With a schema, children come from getChildType.
        XMLSchema
            schema = state.getSchema ();
        FSType   
            contextType = state.getContextType ();

        boolean
            noStaticSchema = (schema == null);
        if (noStaticSchema || hasFlag( FLAG_SKIP_TYPING ))
        {
            if (hasFlag( FLAG_SKIP_TYPING ))
            {
                contextType = OXMLSequenceType.ELEMENT_ZERO_OR_MORE;
            }
            else if (noStaticSchema)
            {
                FSType childrenType;
                if ((childrenType = FSTypeUtil.getChildrenOrAttrType
                                (contextType, 1)) != null )
                {
                    typeStepWith (childrenType, step, true, true);
                    return;
                }
                
                contextType = OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_MORE;
            }
            typeStep( withLeafNodes( contextType ), step, true );
            return;
        }

        loadTypeChain (schema);
        FSType 
            directChild;

        // A step that accepts any node takes every child element type the schema allows, plus the
        // leaf node types. If the schema allows no such element, XPST0005 is raised.
        if (step.anyNode)
        {
            if (((directChild = FSTypeUtil.getChildType
                            (contextType, schema, schemaTypeChain, "*", "*", null)) == null) ||
                directChild.isNone () || directChild.isEmpty ())
            {
                failNoMatch( step );
            }
            step.setType(withLeafNodes( directChild ));
            return;
        }

        // Kinds 2 and 9 can't be children here and raise XPST0005. Kind 1 asks the schema for
        // matching children. Kinds 3, 4, 7 and 8 get their leaf node type with quantifier 4.
        switch (step.kind)
        {
        case 2:
        case 9:
            failNoMatch( step );
            break;
            
        case 1:
            if (((directChild = FSTypeUtil.getChildType
                    (contextType, schema, schemaTypeChain, step.namespaceUri, step.localName, step.sequenceType)) == null) ||
                    directChild.isNone () || directChild.isEmpty ())
            {
                failNoMatch( step );
            }
            step.setType(directChild);
            break;
        case 3:
        case 4:
            step.setType( OXMLSequenceType.createNodeType (3, 4) );
            break;
        case 8:
            step.setType( OXMLSequenceType.createNodeType (8, 4) );
            break;
        case 7:
            step.setType( OXMLSequenceType.createNodeType (7, 4) );
            break;
        default:
            break;
        }
    }

    // -----------------------------------------------------------------------------------
    // Filter expression with predicates
    public final void visitPredicatedExpr( PredicatedExpr filter )
    {
        // Filter: predicates see the operand's item type with quantifier 1 as their context, and
        // the old context is restored afterwards. A statically false predicate set empties the
        // filter. With no predicates left the operand type stands; otherwise the quantifier is
        // combined with 2 under mode 2.
        FSType
            contextType = state.getContextType (), operandType;

        operandType = typeOf (filter.children[0]);
        state.setContextType (primeType (operandType));

        visitPredicateSet (filter.predicates);
        state.setContextType (contextType);
        if (filter.predicates.isStaticallyFalse ())
        {
            replaceWithEmpty (filter);
            return;
        }
        if (filter.predicates.isEmpty ())
        {
            filter.setType (operandType);
            return;
        }
        int quantifier;
        quantifier = FSTypeUtil.calculateQuantifier 
           (operandType.quantifier (), 2, 2);
        
        filter.setType (withQuantifier (operandType, quantifier));
    }

    public final void visitPredicateSet (PredicateSet predicates)
    {
        // Visits each predicate in order and rebuilds the list with only those whose value is
        // unknown; statically true ones are dropped. The first statically false one marks the
        // whole set false and returns at once, leaving later predicates unvisited and the list
        // unchanged. For [true(), $p, false()], true() is left out of validPreds and $p is kept,
        // but false() stops the loop, so all three stay in the list.
        if (predicates.predicates == null)
        {
            return;
        }

        int count = predicates.predicates.size ();
        // Only predicates whose value is not known statically are kept
        ArrayList validPreds = new ArrayList (count); 

        for (int ii = 0; ii < count; ++ii)
        {
            Predicate pred = (Predicate)predicates.predicates.get (ii);
            visitPredicate (pred);

            if (pred.isStaticValueUnknown ())
            {
                validPreds.add( pred );
            }
            else if (!pred.isStaticallyTrue ())
            {
                predicates.setStaticValue( false );
                return;
            }
        }
        predicates.predicates = validPreds;
    }

    public final void visitPredicate (Predicate pred)
    {
        FSType
            contextType = state.getContextType ();

        // The expression is visited with acceptVisitor, not typeOf. boolConstant then reads
        // children[0]: a true() call marks the predicate statically true, a false() call marks it
        // statically false, and anything else leaves its value unknown.
        pred.children[0].acceptVisitor (this);

        int booleanValue;
        if( (booleanValue = boolConstant( pred.children[0] )) == 0 )
        {
            pred.setStaticValue( true );
        }
        else if (booleanValue == 1)
        {
            pred.setStaticValue( false );
        }
        
        // Undo the context type change
        state.setContextType (contextType);
    }

    // ---------------------------------------------------------------------------------
    // Sequence expressions
    public final void visitAlternativeExpr(AlternativeExpr expr)
    {
        // A sequence expression. No children means the empty sequence with static value false. A
        // single child gives its type to the sequence and, unless FLAG_NO_REWRITE is set, replaces
        // it.
        if (expr.children == null)
        {
            expr.setType (OXMLSequenceType.EMPTY_SEQUENCE);
            expr.setStaticValue (false);
            return;
        }
        if (expr.children.length == 1)
        {
            expr.setType (typeOf (expr.children[0]));
            if (!hasFlag( FLAG_NO_REWRITE ))
            {
                replace (expr, expr.children[0]);
            }
            return;
        }

        // With rewriting allowed, nested sequences are spliced in, which can leave no children.
        // Under FLAG_NO_REWRITE the children are instead typed one at a time below.
        if (!hasFlag( FLAG_NO_REWRITE ))
        {
            flattenContent (expr);
        }
        
        if (expr.children == null)
        {
            expr.setType (OXMLSequenceType.EMPTY_SEQUENCE);
            expr.setStaticValue (false);
            return;
        }
        // The type lists each child's type in order.
        FSSequenceType result =
		    StateHelper.newSequenceType (expr.children.length);
        for (int ii = 0; ii < expr.children.length; ++ii)
        {
            result.addType (typeOf (expr.children[ii]));
        }
        expr.setType( result );
    }

    // Types the children and drops whitespace-only string literals unless whitespace is kept
    private void dropBlankChildren (Expr result, boolean keepWhitespace)
    {
        // Visits every child with acceptVisitor, even one already typed. A blank child is a
        // Literal whose type is the TSTRING constant itself and whose trimmed string is empty. For
        // children [" ", $x] with keepWhitespace false, the array becomes [$x]. When every child
        // is blank, children becomes null.
        if (result.children == null)
        {
            return;
        }

        ArrayList allChildren = new ArrayList (result.children.length);
        for (int ii = 0; ii < result.children.length; ++ii)
        {
            result.children[ii].acceptVisitor( this );
            if (keepWhitespace || !(result.children[ii] instanceof Literal) || 
                (result.children[ii].type != OXMLSequenceType.TSTRING) ||
                ((Literal)result.children[ii]).getString().trim().length() != 0)
            {
                allChildren.add (result.children[ii]);
            }
        }   
        
        int count;
        
        if ((count = allChildren.size ()) < result.children.length)
        {
            if (count == 0)
            {
                result.children = null;
                return;
            }

            Expr[] temp = new Expr[count];

            for (int ii = 0; ii < count; ++ii)
            {
                temp[ii] = (Expr)allChildren.get (ii);
            }
            result.children = temp;
        }    
    }
    
    private void flattenContent (Expr result)
    {
        flattenContentWith (result, true);
    }

    // Types the children, inlines nested sequences and drops whitespace-only string
    // literals unless whitespace is kept
    private void flattenContentWith (Expr result, boolean keepWhitespace)
    {
        // Every child is visited, and a child that is a sequence expression is replaced by its own
        // children, so (a, (b, c), ()) becomes (a, b, c) and the empty inner sequence disappears.
        // The array is rebuilt only when something was spliced or dropped, and set to null when
        // nothing remains.
        if (result.children == null)
        {
            return;
        }
        boolean moved = false;
        ArrayList allChildren = new ArrayList (result.children.length + 5);

        for (int ii = 0; ii < result.children.length; ++ii)
        {
            result.children[ii].acceptVisitor( this );
            if (result.children[ii] instanceof AlternativeExpr)
            {
                if (result.children[ii].children != null)
                {
                    for (int jj = 0; jj < result.children[ii].children.length; ++jj)
                    {
                        moved = true;
                        allChildren.add (result.children[ii].children[jj]);
                    }
                }
            }
            else if (keepWhitespace || !(result.children[ii] instanceof Literal) || 
                (result.children[ii].type != OXMLSequenceType.TSTRING) ||
                ((Literal)result.children[ii]).getString().trim().length() != 0)
            {
                allChildren.add (result.children[ii]);
            }
            else
            {
                moved = true;
            }
        }
        int count = allChildren.size ();
        if (moved || (count != result.children.length))
        {
            if (count == 0)
            {
                result.children = null;
                return;
            }

            Expr[] temp = new Expr[count];
            for (int ii = 0; ii < count; ++ii)
            {
                temp[ii] = (Expr)allChildren.get (ii);
            }
            result.children = temp;
        }
    }

    public final void visitRangeExpr(RangeExpr node)
    {
        // An empty bound empties the whole range. Both bounds are checked against the (2, 22)
        // constant type, and the range gets the (4, 22) constant type.
        if (hasEmptyChild( node ))
        {
            return;
        }
        
        OXMLSequenceType expected = OXMLSequenceType.getConstantType (2, 22);
        for (int ii = 0; ii < node.children.length; ++ii)
        {
            argumentType( expected, node.children[ii]);
        }

        node.setType (OXMLSequenceType.getConstantType 
            (4, 22));
    }

    public final void visitSetExpr(SetExpr node)
    {
        // Operands must be node sequences: a definite mismatch raises XPTY0004 and a definite
        // match resets the operand.
        for (int ii = 0; ii < node.children.length; ++ii)
        {
            FSType operandType = typeOf (node.children[ii]);
            checkCodeReset (operandType.instanceOf (OXMLSequenceType.NODE_ZERO_OR_MORE), node.children[ii]);
        }

        FSType 
            leftType = node.children[0].type,
            rightType = node.children[1].type;
            
        switch (node.opCode)
        {
            // Operator 0 with an empty side has the other side's type; the expression stays, as it
            // puts the nodes in document order without repeats.
            case 0:
                if (leftType.isEmpty())
                {
                    node.setType (rightType);
                    return;
                }
                if (rightType.isEmpty())
                {
                    node.setType (leftType);
                    return;
                }
                break;
            case 1:
                break;
            case 2:
                // Operator 2 yields empty for an empty left side and has the left side's type for an
                // empty right side. Otherwise it keeps the left items with a widened quantifier.
                if (leftType.isEmpty())
                {
                    replaceWithEmpty (node);
                    return;
                }
                if (rightType.isEmpty())
                {
                    node.setType (leftType);
                    return;
                }
                node.setType (withQuantifier (leftType, FSTypeUtil.calculateQuantifier (leftType.quantifier (), 2, 2)));
                return;
            default:
                return;
        }

        // With both sides non-empty, the items are of either side's prime type, with quantifiers
        // combined under mode 0. For opCode 1 the result is further combined with 2 under mode 2.
        // Reaching the end with an empty side, which only opCode 1 can do, replaces the expression
        // with the empty sequence.
        if (!leftType.isEmpty () && !rightType.isEmpty ())
        {
            FSPrimeChoiceType combined = StateHelper.newPrimeChoiceType ();
            FSTypeUtil.addPrime (leftType, rightType, combined);
            int
                quantifier = FSTypeUtil.calculateQuantifier
                             (leftType.quantifier (),
                              rightType.quantifier (),
                              0);
            if (node.opCode == 1)
            {
                quantifier = FSTypeUtil.calculateQuantifier (quantifier, 2, 2);
            }
            combined.setQuantifier( quantifier );
            node.setType( combined );
            return;
        }
        replaceWithEmpty (node);
    }

    public final void visitArithmeticExpr (ArithmeticExpr arith)
    {
        // An empty operand empties the expression. Both operands are atomized and coerced with
        // primitive id 4. arithmeticOK gives the result type for the two operand types and the
        // operator; a null, empty or none result raises XPTY0004.
        if (hasEmptyChild (arith))
        {
            return;
        }

        FSType 
            leftType = atomizedOperandType (arith.children[0]),
            rightType = atomizedOperandType (arith.children[1]),
            result;

        if ((result = FSTypeUtil.arithmeticOK (leftType, rightType, arith.opCode)) == null || 
            result.isEmpty () || result.isNone ())
        {
            raiseType ();
        }
        int
            quantifier,
            leftQuantifier = leftType.quantifier (),
            rightQuantifier = rightType.quantifier ();

        // The result is exactly one only when both operands have at least one item; otherwise it
        // has quantifier 2. For example, left quantifier 1 and right quantifier 2 give quantifier
        // 2.
        if (!FSTypeUtil.quantifierAtLeastOne (leftQuantifier) || !FSTypeUtil.quantifierAtLeastOne (rightQuantifier))
        {
            quantifier = 2;
        }
        else
        {
            quantifier = 1;
        }
        
        // Kind 2 is a single sequence type and gets a fresh constant with the new quantifier. Any
        // other kind is treated as a prime choice and has its quantifier set in place.
        if (result.getKind() == 2)
        {
            result = withCardinality ((OXMLSequenceType)result, quantifier);
        }
        else
        {
            ((FSPrimeChoiceType)result).setQuantifier (quantifier);
        }
        arith.setType (result);
    }

    private static OXMLSequenceType withCardinality( OXMLSequenceType type, int quantifier )
    {
        OXMLSequenceType
            result;
        // anyAtomicType keeps its own factory. Any other type becomes the constant for its
        // primitive id with the given quantifier.
        if (type.isAnyAtomicType ())
        {
            result = OXMLSequenceType.createAnyAtomicType (quantifier);
        }
        else
        {
            result = OXMLSequenceType.getConstantType
                (quantifier, type.getPrimitiveId ());
        }
        return result;
    }
    
    private FSType atomizedOperandType (Expr operand)
    {
        // Atomizes the operand; when the atomized type definitely matches the (4, 0) constant, it
        // is replaced by the primitive-4 constant. Otherwise the atomized type is kept. Mode flags
        // go to the rewrite target.
        FSType
            atomized = atomizedType( operand ),
            coerced;

        if ((coerced = atomizeOperand (atomized, 4, rewriteTarget (operand))) == null)
        {
            return atomized;
        }
        
        return coerced;
    }

    private FSType numericOperandType (Expr operand)
    {
        // Same as atomizedOperandType but coerces to primitive id 1; value comparisons use it.
        FSType
            atomized = atomizedType( operand ),
            coerced;

        if ((coerced = atomizeOperand( atomized, 1, rewriteTarget( operand ))) == null)
        {
            return atomized;
        }
        
        return coerced;
    }

    private static FSType atomizeOperand (FSType atomized, int primitiveId, Expr operand)
    {
        // Returns null to keep the caller's own type: for anyAtomicType, for a definite mismatch
        // with (4, 0) after clearUntypedFlag, and when undecided.
        if (FSTypeUtil.isAnyAtomicType (atomized))
        {
             return null;
        }
        
        int
            validate;
        
        // On a definite match the single flag is cleared, and the result is the primitiveId
        // constant: quantifier 1 when the atomized type has at least one item, 2 otherwise. For
        // example, an atomized quantifier of 3 gives quantifier 1.
        if ((validate = atomized.instanceOf (OXMLSequenceType.getConstantType (4, 0))) == 0)
        {
            operand.clearSingleFlag ();
            if (FSTypeUtil.quantifierAtLeastOne (atomized.quantifier ()))
            {
                return OXMLSequenceType.getConstantType (1, primitiveId);
            }
            return OXMLSequenceType.getConstantType (2, primitiveId);
        }
        else if (validate == 1)
        {
            operand.clearUntypedFlag ();
        }
        return null;
    }

    public final void visitUnaryExpr(UnaryExpr node)
    {
        // An empty operand empties the expression. Otherwise the atomized operand is narrowed by
        // coerceAtomic, which raises XPTY0004 on a definitely non-numeric operand.
        if (hasEmptyChild (node))
        {
            return;
        }

        FSType theType = atomizedOperandType (node.children[0]);
        coerceAtomic (theType, node);
    }

    private boolean hasEmptyChild (Expr node)
    {
        // Types children in order and stops at the first statically empty one, so later children
        // may stay untyped. That child empties the whole node, and the caller must return at once.
        for (int ii = 0; ii < node.children.length; ++ii)
        {
            if (typeOf (node.children[ii]).isEmpty ())
            {
                replaceWithEmpty (node);
                return true;
            }
        }
        return false;
    }
    
    public final void visitBinaryComparisonExpr (BinaryComparisonExpr comparison)
    {
        // An empty side empties the comparison. valueComparisonOK answering 1 raises XPTY0004. The
        // result is xs:boolean when both sides have at least one item, otherwise
        // TBOOLEAN_ZERO_OR_ONE.
        if (hasEmptyChild (comparison))
        {
            return;
        }

        FSType 
            leftType = numericOperandType (comparison.children[0]),
            rightType = numericOperandType (comparison.children[1]);
            
        if (FSTypeUtil.valueComparisonOK (leftType, rightType, comparison.op) == 1)
        {
            raiseType();
        }

        int l = leftType.quantifier (), r = rightType.quantifier ();
        if (FSTypeUtil.quantifierAtLeastOne (l) && FSTypeUtil.quantifierAtLeastOne(r))
        {
            comparison.setType (OXMLSequenceType.TBOOLEAN);
        }
        else
        {
            comparison.setType (OXMLSequenceType.TBOOLEAN_ZERO_OR_ONE);
        }
    }

    public final void visitGeneralComparison(GeneralComparison node)
    {
        // A general comparison with an empty side is statically false, so it becomes false(); the
        // right side is not typed when the left is empty. Otherwise the result is a single
        // xs:boolean, never empty.
        FSType
            leftType = atomizedType  (node.children[0]),
            rightType;
        if (leftType.isEmpty ())
        {
            replaceWithBoolean( node, false );
            return;
        }
        if ((rightType = atomizedType (node.children[1])).isEmpty ())
        {
            replaceWithBoolean( node, false );
            return;
        }

        if (FSTypeUtil.generalComparisonOK (leftType, rightType, node.opCode) == 1)
        {
            raiseType();
        }
        node.setType( OXMLSequenceType.TBOOLEAN );
    }

    public final void visitNodeComparison (NodeComparison node)
    {
        // Each operand must be at most one node. An empty operand empties the comparison and
        // leaves later operands untyped.
        for (int ii = 0; ii < node.children.length; ++ii)
        {
            FSType operandType;
            if ((operandType = typeOf (node.children[ii])).isEmpty ())
            {
                replaceWithEmpty (node);
                return;
            }
            checkCodeReset (operandType.instanceOf (OXMLSequenceType.NODE_ZERO_OR_ONE), node.children[ii]);
        }
        node.setType (OXMLSequenceType.TBOOLEAN);
    }
    
    private void ebvCheck( FSType type, Expr expr )
    {
        int
            ebv;
        // A statically known value is recorded as the mode
        if( (ebv = FSTypeUtil.hasEBV (type)) > 2 )
        {
            expr.setStaticValue(ebv == FSTypeUtil.EBV_VALUE_TRUE);
            ebv = 0;
        }
        checkCodeOrRaise (ebv, expr, "FORG0006");
    }
    
    private void raiseType ()
    {
        raiseError ("XPTY0004");
    }
    
    private void raiseError (String errCode)
    {
        // Static errors raised through raiseType, checkCode and checkCodeReset all end here with
        // detail XQE-0251. A missing context and a failed step use their own details instead.
        throw new XQException (state.getMesg().getMessage0 (errCode),
                               state.getMesg().getMessage0 ("XQE-0251"));
    }
    
    private void checkCode (int code, Expr expr)
    {
        checkCodeOrRaise( code, expr, "XPTY0004" );
    }
    
    private void checkCodeOrRaise (int code, Expr expr, String errCode)
    {
        // 1 raises errCode, 0 calls clearSingleFlag and 2 leaves the expression as is.
        if (code == 1)
        {
            raiseError (errCode);
            return;
        }
        if (code == 0)
        {
            expr.clearSingleFlag ();
        }
    }

    private void checkCodeReset (int code, Expr expr)
    {
        checkCodeResetOrRaise( code, expr, "XPTY0004" );
    }
    
    private void checkCodeResetOrRaise (int code, Expr expr, String errCode)
    {   
        // Like checkCodeOrRaise, except a match (0) resets every mode bit instead of clearing only
        // the single flag.
        if (code == 1) 
        {
            raiseError (errCode);
            return;
        }
        if (code == 0)
        {
            expr.reset ();
        }
    }

    public final void visitElementConstructor (ElementConstructor subConstruct)
    {
        // Namespace bindings and the default element namespace are pushed before the name and
        // content are typed, so they resolve in this scope. They are popped once the type is set.
        if (subConstruct.namespaceBindings != null)
        {
            state.pushNamespaces (subConstruct.namespaceBindings);
        }
        if (subConstruct.defaultNamespace != null)
        {
            state.pushDefaultElemNS( subConstruct.defaultNamespace );
        }

        QName
            tag;
        
        // A computed name is atomized without the rewrite target and must be xs:QName, xs:string
        // or untyped; a definite mismatch raises XPTY0004.
        if( ((tag = subConstruct.getQName (state)) == null) && (subConstruct.nameExpr != null) )
        {
            checkCode( FSTypeUtil.isInOneOfTypes
                    (atomizeType( subConstruct.nameExpr, false ),
                    new OXMLSequenceType[]
                    { OXMLSequenceType.TQNAME, OXMLSequenceType.TSTRING, OXMLSequenceType.TUNTYPED } ),
                    subConstruct.nameExpr );
        }

        if (subConstruct.getKind() == 2)
        {
            // computed content has no boundary whitespace: a blank string is content
            flattenContentWith (subConstruct, true);
        }
        else
        {
            // Only blank literals are dropped here. FLAG_NO_REWRITE keeps single-item sequences
            // among the children from being replaced; a nested constructor leaves it set.
            boolean nested = hasFlag( FLAG_NO_REWRITE );
            setFlag( FLAG_NO_REWRITE );
            dropBlankChildren (subConstruct, state.getWhiteSpacePreserve ());
            if (!nested)
            {
                clearFlag( FLAG_NO_REWRITE );
            }
        }
        // Construction mode 0 leaves the element's type annotation null; other modes annotate it
        // with UNTYPED_QNAME. The attribute and children types added below get the same setting.
        boolean stripped = (state.getConstructionMode() == 0);
        OXMLSequenceType 
            result;
        if (tag != null)
        {
            result = stripped 
                     ? OXMLSequenceType.createNodeTypeAllowChildren (tag, null, 1, false, 1) : 
                       OXMLSequenceType.createNodeTypeAllowChildren
                           (tag, FSTypeUtil.UNTYPED_QNAME, 1, false, 1);
        }
        else
        {
            result = stripped 
                     ? OXMLSequenceType.createNodeTypeAllowChildren (null, null, 1, false, 1) : 
                       OXMLSequenceType.createNodeTypeAllowChildren
                           (null, FSTypeUtil.UNTYPED_QNAME, 1, false, 1);
        }
        int isAttribute;
        if (subConstruct.children != null)
        {
            // Attributes may not follow other content (XQTY0024)
            boolean afterContent = false;
            for (int ii = 0; ii < subConstruct.children.length; ++ii)
            {
                FSType subType;
                // A definite attribute seen before other content is reset and added to the
                // element's attribute types. A definite non-attribute sets afterContent and is
                // reset. An undecided child is neither reset nor counted as content. For children
                // [@a, <b/>, @c], @c raises XQTY0024.
                if ((isAttribute = (subType = typeOf (subConstruct.children[ii])).instanceOf
                        (OXMLSequenceType.ATTRIBUTE_ZERO_OR_MORE)) == 0)
                {
                    if (!afterContent)
                    {
                        subConstruct.children[ii].reset ();
                        result.addAttributeType (subType, stripped);
                        continue;
                    }
                    raiseError ("XQTY0024");
                }
                else if (isAttribute == 1)
                {
                    afterContent = true;
                    subConstruct.children[ii].reset ();
                }
                // Only element and document children add child types; other node kinds are not
                // recorded in the element type.
                if (!subType.isEmpty ())
                {
                    if (FSTypeUtil.isNodeType (subType, 1))
                    {
                        result.addChildrenType (subType, stripped);
                    }
                    // A document node contributes its children
                    else if (FSTypeUtil.isNodeType (subType, 9))
                    {
                        result.addChildrenType (childrenTypeOf (subType), stripped);
                    }
                }
            }
        }
        subConstruct.setType (result);
        if (subConstruct.namespaceBindings != null)
        {
            state.popNamespaces ();
        }
        if (subConstruct.defaultNamespace != null)
        {
            state.popDefaultElementNamespace ();
        }
    }

    private FSType childrenTypeOf (FSType parentType)
    {
        // Returns the child element types of parentType. Without a schema, these are the types
        // listed on the parent when found, otherwise untyped elements. With a schema, they are
        // every child the schema allows, or the empty sequence when it names none.
        XMLSchema
            schema;
        FSType
            result;
        if ((schema = state.getSchema ()) == null)
        {
            if ((result = FSTypeUtil.getChildrenOrAttrType
                                (parentType, 1)) != null )
            {
                return result;
            }
            return OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_MORE;
        }

        loadTypeChain (schema);
        
        if ((result = FSTypeUtil.getChildType
                            (parentType, schema, schemaTypeChain, "*", "*", null)) == null)
        {
            return OXMLSequenceType.EMPTY_SEQUENCE;
        }
        return result;
    }
    
    public final void visitNodeConstructor (NodeConstructor node)
    {
        // Chooses the node type by getKind(). Kinds 1 and 10 check a computed name like an element
        // constructor and atomize each child, giving a kind-2 node type named by the name when it
        // is known. Kinds 3 and 7 give TEXT_ZERO_OR_ONE; kind 7 with empty content is replaced by
        // the empty sequence. Kinds 4 and 6 give PI_ONE, kind 6 after checking an NCName, string
        // or untyped name. Kinds 2 and 5 leave the switch and get COMMENT_ONE. Kind 8 builds a
        // document type.
        switch (node.getKind ())
        {
            case 1:
            case 10:
                {
                    QName
                        qname;
                    if (((qname = node.getQName( state )) == null) && (node.valueExpr != null))
                    {
                        checkCode( FSTypeUtil.isInOneOfTypes
                                (atomizeType( node.valueExpr, false ),
                                new OXMLSequenceType[] { OXMLSequenceType.TQNAME, OXMLSequenceType.TSTRING, OXMLSequenceType.TUNTYPED } ),
                                node.valueExpr );
                    }
                    if (node.children != null)
                    {
                        for (int ii = 0; ii < node.children.length; ++ii)
                        {
                            atomizedType (node.children[ii]);
                        }
                    }
                    node.setType (qname == null 
                        ? OXMLSequenceType.createNodeType (2, 1)
                        : OXMLSequenceType.createNodeType (qname, FSTypeUtil.UNTYPED_ATOMIC_QNAME, 2, false, 1 ));
                    return;
                }
            case 2:
                break;
            case 7:
                {
                    if (atomizedType (node.children[0]).isEmpty ())
                    {
                        replaceWithEmpty (node);
                        return;
                    }
                }
                // falls through
            case 3:
                node.setType (OXMLSequenceType.TEXT_ZERO_OR_ONE);
                return;
            case 6:
                {
                    String
                        name;
                    if( (name = node.getName( state )) == null && node.valueExpr != null )
                    {
                        checkCode (FSTypeUtil.isInOneOfTypes
                                (atomizeType (node.valueExpr, false),
                                 new OXMLSequenceType[]
                                 { FNUtil.TNCNAME, OXMLSequenceType.TSTRING, OXMLSequenceType.TUNTYPED }),
                                              node.valueExpr);
                    }
                    if (node.children != null)
                    {
                        atomizedType (node.children[0]);
                    }
                }
                // falls through
            case 4:
                node.setType (OXMLSequenceType.PI_ONE);
                return;
            case 5:
                if (node.children != null)
                {
                    atomizedType( node.children[0] );
                }
                break;
            case 8:
                {
                    // With keepWhitespace true no child is dropped; this call only visits every
                    // child.
                    dropBlankChildren (node, true);
                    OXMLSequenceType
                        docType = OXMLSequenceType.createNodeTypeAllowChildren (null, FSTypeUtil.UNTYPED_QNAME, 9, false, 1);
                    if (node.children != null)
                    {
                        for (int ii = 0; ii < node.children.length; ++ii)
                        {
                            FSType childType;
                            int isAttribute;
                            // A definite attribute child raises XPTY0004 and a definite
                            // non-attribute is reset. Element children add their own type and
                            // document children add their children's type, using the state's
                            // preserve setting.
                            if ((isAttribute = (childType = typeOf (node.children[ii])).instanceOf 
                                    (OXMLSequenceType.ATTRIBUTE_ZERO_OR_MORE)) == 0)
                            {
                                raiseType ();
                            }
                            else if (isAttribute == 1)
                            {
                                node.children[ii].reset ();
                            }
                            if( !childType.isEmpty() )
                            {
                                if (FSTypeUtil.isNodeType (childType, 1))
                                {
                                    docType.addChildrenType( childType, state.isPreserveConstruction() );
                                }
                                else if (FSTypeUtil.isNodeType (childType, 9))
                                {
                                    docType.addChildrenType( childrenTypeOf (childType), state.isPreserveConstruction() );
                                }
                            }
                        }
                    }
                    node.setType( docType );
                }
                return;
            default : 
                return;
        }
        node.setType( OXMLSequenceType.COMMENT_ONE );
    }

    public final void visitFlworExpr (FlworExpr flwor)
    {
        // The clauses compute their own type, with this visitor passed in.
        flwor.setType (flwor.clauses.getStaticType (this));
    }

    private FSType atomizedType (Expr expr)
    {
        // Atomizes with mode flags going to the rewrite target.
        return atomizeType (expr, true);
    }
    
    private FSType atomizeType (Expr expr, boolean useRewriteTarget)
    {
        // Returns the atomized type of expr. A kind-2 node type goes through applyDataOn. A kind-2
        // non-node type stays as it is and clears the atomize flag. Other kinds are atomized item
        // by item into a new prime choice by calculateFnData. With useRewriteTarget false, the
        // flag goes to expr itself; constructor names use this.
        FSType
            type = typeOf (expr);
        Expr
            modeHolder = (useRewriteTarget ? rewriteTarget (expr) : expr);

        // clearAtomizeFlag is called whenever atomizing changes nothing: empty, none or atomic input, or
        // when calculateFnData reports so.
        if (type.isEmpty () || type.isNone ())
        {
            modeHolder.clearAtomizeFlag ();
            return type;
        }

        FSType 
            result = null;
        if (type.getKind () == 2)
        {
            if (((OXMLSequenceType)type).isNode ())
            {
                result = FSTypeUtil.applyDataOn ((OXMLSequenceType)type);
            }
            else
            {
                modeHolder.clearAtomizeFlag ();
                result = type;
            }
        }
        else 
        {
            result = StateHelper.newPrimeChoiceType ();
                                
            if (FSTypeUtil.calculateFnData (type, (FSPrimeChoiceType)result))
            {
                modeHolder.clearAtomizeFlag ();
            }
        }
        return result;
    }

    public final void visitTypeOperation (TypeOperation operation)
    {
        // Chooses by getKind(). Kind 1 checks the operand against the target type, kinds 2 and 3
        // atomize it first, kind 4 may drop the operation, and kind 5 types case branches. Kinds
        // outside 1 to 5 set no type here.
        FSType
            operandType = typeOf (operation.children[0]);

        switch (operation.getKind ())
        {
        case 1:
            {
                int instance;
                // A decided check is folded to true() or false(). A definite "no" is not folded
                // while FLAG_IN_FUNCTION_BODY is set.
                if ((instance = operandType.instanceOf (operation.targetType)) == 0)
                {
                    replaceWithBoolean( operation, true );
                    return;
                }
                if( !hasFlag(FLAG_IN_FUNCTION_BODY) && (instance == 1) )
                {
                    replaceWithBoolean( operation, false );
                    return;
                }
                // An undecided check, or a definite "no" inside a function body, stays as a
                // run-time xs:boolean.
                operation.setType( OXMLSequenceType.TBOOLEAN );
                return;
            }
        case 2:
            {
                FSType atomized;
                if ((atomized = atomizedType (operation.children[0])).isEmpty ())
                {
                    // An empty operand raises XPTY0004 when the target quantifier is 1, and
                    // empties the expression when it is 2; other quantifiers continue.
                    // FSTypeUtil.castable answers 0, 1 or 2 for the operand against the target,
                    // and the result is the target type.
                    switch (operation.targetType.quantifier ())
                    {
                    case 1:
                        raiseType ();
                        break;
                    case 2:
                        replaceWithEmpty (operation);
                        return;
                    default:
                        break;
                    }
                }
                checkCode (FSTypeUtil.castable (atomized, operation.targetType), operation.children[0]);
                operation.setType (operation.targetType);
                return;
            }
        case 3:
            {
                FSType atomized;
                if ((atomized = atomizedType (operation.children[0])).isEmpty ())
                {
                    // An empty operand is statically false for target quantifier 1 and statically
                    // true for 2. Otherwise the result is xs:boolean.
                    switch (operation.targetType.quantifier ())
                    {
                    case 1:
                        replaceWithBoolean( operation, false );
                        return;
                    case 2:
                        replaceWithBoolean( operation, true );
                        return;
                    default:
                        break;
                    }
                }
                operation.setType (OXMLSequenceType.TBOOLEAN);
                return;
            }
        case 4:
            {
                int matches;
                // A definite match makes the operation redundant, so it is replaced by its operand
                // after its single flag is cleared. A definite mismatch raises XPTY0004. Either
                // way the type is the operand's.
                if ((matches = operandType.instanceOf (operation.targetType)) == 0)
                {
                    operation.clearSingleFlag ();
                    replace (operation, operation.children[0]);
                }
                else if (matches == 1)
                {
                    raiseType ();
                }
                operation.setType( operandType );
                return;
            }
        case 5:
            {
                // children[0] is the operand. Each case variable's declared type is compared with
                // the operand type, and only the return expressions of branches that can still be
                // chosen are typed. operation.type stays null until a definite match sets it,
                // which the default handling below tests.
                FSChoiceType
                    choice = null;
                int
                    ii;

                // Children alternate between case variables and their return expressions
                for (ii = 1; ii < operation.children.length-2; ii+=2)
                {
                    int caseMatch;

                    // The first definite match ends the choice, and later branches are not typed.
                    // Definite mismatches drop out, and undecided branches join the choice.
                    if ((caseMatch = operandType.instanceOf (((VariableRef)operation.children[ii]).getDefinedSequenceType ())) == 0)
                    {
                        if (choice == null)
                        {
                            operation.setType( typeOf (operation.children[ii+1]));
                            return;
                        }
                        choice.addType( typeOf (operation.children[ii+1]));
                        operation.setType( choice );
                        return;
                    }
                    if (caseMatch == 2)
                    {
                        if (choice == null)
                        {
                            choice = StateHelper.newChoiceType();
                        }
                        choice.addType( typeOf (operation.children[ii+1]));
                    }
                }

                if (operation.type == null)
                {
                    // A default variable exists when a child is left before the default
                    // expression. Children [op, v1, r1, dv, dr] end the loop with ii = 3 < 4, so
                    // dv takes the operand type. [op, v1, r1, dr] end with ii = 3, which is not
                    // less than 3.
                    if( ii < operation.children.length - 1 )
                    {
                        VariableRef defaultVar = ((VariableRef)operation.children[ii]);
                        defaultVar.setType( operandType );
                    }

                    // The default's type joins the undecided branches in the choice, or stands
                    // alone when no branch was undecided.
                    FSType defaultType = typeOf (operation.children[operation.children.length-1]);

                    if (choice == null)
                    {
                        operation.setType (defaultType);
                        return;
                    }

                    choice.addType( typeOf (operation.children[operation.children.length-1]));
                    operation.setType( choice );
                }
                break;
            }
        default:
            break;
        }
    }

    // ---------------------------------------------------------------------------------
    // and, or, not: each operand needs an effective boolean value
    public final void visitLogicalExpr (LogicalExpr node)
    {
        // Each operand is checked for an effective boolean value and its static value is recorded,
        // but the expression itself is not folded.
        for (int ii = 0; ii < node.children.length; ++ii)
        {
            ebvCheck (typeOf (node.children[ii]), node.children[ii]);
        }
        node.setType (OXMLSequenceType.TBOOLEAN);
    }

    // if (c) then a else b: the condition needs an effective boolean value, the result is either
    // branch
    public final void visitCase (Case node)
    {
        // The result is a choice of both branches, even when the condition's value is known
        // statically.
        ebvCheck (typeOf (node.children[0]), node.children[0]);
        FSChoiceType branches = StateHelper.newChoiceType (2);
        branches.addType (typeOf (node.children[1]));
        branches.addType (typeOf (node.children[2]));
        node.setType (branches);
    }

    public final void visitExistsExpr (ExistsExpr node)
    {
        // The operand is typed only for its own checks and rewrites; the result is a single
        // xs:boolean.
        typeOf (node.children[0]);
        node.setType (OXMLSequenceType.TBOOLEAN);
    }

    // validate gives one document or element node
    public final void visitValidateExpr (ValidateExpr node)
    {
        typeOf (node.children[0]);
        node.setType (OXMLSequenceType.NODE_ONE);
    }

    public final void visitExternalDataSrc (ExternalDataSrc node)
    {
        // Children are typed for their own checks, and the result is item()*.
        typeChildren (node);
        node.setType (OXMLSequenceType.ITEM_ZERO_OR_MORE);
    }

    public final void visitEmptyExpr (EmptyExpr node)
    {
        // Children are typed for their own checks, and the result is item()*.
        typeChildren (node);
        node.setType (OXMLSequenceType.ITEM_ZERO_OR_MORE);
    }

    private void typeChildren (Expr node)
    {
        if (node.children != null)
        {
            for (int ii = 0; ii < node.children.length; ++ii)
            {
                typeOf (node.children[ii]);
            }
        }
    }

    // "..": like the parent axis, an element or a document node
    public final void visitParentExpr (ParentExpr node)
    {
        if (state.getContextType () == null)
        {
            raiseNoContext ();
        }
        FSChoiceType parentChoice = StateHelper.newChoiceType( 2 );
        // Without a schema the element branch is untyped.
        parentChoice.addType( state.getSchema () == null ?
                              OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_ONE :
                              OXMLSequenceType.ELEMENT_ZERO_OR_ONE );
        parentChoice.addType( OXMLSequenceType.DOCUMENT_ZERO_OR_ONE );
        node.setType( parentChoice );
    }

    // A bare name is the step child::name: elements of the context
    public final void visitNameStep (NameStep node)
    {
        if (state.getContextType () == null)
        {
            raiseNoContext ();
        }
        // The name is not matched against the context or the schema; the type is any elements,
        // untyped without a schema.
        node.setType( state.getSchema () == null ?
                      OXMLSequenceType.ELEMENT_UNTYPED_ZERO_OR_MORE :
                      OXMLSequenceType.ELEMENT_ZERO_OR_MORE );
    }

    public final FSType typeIteration (ForPlan op)
    {
        // Types one iteration clause. The bound variable takes the operand's item type, or the
        // declared type when the items do not definitely match it; a definite mismatch raises
        // XPTY0004 through checkCodeReset. Position variables are visited. The result is the
        // constant with primitive id 1 and the operand's quantifier, or quantifier 1 when nothing
        // is bound.
        FSType
            operandType;

        int quantifier = 1;

        VariableRef
            binding;
        OXMLSequenceType
            sequenceType;

        // The bound variable gets the item type, or the declared type unless the items definitely
        // match it. A definite mismatch raises XPTY0004; an empty operand binds nothing to check.
        if( (binding = op.getVariableBinding()) != null )
        {
            sequenceType = binding.getDefinedSequenceType();
            operandType = typeOf (op.operand);
            FSType itemType = primeType (operandType);
            
            // An empty operand binds nothing, so there is nothing to check; the operand is reset
            // and the variable gets the operand's prime type.
            if (sequenceType != null && !operandType.isEmpty ())
            {
                int instance = itemType.instanceOf (sequenceType);

                checkCodeReset (instance, op.operand);

                if( instance == 0 )
                {
                    binding.setType( itemType );
                }
                else
                {
                    binding.setType( sequenceType );
                }
            }
            else
            {
                op.operand.reset ();
                binding.setType( itemType );
            }
            quantifier = operandType.quantifier();
        }

        VariableRef[]
            positionBindings;
        if ((positionBindings = op.getPositionBindings()) != null)
        {
            for (int ii = 0; ii < positionBindings.length; ++ii)
            {
                positionBindings[ii].acceptVisitor (this);
            }
        }

        return OXMLSequenceType.getConstantType (quantifier, 1);
    }

    public final FSType typeFlwor (BindingExpr clauses)
    {
        // Builds the quantifier of the tuple stream: starting from 1, each clause's static type
        // quantifier is combined in under mode 2. With quantifier 1 the return type is used as is;
        // otherwise its quantifier is combined with the tuple quantifier under mode 2.
        int
            quantifier = 1;
        FSType
            tupleIterations;

        if (clauses.children != null)
        {
            for( int ii=0; ii < clauses.children.length; ++ii )
            {
                quantifier = FSTypeUtil.calculateQuantifier
                    (quantifier, 
                     clauses.children[ii].getStaticType (this).quantifier (),
                     2);
            }
        }

        Expr 
            where;
        if( (where = clauses.getWhereExpr()) != null )
        {
            // A where clause must have an effective boolean value. If it is statically true,
            // resetExpr is called. Otherwise it may drop tuples, so the quantifier is combined
            // with 2.
            ebvCheck( typeOf( where ), where );

            if( where.isStaticallyTrue() )
            {
                clauses.resetExpr();
            }
            else
            {
                quantifier = FSTypeUtil.calculateQuantifier( quantifier, 2, 2 );            
            }
        }

        tupleIterations = typeOf (clauses.getReturnExpr ());

        if (quantifier == 1)
        {
            return tupleIterations;
        }
        return withQuantifier( tupleIterations, FSTypeUtil.calculateQuantifier
                             (tupleIterations.quantifier (), quantifier, 2) );
    }

    public final void visitFunctionDefn (FunctionDefn definition)
    {
        // Implemented functions are skipped. The body is typed with FLAG_IN_FUNCTION_BODY set,
        // which stops a definitely failing instance check from being folded to false() there. A
        // declared return type checks the body the way an argument is checked. Otherwise the
        // body's type is recorded as the definition's schema type, which visitFunctionCall then
        // uses as the call's type.
        if (definition.isImplemented())
        {
            return;
        }
        setFlag(FLAG_IN_FUNCTION_BODY);

        Expr
            body = definition.getBody ();
        OXMLSequenceType
            sequenceType;
        if ((sequenceType = definition.getSequenceType()) != null)
        {
            argumentType (sequenceType, body);
        }
        else 
        {
            definition.setSchemaType( typeOf (body) );
        }
        clearFlag(FLAG_IN_FUNCTION_BODY);
    }
    
    private void replaceWithEmpty( Expr origin )
    {
        // Replaces origin with a childless sequence typed empty and statically false. origin gets
        // the same type, because the parent reads the type from the node it visited, which is now
        // detached.
        AlternativeExpr 
            empty = new AlternativeExpr( null );
        empty.setType (OXMLSequenceType.EMPTY_SEQUENCE);
        
        empty.setStaticValue (false);
        origin.setType (empty.type);

        replace (origin, empty);
    }
    
    private void replaceWithBoolean( Expr origin, boolean value )
    {
        // Replaces origin with a zero-argument call to fn:true or fn:false from the built-in
        // library, typed xs:boolean. origin keeps the same type and static value for its parent.
        // boolConstant later recognizes these calls by the identity of the library function.
        String
            functionName = value ? "true" : "false";
        FunctionDefn 
            definition = new FunctionDefn
                ( functionName, 
                  "http://www.w3.org/2005/xpath-functions",
                  FNFunctionLibrary.getInstance().getFunction( functionName, 0) );

        FunctionCall
            call = new FunctionCall( definition, null );

        call.setType ( OXMLSequenceType.TBOOLEAN );

        origin.setType (call.type);
        origin.setStaticValue (value);
        replace (origin, call);
    }
    
    // 0 for a call to true(), 1 for a call to false(), 2 otherwise
    private static int boolConstant( Expr expr )
    {
        if (expr instanceof FunctionCall)
        {
            FunctionCall 
                call = (FunctionCall)expr;
            FunctionDefn 
                definition = call.getDefinition ();

            OXMLFunction 
                function;
            if ((function = definition.getFunction ()) != null)
            {
                // Identity comparison: only the library's own zero-argument true and false
                // function objects count.
                if( function == FNFunctionLibrary.getInstance().getFunction ("true", 0) )
                {
                    return 0;
                }
                else if (function == FNFunctionLibrary.getInstance().getFunction ("false", 0))
                {
                    return 1;
                }
            }
        }
        return 2;
    }
    
    private FSType typeOf (Expr subExpr)
    {
        // A typed node is not visited again here; visit methods that call acceptVisitor directly
        // do revisit. The type is read from subExpr itself, even if its visit replaced it in the
        // tree.
        if (subExpr.type == null)
        {
            subExpr.acceptVisitor (this);
        }
        return subExpr.getType ();
    }

    // Puts the replacement in the origin's place and remembers both
    private void replace (Expr origin, Expr replacement)
    {
        rewrittenExpr = origin;
        // Only the latest rewrite is remembered; replaceInParent's result becomes pendingRewrite.
        pendingRewrite = origin.replaceInParent (replacement);
    }

    // A detached expression has been replaced by the pending rewrite
    private Expr rewriteTarget (Expr expr)
    {
        // An expression swapped out of the tree during its own visit has no parent, so mode bits
        // go to the replacement held in pendingRewrite. A root without a parent, such as a
        // function body, keeps its own bits.
        if ((expr.parent != null) || (expr != rewrittenExpr))
        {
            // For example, after a visit replaces a call by its argument and detaches the call,
            // rewriteTarget(call) returns pendingRewrite.
            return expr;
        }
        return pendingRewrite;
    }

    private void resetRewriteTarget (Expr expr)
    {
        // Resets the node in place of expr, which may be its replacement.
        rewriteTarget (expr).reset ();
    }

    private FSType primeType (FSType sequenceType)
    {
        FSType
            type;
        
        // A type that never yields a value, such as that of fn:error(), stays none. Otherwise the
        // cached prime is used when there is one, or a fresh prime choice with quantifier 1.
        if (sequenceType.isNone ())
        {
            return FSType.NoneType;
        }
        if ((type = sequenceType.prime ()) == null)
        {
            type = StateHelper.newPrimeChoiceType ();
            sequenceType.calculatePrime ((FSPrimeChoiceType)type);
            ((FSPrimeChoiceType)type).setQuantifier (1);
        }
        
        return type;
    }

    private FSType withQuantifier (FSType child, int newQuantifier)
    {
        // Returns the item type of child with a new quantifier. Kind 2 yields a fresh sequence
        // type unless the quantifier is unchanged. Kind 6 has its quantifier set on the prime
        // object itself, which can be child's cached prime. Kind 1 is returned as is, and other
        // kinds give null.
        FSType
            type = primeType( child );
        
        switch (type.getKind ())
        {
        case 2:
            if (newQuantifier == type.quantifier ())
            {
                return type;
            }
            return OXMLSequenceType.createSequenceType( (OXMLSequenceType)type, newQuantifier );

        case 6:
            ((FSPrimeChoiceType)type).setQuantifier (newQuantifier);
            return type;

        case 1:
            // none has no items to count
            return type;
            
        default:
            break;
        }
        
        return null;
    }

    private FSType normalizeType (FSType type)
    {
        // Kinds 1, 2 and 6 are returned unchanged. Kinds 3, 4 and 5 become the prime choice of
        // their items, with the original quantifier copied onto it. Other kinds give null.
        switch (type.getKind ())
        {
        case 1:
        case 2:
        case 6:
            return type;

        case 3:
        case 4:
        case 5:
            FSPrimeChoiceType
                primeChoice = (FSPrimeChoiceType)primeType( type );
            primeChoice.setQuantifier (type.quantifier ());
            return primeChoice;

        default:
            break;
        }
        return null;
    }
}
