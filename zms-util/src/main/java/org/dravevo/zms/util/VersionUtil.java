/*
 * Reports build identity: the manifest implementation version, falling back to "DEV", the git
 * branch from a bundled git.properties resource, and whether a version string marks a development
 * build.
 */
package org.dravevo.zms.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Version utility class to get the current version of the application.
 *
 */
public class VersionUtil
{
    private static final String LOG_TAG = VersionUtil.class.getSimpleName();

    public static String getVersion()
    {
        String version = VersionUtil.class.getPackage().getImplementationVersion();
        if (version == null)
        {
            // This fallback is one of the values isDevBuild treats as a development build.
            return "DEV";
        }
        return version;
    }

    public static String getGitBranch()
    {
        Properties properties = new Properties();
        try(InputStream in = VersionUtil.class.getResourceAsStream("/git.properties"))
        {
            if (in == null)
            {
                Log.w(LOG_TAG, "git.properties not found");
                return null;
            }
            properties.load(in);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Failed to read git.properties", e);
            return null;
        }
        // Null is returned when the resource is absent, unreadable, or has no git.branch key.
        return properties.getProperty("git.branch");
    }

    public static boolean isDevBuild(String version) {
        // Matching ignores case, so "1.2-snapshot" counts; Locale.ROOT keeps uppercasing
        // independent of the default locale, and a null version throws here.
        return "DEV".equalsIgnoreCase(version) || version.toUpperCase(Locale.ROOT).contains("SNAPSHOT");
    }
}
