package oracle.xquery;

/**
 * Utility class for serial numbering threads
 */

public class ThreadSerialNum {

    /*************************************************************************
     * Fields                                                                *
     *************************************************************************/
    private static ThreadLocal threadNum = null;
    private static int counter = 0;

    static {
        threadNum = new ThreadLocal() {
                protected final synchronized Object initialValue() {
                    return new Integer(counter++);
                }
            };
    }

    /*************************************************************************
     * Utility Methods                                                       *
     *************************************************************************/

    public static int getNextNum() {
        return ((Integer)threadNum.get()).intValue();
    }

}
