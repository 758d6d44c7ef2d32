package oracle.xquery.parser;

/**
 * Tokens are stored in a linked list.
 */
public final class Token {
    
    public    int type;
    public    int subtype;
    public    int flags;
    public String text;
    public    Token          next;

    @Override
    public final String toString() {
    	return text;
    }       

    /**
     * The argument is ignored, and every field of the returned token keeps its default value.
     */
    public static final Token create(int t) {
        Token token = new Token();
        return token;
    }       
}
