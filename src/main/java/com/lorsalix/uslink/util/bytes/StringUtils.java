/*
 * Provides null-tolerant string helpers for comparing, padding, splitting, number parsing and
 * character checks, plus an Android input filter. The methods are independent static functions;
 * the only shared state is EMOJI_FILTER, whose single compiled pattern serves every user of that
 * field. Most helpers treat null as a value instead of throwing: equality and comparison rank it
 * before any string, the parsers fall back to a default, and padding and splitting return null.
 */
package com.lorsalix.uslink.util.bytes;

import android.text.InputFilter;
import android.text.Spanned;

import com.lorsalix.uslink.core.Asserts;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串工具类
 *
 */
public class StringUtils
{
    public static boolean equalsSafe(String str1, String str2)
    {
        // Two nulls are equal, and a null never equals a non-null string.
        if(str1 == null && str2 == null)
        {
            return true;
        }

        if(str1 == null && str2 != null)
        {
            return false;
        }

        if(str1 != null && str2 == null)
        {
            return false;
        }

        return str1.equals(str2);
    }

    public static boolean equalsIgnoreCaseSafe(String str1, String str2)
    {
        if(str1 == null && str2 == null)
        {
            return true;
        }

        if(str1 == null && str2 != null)
        {
            return false;
        }

        if(str1 != null && str2 == null)
        {
            return false;
        }

        return str1.equalsIgnoreCase(str2);
    }

    public static boolean isNullOrEmpty(String str)
    {
        return str == null || str.isEmpty();
    }

    public static String padLeft(String strInput, int iLen, String padStr)
    {
        // Input and pad must be non-empty and iLen positive, or the result is null; an input
        // already at or past iLen is returned unchanged, never cut.
        if(isNullOrEmpty(strInput))
            return null;

        if(iLen <= 0)
            return null;

        if(isNullOrEmpty(padStr))
            return null;

        if(strInput.length() >= iLen)
        {
            return strInput;
        }

        int iNum = iLen - strInput.length();

        // The pad is added only whole, so the shortfall must be a multiple of its length:
        // padLeft("7", 3, "0") gives "007", but a two-character pad with a shortfall of 3 gives
        // null.
        if(iNum % padStr.length() != 0)
            return null;

        iNum = iNum / padStr.length();

        String strRet = strInput;
        for (int t = 0; t < iNum; t++)
        {
            strRet = padStr + strRet;
        }

        return strRet;
    }

    public static String padRight(String strInput, int iLen, String padStr)
    {
        if(isNullOrEmpty(strInput))
            return null;

        if(iLen <= 0)
            return null;

        if(isNullOrEmpty(padStr))
            return null;

        if(strInput.length() >= iLen)
        {
            return strInput;
        }

        int iNum = iLen - strInput.length();

        // The multiple rule is the same as in padLeft; padRight("ab", 6, "xy") appends "xy" twice,
        // giving "abxyxy".
        if(iNum % padStr.length() != 0)
            return null;

        iNum = iNum / padStr.length();

        String strRet = strInput;
        for (int t = 0; t < iNum; t++)
        {
            strRet = strRet + padStr;
        }

        return strRet;
    }

    public static int compareStrings(String s1, String s2, boolean bIgnoreCase)
    {
        // null sorts before any string and equals only null, so a sort using this places nulls
        // first.
        if(s1 == null && s2 != null)
        {
            return -1;
       }

        if(s1 != null && s2 == null)
        {
            return 1;
        }

        if(s1 == null && s2 == null)
        {
            return 0;
        }

        if(bIgnoreCase)
        {
            return s1.compareToIgnoreCase(s2);
        }

        return s1.compareTo(s2);
    }

    /**
     * 在str1中查找指定的字符串str2，如果查找不到返回-1
     * @param str1 输入字符串1
     * @param str2 输入字符串2
     * @param bIgnoreCase 是否忽略大小写
     * @return 返回查找的位置
     */
    public static int indexOfString(String str1, String str2, boolean bIgnoreCase)
    {
        Asserts.check(str1 != null);
        if(str1 == null)
            return -1;

        Asserts.check(str2 != null);
        if(str2 == null)
            return -1;

        if(bIgnoreCase)
        {
            // Lower-casing both strings with the default locale lets plain indexOf do the
            // case-insensitive search.
            str1 = str1.toLowerCase();
            str2 = str2.toLowerCase();
        }

        return str1.indexOf(str2);
    }

    /**
     * 根据指定的字符串分割字符串
     * @param str 要分割的字符串
     * @param splitStr 分割字符串
     * @return 返回分割后的字符串数组，若输入为null返回null
     */
    public static String[] split(String str, String splitStr)
    {
        String[] strArr = new String[0];

        if(str == null)
            return null;
        if(splitStr == null)
            return null;

        // A string shorter than the separator, or equal to it, gives an empty array; one without
        // the separator gives a single-element array holding the string.
        if(str.length() < splitStr.length())
            return strArr;

        if(str.equals(splitStr))
            return strArr;

        if(str.indexOf(splitStr) == -1)
        {
            strArr = new String[1];
            strArr[0] = str;
            return strArr;
        }

        int iFrom = 0;
        int iCount = 0;
        int iPos;
        // The first pass counts non-overlapping separators to size the array, treating each as a
        // boundary.
        while (( iPos = str.indexOf(splitStr, iFrom)) != -1)
        {
            iCount++;
            iFrom = iPos + splitStr.length();
        }

        int iEnd = str.length();
        int iFront = 0;

        // A trailing separator produces no empty last piece: "a,b," with "," counts 2 separators,
        // moves the end to 3 and leaves 1 boundary, giving ["a","b"].
        if(iFrom == iEnd)
        {
            iEnd = iEnd - splitStr.length();
            iCount--;
        }

        // A leading separator likewise produces no empty first piece, so ",a" gives ["a"]; empty
        // pieces between adjacent separators are kept, so "a,,b" gives ["a","","b"].
        if(str.indexOf(splitStr) == 0)
        {
            iFront = splitStr.length();
            iCount--;
        }

        strArr = new String[iCount + 1];
        int i;
        // The second pass cuts at each counted separator from iFront, and the piece after the last
        // one runs to iEnd.
        for(i = 0; i < iCount; i++)
        {
            iPos = str.indexOf(splitStr, iFront);
            strArr[i] = str.substring(iFront, iPos);
            iFront = iPos + splitStr.length();
        }

        strArr[iCount] = str.substring(iFront, iEnd);

        return strArr;
    }

