/*
 * Routes all plugin logging through one java.util.logging Logger named "ossEasyMqtt": debug maps
 * to FINEST, message to FINE, and info, warning and error to INFO, WARNING and SEVERE.
 */
package solutions.onesight.ossEasyMqtt.log;

import java.util.logging.Logger;

public class OssEasyMqttLog
{
    public static void debug(String log_msg)
    {
        log.finest(log_msg);
    }

    public static void info(String log_msg)
    {
        log.info(log_msg);
    }

    public static void message(String log_msg)
    {
        log.fine(log_msg);
    }

    public static void warning(String log_msg)
    {
        log.warning(log_msg);
    }

    public static void error(String log_msg)
    {
        log.severe(log_msg);
    }

    public static Logger getLog()
    {
        return log;
    }

    // Create the log
    private static final Logger log = Logger.getLogger("ossEasyMqtt");
}
