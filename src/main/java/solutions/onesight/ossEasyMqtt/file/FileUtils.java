/*
 * Turns file ord strings into filesystem paths and File objects. Station-relative prefixes
 * (file:^, local:|file:^, local:|foxs:|file:^) are replaced by the station home and a slash.
 * Absolute prefixes (file:/, local:|file:/) are simply stripped. Any other string gives null,
 * which getFile passes on; the BOrd overloads encode to a string and delegate.
 */
package solutions.onesight.ossEasyMqtt.file;

import java.io.File;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

public class FileUtils
{
    /**
     * Example: "local:|file:^shared/a.csv" becomes "<station home>/shared/a.csv", while
     * "file:/C:/a.csv" becomes "C:/a.csv". A null argument throws NullPointerException from
     * startsWith.
     */
    public static String getFilePath(String baseFilePath)
    {
        if (baseFilePath.startsWith("file:^"))
        {
            return Sys.getStationHome().toString() + "/" + baseFilePath.substring("file:^".length());
        } else if (baseFilePath.startsWith("local:|file:^"))
        {
            return Sys.getStationHome().toString() + "/" + baseFilePath.substring("local:|file:^".length());
        } else if (baseFilePath.startsWith("local:|foxs:|file:^"))
        {
            return Sys.getStationHome().toString() + "/" + baseFilePath.substring("local:|foxs:|file:^".length());
        } else if (baseFilePath.startsWith("file:/"))
        {
            return baseFilePath.substring("file:/".length());
        } else if (baseFilePath.startsWith("local:|file:/"))
        {
            return baseFilePath.substring("local:|file:/".length());
        } else
        {
            return null;
        }
    }

    public static String getFilePath(BOrd ord)
    {
        return getFilePath(ord.encodeToString());
    }

    /**
     * Returns null rather than a File when the prefix is not recognised, so callers must check for
     * null.
     */
    public static File getFile(String baseFilePath)
    {
        String filePath = getFilePath(baseFilePath);

        if (filePath != null)
        {
            return new File(filePath);
        } else
        {
            return null;
        }
    }

    public static File getFile(BOrd ord)
    {
        return getFile(ord.encodeToString());
    }
}