    public static String trimDecimals(String strVal, int decimals)
    {
        // Any exponent form, with 'E' or 'e', is replaced by zero written with the requested
        // decimals: with 2 it becomes "0.00" and with 0 it becomes "0".
        int iIndex = strVal.indexOf("E");
        if (iIndex == -1)
        {
            iIndex = strVal.indexOf("e");
        }

        if (iIndex != -1)
        {
            String newStr = "0";
            for (int i = 0; i < decimals; i++)
            {
                if (newStr.equals("0"))
                {
                    newStr = newStr + ".";
                }
                newStr += "0";
            }
            return newStr;
        }

        int dot = strVal.indexOf(".");
        if (dot == -1)
        {
            return strVal;
        }

        // Digits are cut, not rounded, and never added: "3.14159" gives "3.14" with 2 and "3" with
        // 0, while "3.1" with 3 stays "3.1".
        if (decimals == 0)
        {
            strVal = strVal.substring(0, dot);
        }
        else if (strVal.length() - dot - 1 > decimals)
        {
            strVal = strVal.substring(0, dot + 1 + decimals);
        }
        return strVal;
    }

    public static int toIntOrDefault(Object str, int defVal)
    {
        if (str == null || str.toString().isEmpty())
        {
            return defVal;
        }
        try
        {
            // Whole-number text parses here. Otherwise the Double pass takes "3.9" as 3 (truncated
            // toward zero) and "1e3" as 1000, and values beyond int range saturate at
            // Integer.MAX_VALUE or MIN_VALUE. Text neither pass accepts gives defVal.
            return Integer.valueOf(str.toString());
        }
        catch (Exception ex)
        {
        }
        try
        {
            return Double.valueOf(str.toString()).intValue();
        }
        catch (Exception ex)
        {
        }
        return defVal;
    }

    public static long toLongOrDefault(Object str, long defVal)
    {
        if (str == null || str.toString().isEmpty())
        {
            return defVal;
        }
        try
        {
            // This is the same two-step parse as toIntOrDefault, with the Double fallback narrowed
            // to long.
            return Long.valueOf(str.toString());
        }
        catch (Exception ex)
        {
        }
        try
        {
            return Double.valueOf(str.toString()).longValue();
        }
        catch (Exception ex)
        {
        }
        return defVal;
    }

    public static double toDoubleOrDefault(Object str, double defVal)
    {
        if (str == null || str.toString().isEmpty())
        {
            return defVal;
        }
        try
        {
            // Double.valueOf also accepts forms such as "NaN", "Infinity" and a trailing 'd', and
            // returns those values instead of the default.
            return Double.valueOf(str.toString());
        }
        catch (Exception ex)
        {
        }
        return defVal;
    }

    /**
     * 判断字符串是否含有无效的XML字符，有则返回true
     * @param text 字符串
     * @return   是否含有无效的XML字符
     */
    public static boolean hasInvalidXmlChar(String text)
    {
        // Checks UTF-16 units one at a time and stops at the first rejected one; a null text
        // throws.
        int iLength = text.length();

        for(int i = 0; i < iLength; i++)
        {
            char ch = text.charAt(i);

            if(!isValidXmlChar(ch))
                return true;
        }

        return false;
    }

    public static char toLowerCaseChar(char ch)
    {
        // Only ASCII A–Z is mapped, regardless of locale; every other character comes back
        // unchanged.
        if(ch >= 'A' && ch <= 'Z')
        {
            return (char)(ch - 'A' + 'a');
        }

        return ch;
    }

    public static char toUpperCaseChar(char ch)
    {
        if(ch >= 'a' && ch <= 'z')
        {
            return (char)(ch - 'a' + 'A');
        }

        return ch;
    }

    private static boolean isValidXmlChar(char ch)
    {
        // Accepts tab, LF, CR and the listed ranges. Other controls below 0x20, U+FFFE, U+FFFF and
        // surrogate units U+D800–U+DFFF are rejected, so text holding any surrogate pair counts as
        // invalid.
        if(ch == 0x0009 ||
                ch == 0x000A ||
                ch == 0x000D ||
                (ch >= 0x0020 && ch <= 0xD7FF) ||
                (ch >= 0xE000 && ch <= 0xFFFD) ||
                (ch >= 0x10000 && ch <= 0x10FFFF))
        {
            return true;
        }

        return false;
    }

    public static InputFilter EMOJI_FILTER = new InputFilter()
    {
        // Matches one surrogate pair whose high unit is U+D83C or U+D83D, or a single unit in
        // U+2600–U+27FF.
        private Pattern pattern = Pattern.compile("[\uD83C\uDC00-\uD83C\uDFFF]|[\uD83D\uDC00-\uD83D\uDFFF]|[\u2600-\u27FF]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // The whole source is searched, not only start..end. Under InputFilter, returning ""
            // drops the inserted text and returning null keeps it as is.
            Matcher matcher = pattern.matcher(source);

            if (matcher.find())
            {
                return "";
            }

            return null;
        }
    };
}
