package oracle.xquery.exec;

// Prints trace messages whose level does not exceed the configured level.
public final class Trace
{
    static Trace instance = new Trace();
    private Trace() {}
    
    private int level = 0;
    
    private static void print(int lev, String s)
    {
        // Messages print only when their level is at or below the configured level. Level 0 shows
        // only level-0 and negative messages.
        if (lev <= instance.level)
        System.out.print(s + "\n");
    }
    
    public static void log(int lev, Object obj, String s)
    {
        print(lev, obj.getClass().getName() + ":" + 
        String.valueOf(obj.hashCode()) + ":" + s);
    }
    
}
