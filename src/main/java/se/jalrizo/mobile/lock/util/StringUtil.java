package se.jalrizo.mobile.lock.util;

import java.util.Enumeration;
import java.util.Vector;

public class StringUtil {


    /**
     * Replaces non-overlapping matches left to right. For example, replace("aaa", "aa", "b") gives
     * "ba".
     */
    public static String replace(String _text, String _searchStr, String _replacementStr)
    {
        // String buffer to store str
        StringBuffer sb = new StringBuffer();
        // Search for search
        int searchStringPos = _text.indexOf(_searchStr);
        int startPos = 0;
        int searchStringLength = _searchStr.length();
        // Iterate to add string
        while (searchStringPos != -1) {
            sb.append(_text.substring(startPos, searchStringPos))
                    .append(_replacementStr);
            startPos = searchStringPos + searchStringLength;
            searchStringPos = _text.indexOf(_searchStr, startPos);
        }
        // Append rest of the string
        sb.append(_text.substring(startPos, _text.length()));
        // Return string
        return sb.toString();
    }

    /**
     * Pads a string on the left or right with some character to get it
     * to a determined length.
     * Example:
     * <pre>
     * pad("TEST", 6, " ") -> "TEST  "
     * pad(12, 4, "0") -> "1200"
     * pad("MAN", -6, "1") -> "111MAN"
     * </pre>
     *
     * @param str
     * @param padlen
     * @param pad
     * @return String
     */
    public static String pad(Object str,int padlen,String pad)
    {
        String padding=new String();
        // The sign of padlen picks the side. len counts repetitions of pad, so a longer pad
        // overshoots: pad("ab", 4, "xy") gives "abxyxy".
        int len=Math.abs(padlen)-str.toString().length();
        // Strings already at or past the target length come back whole, never truncated.
        if(len<1){return str.toString();}

        for(int i=0;i<len;i++){padding+=pad;}

        if(padlen<0){return padding+str;}else{return str+padding;}
    }

    /**
     * Joins the elements with the delimiter, skipping null elements after the first.
     */
    public static String join(Vector s, String delimiter) {
        StringBuffer buffer = new StringBuffer();

        Enumeration e = s.elements();
        while (e.hasMoreElements()) {
            // The first element is appended even when null. The inner loop consumes the rest, so
            // the outer loop runs at most once. An empty vector gives "".
            buffer.append(e.nextElement());
            while(e.hasMoreElements())
            {
                final Object element = e.nextElement();
                if (element!=null) {
                    buffer.append(delimiter);
                    buffer.append(element);
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Last element first. Nulls are kept and appended as "null".
     */
    public static String joinReverse(Vector s, String delimiter) {
        StringBuffer buffer = new StringBuffer();
        for (int i = s.size() - 1; i >= 0;) {
            buffer.append(s.elementAt(i--));
            while(i>=0)
            {
                buffer.append(delimiter);
                buffer.append(s.elementAt(i--));
            }
        }
        return buffer.toString();
    }
    
    /**
     * Trims the input first; blank input gives an empty array. A trailing separator adds no empty
     * field, but inner empty fields stay: "a,,b" gives {"a", "", "b"} and "a, b," gives {"a",
     * "b"}.
     */
    public static String[] split(String str, char c) {
        //remove white space
        String s = str.trim();
        
        if (s.length() == 0) {
            return new String[0];
        }
        
        int len = s.length();
        int size = 1;
        
        for (int i = 0; i < len; i++) {
            if (c == s.charAt(i)) {
                //avoid null string
                if (i != len - 1) {
                    size++;
                }
            }
        }
        
        String[] arr = new String[size];
        
        int from = 0, last = 0;
        
        int count = 0;
        for (int i = 0; i < len; i++) {
            if (c == s.charAt(i)) {
                last = i;
                arr[count++] = s.substring(from, last).trim();
                from = last + 1;
            }
        }
        
        // A one-character string leaves last at 0, which equals len - 1. The len == 1 test keeps
        // that character from being dropped when it is not the separator.
        if ((len == 1 && count == 0) || last != len - 1) {
            arr[count++] = s.substring(from, len);
        }
        
        return arr;
    }

        public static boolean contains(String source, String key) {
            // Only source is lowercased, so key must already be lowercase to match. A null source
            // gives false.
            return source != null && source.toLowerCase().indexOf(key) != -1;
        }

        public static String limit(String src, int maxLen) {
            return src.substring(0, Math.min( src.length(), maxLen) );
        }

    public static String getClassName(String fullClassName)
    {
        // With no dot, lastIndexOf is -1 and the whole name is returned.
        int lastDotIndex = fullClassName.lastIndexOf('.');
        return fullClassName.substring(lastDotIndex + 1);
    }

    public static String getClassName(Class c)
    {
        String fullClassName = c.getName();
        return getClassName(fullClassName);
    }
}
