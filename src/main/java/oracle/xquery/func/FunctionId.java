package oracle.xquery.func;

public class FunctionId {
    public FunctionId(String namespace, String localName, int arity) {
        this.namespace = namespace;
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

    public final String getNamespace() {
        return namespace;
    }

    public final String getLocalName() {
        return localName;
    }

    /**
     * The namespace is left out of the hash; ids equal under equals always share localName and arity,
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
        // A null namespace matches only null.
        if (namespace != null) {
            if (!namespace.equals(fid.namespace)) {
                return false;
            }
        } else {
            if (fid.namespace != null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gives "namespace:name" with a namespace, otherwise just "name".
     */
    public String toString() {
        String str = localName;
        if (namespace != null) {
            StringBuffer buf = new StringBuffer();
            buf.append(namespace).append(':').append(localName);
            str = buf.toString();
        }
        return str;
    }

    private String namespace;
    private String localName;
    private int arity;
}
