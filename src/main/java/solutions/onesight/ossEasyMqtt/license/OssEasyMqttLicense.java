/*
 * Looks up the vendor feature in the station license manager and caches the outcome in three
 * static fields that the getters return. checkLicense recomputes all of them on every call, so the
 * getters reflect only the most recent check and report false, false and 0 until one has run.
 */
package solutions.onesight.ossEasyMqtt.license;

import javax.baja.license.Feature;
import javax.baja.license.FeatureNotLicensedException;
import javax.baja.license.LicenseException;
import javax.baja.sys.Sys;

import solutions.onesight.ossEasyMqtt.log.OssEasyMqttLog;

public class OssEasyMqttLicense
{
    public static boolean checkLicense()
            throws FeatureNotLicensedException
    {
        return checkLicense(false);
    }

    public static boolean checkLicense(boolean debug)
            throws FeatureNotLicensedException
    {
        // Reset first so that a check after the feature disappears, or after a LicenseException,
        // cannot keep grants from an earlier successful check.
        licensed = false;
        licenseBrokerUnlimited = false;
        licenseBrokerLimit = 0;

        try
        {
            // Get license feature
            Feature licFeature = Sys.getLicenseManager().getFeature(LICENSE_VENDOR, LICENSE_FEATURE);

            // Check for feature
            if (licFeature != null)
            {
                licensed = true;

                // Check for limits
                String lim = licFeature.get(LICENSE_BROKER_LIMIT, "");

                // A missing or empty brokerLimit attribute leaves the feature licensed but with
                // limit 0 and not unlimited.
                if (lim != null && !lim.isEmpty())
                {
                    if (lim.equals("none"))
                    {
                        licenseBrokerUnlimited = true;
                    } else
                    {
                        // Any value other than "none" is read as an int, e.g. brokerLimit="5"
                        // gives a limit of 5.
                        licenseBrokerLimit = licFeature.geti(LICENSE_BROKER_LIMIT, 0);
                    }
                }
            }
        } catch (LicenseException lEx)
        {
            // Not licensed
            licensed = false;
        }

        // The error is logged on every failed check; limit details are logged only when licensed
        // and debug is true.
        if (!licensed)
        {
            OssEasyMqttLog.error("ossEasyMqtt is not licensed");
        } else if (debug)
        {
            if (licenseBrokerUnlimited)
            {
                OssEasyMqttLog.debug("Broker license unlimited");
            } else
            {
                OssEasyMqttLog.debug("Broker license limit: " + licenseBrokerLimit);
            }
        }

        return licensed;
    }

    public static boolean isLicensed()
    {
        return licensed;
    }

    public static boolean getBrokerUnlimited()
    {
        return licenseBrokerUnlimited;
    }

    public static int getBrokerLimit()
    {
        return licenseBrokerLimit;
    }

    /**
     * Static, so these cached results are shared by every caller in the JVM.
     */
    private static boolean licensed = false;
    private static boolean licenseBrokerUnlimited = false;
    private static int licenseBrokerLimit = 0;
    private static final String LICENSE_BROKER_LIMIT = "brokerLimit";
    public static final String LICENSE_VENDOR = "OneSightSolutions";
    public static final String LICENSE_FEATURE = "ossEasyMQTT";
}
