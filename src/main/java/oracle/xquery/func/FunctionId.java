package oracle.xquery.func;

public class FunctionId {
    public FunctionId(String prefix, String localName, int arity) {
        this.prefix = prefix;
        this.localName = localName;
        this.arity = arity;
    }

    /**
     * The arity is part of the hash, so it must not change while the id is a key in a hash table.
     */
    public final void setArity(int arity) {
        this.arity = arity;
    }

    public final int getArity() {
        return arity;
    }

    public final String getPrefix() {
        return prefix;
    }

    public final String getLocalName() {
        return localName;
    }

    /**
     * The prefix is left out of the hash; ids equal under equals always share localName and arity,
     * so equal ids hash alike.
     */
    public int hashCode() {
        return localName.hashCode() + arity;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The argument must be a non-null FunctionId; the cast and the field read are unguarded.
        FunctionId fid = (FunctionId) obj;
        if (arity != fid.arity) {
            return false;
        }
        if (!localName.equals(fid.localName)) {
            return false;
        }
        // Ids match on the prefix text, not on a namespace URI; a null prefix matches only null.
        if (prefix != null) {
            if (!prefix.equals(fid.prefix)) {
                return false;
            }
        } else {
            if (fid.prefix != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives "p:name" with a prefix, otherwise just "name".
     */
    public String toString() {
        String str = localName;
        if (prefix != null) {
            StringBuffer buf = new StringBuffer();
            buf.append(prefix).append(':').append(localName);
            str = buf.toString();
        }
        return str;
    }

    private String prefix;
    private String localName;
    private int arity;
}
