/*
 * Turns a pasted map link or geo: URI into a GeoPosition. importFrom tests each registered pattern
 * against the whole string and passes the matcher to that pattern's function, which for direct
 * links reads latitude from group 1 and longitude from group 2. Short links are instead fetched
 * without following redirects, and the Location header is fed back into importFrom. The result is
 * null when no pattern matches or a short link cannot be resolved.
 */
package org.dravevo.zms.ui.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.dravevo.zms.util.Log;
import org.jxmapviewer.viewer.GeoPosition;

public class GeoURLImporter {
    private static final String LOG_TAG = GeoURLImporter.class.getSimpleName();

    /**
     * A HashMap gives no defined order for trying patterns, so each URL should match at most one
     * pattern.
     */
    private static final Map<Pattern, BiFunction<String, Matcher, GeoPosition>> IMPORTERS = new HashMap<>();

    /**
     * Accepts google.com with or without one subdomain label such as www, over https only.
     */
    private static final String GOOGLE_MAPS_COMMON_REGEX = "https://(?:[a-z0-9]+\\.)?google\\.com/maps";
    /**
     * Both coordinates need a decimal point, so an integer such as lat=48 does not match.
     */
    private static final String OSM_REGEX = "https://(?:[a-z0-9]+\\.)?openstreetmap\\.org/search\\?lat=(-?[0-9]+\\.[0-9]+)&lon=(-?[0-9]+\\.[0-9]+).*";

    static {
        // Google Maps place link, coordinates taken from the data parameter
        IMPORTERS.put(
                Pattern.compile(GOOGLE_MAPS_COMMON_REGEX + "/place/.*/data=.*8m2!3d(-?[0-9]+\\.[0-9]+)!4d(-?[0-9]+\\.[0-9]+).*"),
                GeoURLImporter::importSimpleLatLng
        );

        // Google Maps search link with "lat,lng" in the path
        IMPORTERS.put(
                Pattern.compile(GOOGLE_MAPS_COMMON_REGEX + "/search/(-?[0-9]+\\.[0-9]+),\\+?(-?[0-9]+\\.[0-9]+).*"),
                GeoURLImporter::importSimpleLatLng
        );

        // Google Maps short link, resolved through its redirect
        IMPORTERS.put(
                Pattern.compile("https://maps\\.app\\.goo\\.gl/.+"),
                GeoURLImporter::importFromGoogleMapsShort
        );


        // OpenStreetMap search link with lat and lon query parameters
        IMPORTERS.put(
                Pattern.compile(OSM_REGEX),
                GeoURLImporter::importSimpleLatLng
        );

        // A geo: URI such as "geo:48.14,17.11;u=10" matches, and the trailing ".*" absorbs the
        // parameters after the longitude.
        IMPORTERS.put(
                Pattern.compile("geo:(-?[0-9]+\\.[0-9]+),(-?[0-9]+\\.[0-9]+).*"),
                GeoURLImporter::importSimpleLatLng
        );
    }

    /**
     * The groups hold only an optional minus sign, digits and a point, so parsing succeeds. For
     * example, "geo:48.14,17.11" gives latitude 48.14 and longitude 17.11.
     */
    private static GeoPosition importSimpleLatLng(String url, Matcher matcher) {
        double lat = Double.parseDouble(matcher.group(1));
        double lng = Double.parseDouble(matcher.group(2));
        return new GeoPosition(lat, lng);
    }

    private static GeoPosition importFromGoogleMapsShort(String url, Matcher matcher) {
        try {
            // The pattern only matched https, so the connection is HTTPS. URISyntaxException is
            // thrown if the string has characters a URI does not allow.
            HttpsURLConnection conn = (HttpsURLConnection) new URI(url).toURL().openConnection();
            // Without this, the connection would follow the redirect and the 302 with its Location
            // header would never be seen.
            conn.setInstanceFollowRedirects(false);
            // Only a 302 is accepted; any other status, including other redirect codes such as
            // 301, gives null.
            if (conn.getResponseCode() != HttpsURLConnection.HTTP_MOVED_TEMP) {
                return null;
            }
            // The redirect target goes through every pattern again, so it resolves only if it is
            // itself one of the supported link forms.
            return importFrom(conn.getHeaderField("location"));
        } catch (URISyntaxException | IOException e) {
            Log.e(LOG_TAG, "Failed to fetch google maps", e);
            return null;
        }
    }

    public static GeoPosition importFrom(String url) {
        for (Pattern pattern : IMPORTERS.keySet()) {
            Matcher matcher = pattern.matcher(url);
            // matches() requires the whole string to match, so trailing text must be covered by
            // the pattern's ".*", and leading whitespace makes the match fail.
            if (matcher.matches()) {
                return IMPORTERS.get(pattern).apply(url, matcher);
            }
        }

        Log.e(LOG_TAG, "No matching importer found!");
        return null;
    }


}
