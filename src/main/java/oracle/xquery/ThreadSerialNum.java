package oracle.xquery;

/**
 * Utility class for serial numbers shared by all threads
 */

public class ThreadSerialNum {

    /*************************************************************************
     * Fields                                                                *
     *************************************************************************/
    private static int counter = 0;

    /*************************************************************************
     * Utility Methods                                                       *
     *************************************************************************/

    /** A new number on every call, from any thread, so keys built from it do not collide. */
    public static synchronized int getNextNum() {
        // Post-increment, so the first call returns 0. After Integer.MAX_VALUE the next call
        // returns Integer.MIN_VALUE, because int addition wraps.
        return counter++;
    }

}
