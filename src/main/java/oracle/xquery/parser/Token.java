package oracle.xquery.parser;

/**
 * Tokens are stored in a linked list.
 */
public final class Token {
    
    public    int type;
    public    int subtype;
    public    int flags;
    public String text;
    // Position of the first character in the query text, both counted from 1
    public    int line;
    public    int column;
    public    Token          next;

    @Override
    public final String toString() {
    	return text;
    }       

    /**
     * Returns a new token of the given type; the other fields keep their default values.
     */
    public static final Token create(int t) {
        Token token = new Token();
        token.type = t;
        return token;
    }       
}
