package oracle.xquery;

public class Configuration {

    int flags = 0;
    
    public boolean getLazyDom() {
        // 0x20 is the lazy DOM flag
        return hasFlag(0x0020);
    }

    /**
     * True only when every bit of the mask is set, so a mask of 0 always passes.
     */
    final boolean hasFlag (int flag) {
        return ((flags & flag) == flag);
    }
}
