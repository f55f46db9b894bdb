/*
 * Holds the fixed values shared across the API: project name forms, a user-agent string, the
 * supported API version range, a custom header name, and the request paths for health, version,
 * user and database endpoints. Every field is public static final, so other code reads them
 * without creating an instance.
 */
package org.dravevo.zms.api.core;

import org.dravevo.zms.util.VersionUtil;

/**
 * Silences an IDE spelling inspection for the whole class, whose values include non-dictionary
 * words such as the project name.
 */
@SuppressWarnings("SpellCheckingInspection")
public class APIConstants {

    public static final String PROJECT_NAME = "Dravevo ZMS";
    /**
     * Spaces are removed, giving "DravevoZMS".
     */
    public static final String PROJECT_NAME_NO_SPACES = PROJECT_NAME.replaceAll(" ", "");
    /**
     * Spaces become hyphens after lowercasing, giving "dravevo-zms", unlike the variant above,
     * which drops them.
     */
    public static final String PROJECT_NAME_LOWERCASE_NO_SPACES =
            PROJECT_NAME.toLowerCase().replaceAll(" ", "-");

    /**
     * Built once when the class loads, from the name and the version the utility reports, e.g.
     * "Dravevo ZMS/" followed by that version.
     */
    public static final String USER_AGENT = PROJECT_NAME + '/' + VersionUtil.getVersion();

    /**
     * Current and minimum are both 1, so the range they bound holds a single version.
     */
    public static final int API_VERSION_CURRENT = 1;
    public static final int API_VERSION_MIN = 1;


    public static final String X_DRAVEVO_ZMS_API_VERSION = "X-Dravevo-ZMS-API-Version";

    public static final String API_HEALTH_CHECK_MAGIC = "Built to preserve";
    public static final String URL_API_HEALTH_CHECK = "/api/health/check";
    public static final String URL_API_VERSION_CURRENT = "/api/version/current";
    public static final String URL_API_VERSION_MIN = "/api/version/min";
    public static final String URL_API_USER_SELF = "/api/user/self";

    /**
     * Paths under /db are kept apart from the /api ones above; this one ends in /current though
     * its constant name does not.
     */
    public static final String URL_DB_VERSION = "/db/version/current";
    public static final String URL_DB_REQUIRED_VERSION = "/db/version/required";
    public static final String URL_DB_UPGRADE = "/db/upgrade";
    public static final String URL_DB_ADD_SPECIES = "/db/species/add";
    public static final String URL_DB_ALL_SPECIES = "/db/species/list";
    public static final String URL_DB_DELETE_SPECIES = "/db/species/delete";
    public static final String URL_DB_UPDATE_SPECIES = "/db/species/update";
    public static final String URL_DB_SPECIES_ANCESTRY = "/db/species/ancestry";
    public static final String URL_DB_UPDATE_SPECIES_ANCESTRY = "/db/species/ancestry/update";
    public static final String URL_DB_ADD_USER = "/db/user/add";
    public static final String URL_DB_ALL_USERS = "/db/user/list";
    public static final String URL_DB_DELETE_USER = "/db/user/delete";
    public static final String URL_DB_UPDATE_USER = "/db/user/update";
    public static final String URL_DB_USER_BY_NAME = "/db/user/by/name";
    public static final String URL_DB_USER_BY_ID = "/db/user/by/id";

}
