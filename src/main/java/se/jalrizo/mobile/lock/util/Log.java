/*
 * Debug logging that forwards every non-null message to EventLog. When enabled, it also keeps the
 * first 20 characters of each message in a static buffer. That buffer is discarded once it grows
 * past 2100 characters. Helpers format byte arrays and single byte values as lowercase hex.
 */
package se.jalrizo.mobile.lock.util;

import se.dravavia.tesmobile.log.EventLog;

public class Log {

    public static boolean isLoggingToStringBufferEnabled=false;

    /**
     * Shared by all callers through the static methods; flushLog replaces it with a new buffer
     * rather than clearing it.
     */
    static StringBuffer sb=new StringBuffer();

    public static void flushLog() {
        sb= new StringBuffer();
        System.gc();
    }

    public static String getAndFlushLog() {
        String s=sb.toString();
        flushLog();
        return s;
    }


    public static void debug(String txt)
    {       
        if ( txt!=null ) {
            if (isLoggingToStringBufferEnabled) {
                // The size check runs before appending, so the buffer can exceed 2100 by one entry
                // of at most 21 characters.
                if (sb.length()>2100) {
                    flushLog();
                }
                sb.append( limit(txt,20) ).append('\n');
            }

            EventLog.add(txt);
        }
    }

    private static String limit(String src, int maxLen) {
        return src.substring(0, Math.min( src.length(), maxLen) );
    }

    static public void debug(String msg, byte[] buffer) {
        debug(msg + " " + Log.toHex(buffer));
    }



    private final static char[] HEX_CHARS = "0123456789abcdef".toCharArray();
    private static final String toHex(byte[] hash) {
        char[] buf = new char[hash.length * 2];
        int x = 0;
        for (int i = 0; i < hash.length; i++) {
            // Each byte becomes two characters, high nibble first; masking after >>> handles
            // negative bytes, so (byte)0xA0 gives "a0".
            buf[x++] = HEX_CHARS[(hash[i] >>> 4) & 0xf];
            buf[x++] = HEX_CHARS[hash[i] & 0xf];
        }
        return new String(buf);
    }

    public static void debugByte(int i) {
        // The values 0xc0, 0xc1 and 0x7d are logged as the SOF, EOF and ESC markers; any other
        // value is logged as " 0x" plus the two hex digits of bits 0 to 7, because higher bits are
        // masked off.
        if( i==0xc0 ) {
            EventLog.add( " SOF " );
            return;
        }
        if( i==0xc1 ) {
            EventLog.add( " EOF " );
            return;
        }
        if( i==(byte)0x7d ) {
            EventLog.add( " ESC " );
            return;
        }
        char c1= Log.HEX_CHARS[ ( ( i ) >>> 4) & 0xf ];
        char c2= Log.HEX_CHARS[ ( ( i ) & 0xf ) ];

        StringBuffer sb=new StringBuffer(" 0x");
        sb.append(c1);
        sb.append(c2);
        EventLog.add(sb.toString());
    }

}
