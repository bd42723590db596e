/*
 * Treats strings as slash-separated paths and answers questions about them without touching any
 * file system. A trailing '/' marks a directory path. The normalizers turn '\' into '/' and strip
 * "./" segments through removeCurrentDirSegments, and toDirectoryPath also appends the trailing
 * slash. The root, last-segment, parent and after-root splitters scan for '/' but skip the one at
 * index 1 of a path that starts with '.', so a leading "./" stays part of the first segment. For
 * null input the string-returning methods give null and the tests give false; for empty input they
 * give "" and false.
 */
package com.lorsalix.uslink.util.bytes;

import com.lorsalix.uslink.core.Asserts;

/**
 * 定义Linux风格的路径处理规则
 *
 */
public class PathUtils
{
    /**
     * 绝对路径、相对路径都可以，此函数判断输入字符串是否是目录路径。判断依据为是否以'/'结尾
     */
    public static boolean endsWithSlash(String path)
    {
        if (path == null)
            return false;
        if (path.isEmpty())
            return false;
        // Only '/' counts, so a path ending in '\' gives false here even though it would end in
        // '/' after normalizing.
        return path.charAt(path.length() - 1) == '/';
    }

    /**
     * 绝对路径、相对路径都可以，此函数判断输入字符串是否是目录路径。判断依据为是否以'/'结尾
     */

    public static boolean isDirectoryPath(String path)
    {
        if (StringUtils.isNullOrEmpty(path))
            return false;
        char ch;
        try
        {
            ch = path.charAt(path.length() - 1);
        }
        catch(Exception e)
        {
            return false;
        }

        return (ch == '/');
    }

    /**
     * 绝对路径、相对路径都可以，此函数判断输入字符串是否是文件路径。判断依据为不以'/'结尾
     */
    public static boolean isFilePath(String path)
    {
        if (StringUtils.isNullOrEmpty(path))
            return false;
        char ch;
        try
        {
            ch = path.charAt(path.length() - 1);
        }
        catch(Exception e)
        {
            return false;
        }

        return (ch != '/');
    }

    /**
     * 判断目录路径字符串是否只含有.和/，如".../"
     */
    public static boolean isDotsOnlyPath(String path)
    {
        // The trailing '/' is required, so ".." gives false while "../", ".../" and even "/" give
        // true.
        if (!isDirectoryPath(path))
            return false;

        int iLength = path.length();
        for (int t = 0; t < iLength; t++)
        {
            char ch = path.charAt(t);

            if (ch != '.' && ch != '/')
                return false;
        }

        return true;
    }

    /**
     * 判断路径中是否含有"./"或"../"
     */
    public static boolean containsDotSlash(String path)
    {
        if (StringUtils.isNullOrEmpty(path))
            return false;
        int pos = -1;
        // Any match counts, including the "./" inside "../" and one after a name ending in a dot,
        // such as "a./".
        pos = path.indexOf("./");
        if (pos != -1)
            return true;
        pos = path.indexOf("../");
        if (pos != -1)
            return false;
        return false;
    }

    /**
     * 去掉路径中位于中间的"./"或者末尾的"./"或开头的"./"
     * 例如
     * 1./a/b/c/./d/f => /a/b/c/d/f
     * 2./a/b/c/d/./ => /a/b/c/d/
     * 3././a/b/c/d/f => a/b/c/d/f
     */
    public static String removeCurrentDirSegments(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";

        String strRet = path;
        // Each pass removes two characters, so the loop ends; repeating it handles chains: "././a"
        // becomes "./a" and then "a".
        for( ;; )
        {
            // only a "./" that starts a segment, so "../" and "a./" stay
            int pos = ("/" + strRet).indexOf("/./");
            if (pos == -1)
                break;
            if (pos == 0)
                strRet = strRet.substring(2);
            else if (pos == (strRet.length() - 2))
                strRet = strRet.substring(0, pos);
            else
            {
                strRet = strRet.substring(0, pos) + strRet.substring(pos+2);
            }
        }

        return strRet;
    }

    /**
     * 如果路径末尾是/ 则调用toDirectoryPath否则调用normalizePath
     */
    public static String normalizePathAuto(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";
        // The slash test runs before '\' is replaced, so "a\" takes the normalizePath branch; it
        // still comes out as "a/".
        if (endsWithSlash(path))
            return toDirectoryPath(path);
        else
            return normalizePath(path);
    }

    /**
     * 将\替换为/并保证结尾是/(路径字符串一般是以/结尾为路径字符串)
     */
    public static String toDirectoryPath(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";
        try
        {
            path = path.replace('\\', '/');
            // '/' is appended only when missing, so "a\b" becomes "a/b/" and "a/" stays as it is.
            if (path.charAt(path.length() - 1) != '/')
                path = path + "/";
        }
        catch(Exception e)
        {
            return null;
        }

        // Because the slash is appended first, a trailing "." turns into a removable "./": "/a/."
        // ends as "/a/".
        return removeCurrentDirSegments(path);
    }

    /**
     * 将路径中的\全部替换成/
     */
    public static String normalizePath(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";
        String strRet;
        try
        {
            strRet = path.replace('\\','/');
        }
        catch(Exception e)
        {
            return null;
        }

        // Unlike toDirectoryPath, no slash is added here, so a trailing "." survives and "/a/." is
        // returned unchanged.
        return removeCurrentDirSegments(strRet);
    }

    /**
     * 取得根目录(如果有的话)
     * 完整路径根目录含有/，不完整路径最后为/目录
     * 例如: /bin/usr/local => /
     *          /bin/usr/local/ => /
     *          ./bin/usr/local => ./bin/
     */
    public static String getRootDir(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";

        int iLength = path.length();
        for (int t = 0; t < iLength; t++)
        {
            char ch = path.charAt(t);

            // The '/' right after a leading '.' is skipped, so "./bin/usr" yields "./bin/", while
            // "../bin" yields "../" and "bin", which has no slash, is returned whole.
            if (ch == '/' && !(t == 1 && path.charAt(0) == '.'))
                return path.substring(0, t+1);
        }

        return path;
    }

    /**
     * 取得路径的最后一部分
     * 例如:
     *     /bin/usr/local => local
     *    ../bin/usr/local => local
     *      ../bin/usr/local/ => local/
     */
    public static String getLastSegment(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";

        int iLength = path.length();

        // Starting at length-2 ignores a trailing '/', which therefore stays in the result: "a/b/"
        // gives "b/". A path with no other counted slash comes back whole.
        for (int t = iLength - 2; t >= 0; t--)
        {
            char ch = path.charAt(t);

            if (ch == '/' && !(t == 1 && path.charAt(0) == '.'))
                return path.substring(t+1, iLength);
        }

        return path;
    }

    /**
     * 取得根目录后面的部分路径或文件路径
     * 例如:
     * /bin/usr/local => bin/usr/local
     */
    public static String getPathAfterRoot(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";

        int iLength = path.length();

        for (int t = 0; t < iLength; t++)
        {
            char ch = path.charAt(t);

            // This uses the same slash rule as getRootDir: "/bin/x" gives "bin/x" and "./bin/x"
            // gives "x", and a path with no counted slash gives "".
            if (ch == '/' && !(t == 1 && path.charAt(0) == '.'))
                return path.substring(t+1);
        }

        return "";
    }

    /**
     * 取得父目录
     */
    public static String getParentPath(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";

        // Skipping the last character lets "/a/b/" and "/a/b" both give "/a/"; "/" and a bare name
        // give "".
        for (int t = path.length() - 2; t >= 0; t--)
        {
            char ch = path.charAt(t);

            if (ch == '/' && !(t == 1 && path.charAt(0) == '.'))
                return path.substring(0, t + 1);
        }

        return "";
    }

    /**
     * 取得文件的扩展名(不含点号)，如果不是文件路径则返回空字符串
     */
    public static String getExtension(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";

        int iLength = path.length();

        // The backward scan stops at the first '/', so dots in directory names are ignored:
        // "/x.d/file" gives "", "/x/a.tar.gz" gives "gz" and ".bashrc" gives "bashrc".
        for (int t = iLength - 1; t >= 0; t--)
        {
            char ch = path.charAt(t);
            if (ch == '/')
                return "";

            if (ch == '.')
            {
                return path.substring(t + 1,iLength);
            }
        }

        return "";
    }

    /**
     * 取得目录路径
     */
    public static String getDirectoryPart(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";

        // Keeps everything up to and including the last '/', with no special case for a trailing
        // slash: "/a/b/" stays "/a/b/", "/a/b.txt" gives "/a/" and "a.txt" gives "".
        for (int t = path.length() - 1; t >= 0; t--)
        {
            char ch = path.charAt(t);

            if (ch == '/')
                return path.substring(0, t + 1);
        }

        return "";
    }

    /**
     * 去掉路径 和 . 和 扩展名 后的剩余部分，如果此路径的文件名不含.扩展名则返回原始路径
     */
    public static String getBaseName(String path)
    {
        if (path == null)
            return null;
        if (path.isEmpty())
            return "";

        int iLength = path.length();
        int iDotPos = -1;
        int t;
        int iSlashPos = -1;

        // Finds the last dot of the final segment only; reaching a '/' first means there is no dot
        // to cut at.
        for (t = iLength - 1; t >= 0; --t)
        {
            char ch = path.charAt(t);
            if (ch == '/')
                break;
            if (ch == '.')
            {
                iDotPos = t;
                break;
            }
        }

        // With no dot the whole input comes back, directories included: "/x.d/file" returns
        // "/x.d/file", not "file".
        if (iDotPos == -1)
            return path;

        for (t = iDotPos-1; t >= 0; --t)
        {
            char ch = path.charAt(t);
            if (ch == '/')
            {
                iSlashPos = t+1;
                break;
            }
        }

        // When no slash precedes the dot, the name starts at index 0.
        if (iSlashPos == -1)
            iSlashPos = 0;

        Asserts.check(iSlashPos <= iDotPos);

        // A name whose last dot is its first character, such as "/x/.bashrc", gives "". Otherwise
        // the name is cut at the last dot, so "/x/a.tar.gz" gives "a.tar".
        if (iSlashPos == iDotPos)
            return "";

        return path.substring(iSlashPos, iDotPos);
    }

}
