package org.dravevo.zms.client;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.dravevo.zms.api.core.APIConstants;
import org.dravevo.zms.api.core.gson.JsonUtils;
import org.dravevo.zms.api.core.model.SpeciesAncestryData;
import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.AncestryData;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.db.core.model.User;
import org.dravevo.zms.util.Log;
import org.eclipse.jetty.client.BasicAuthentication;
import org.eclipse.jetty.client.ContentResponse;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.Request;
import org.eclipse.jetty.client.RoundRobinConnectionPool;
import org.eclipse.jetty.client.StringRequestContent;
import org.eclipse.jetty.client.transport.HttpClientConnectionFactory;
import org.eclipse.jetty.client.transport.HttpClientTransportDynamic;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.http.PreEncodedHttpField;
import org.eclipse.jetty.http2.client.HTTP2Client;
import org.eclipse.jetty.http2.client.transport.ClientConnectionFactoryOverHTTP2;
import org.eclipse.jetty.http3.client.HTTP3Client;
import org.eclipse.jetty.http3.client.HTTP3ClientQuicConfiguration;
import org.eclipse.jetty.http3.client.transport.ClientConnectionFactoryOverHTTP3;
import org.eclipse.jetty.io.ClientConnectionFactory;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.quic.quiche.client.QuicheClientQuicConfiguration;
import org.eclipse.jetty.quic.quiche.client.QuicheTransport;
import org.eclipse.jetty.util.Promise;
import org.eclipse.jetty.util.SocketAddressResolver;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static org.eclipse.jetty.http.HttpMethod.GET;
import static org.eclipse.jetty.http.HttpMethod.POST;
import static org.eclipse.jetty.http.HttpMethod.PUT;

/**
 * HTTP client for the server, exposed through the Database interface. Each data call connects
 * lazily on first use, and any failure is logged and turned into null, false, 0 or an empty list
 * instead of an exception.
 */
public class DravevoZMSClient extends Database {
    private static final String LOG_TAG = DravevoZMSClient.class.getSimpleName();
    private final String url;
    private String username;

    private char[] password;
    private final Gson gson = JsonUtils.createGsonInstance();

    private final List<IClientEventListener> eventListeners = new CopyOnWriteArrayList<>();

    private HttpClient client;
    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;

    public DravevoZMSClient(String url, String username, char[] password) {
        // Only one trailing slash is removed, so paths such as "/api/..." can be appended without
        // producing a double slash; "host//" would still keep one.
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * Attempts to connect to the database and returns whether the connect attempt was
     * successful. Will try to call {@link #isConnected() isConnected} in order
     * to determine this.
     *
     * @return True if the client is connected to the database, false otherwise.
     */
    @Override
    public boolean connect() {
        // A client from an earlier connect is closed first. Listeners hear CONNECTING before any
        // setup runs. If client.start() fails, the state is left at CONNECTING, because no later
        // update happens on that path.
        disconnect();
        updateConnectionState(ConnectionState.CONNECTING, ConnectionChangeReason.CONNECT_REQUEST);
        SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
        ClientConnector connector = new ClientConnector();
        connector.setSslContextFactory(sslContextFactory);

        // Setup transports
        ClientConnectionFactory.Info http1 = HttpClientConnectionFactory.HTTP11;
        HTTP2Client http2Client = new HTTP2Client(connector);
        ClientConnectionFactoryOverHTTP2.HTTP2 http2 = new ClientConnectionFactoryOverHTTP2.HTTP2(http2Client);
        // The same QUIC configuration object is shared by the HTTP/3 client and the Quiche
        // transport, so settings applied here reach both.
        var clientQuicConfig = HTTP3ClientQuicConfiguration.configure(new QuicheClientQuicConfiguration());
        HTTP3Client http3Client = new HTTP3Client(clientQuicConfig);
        QuicheTransport transport = new QuicheTransport(clientQuicConfig);
        ClientConnectionFactoryOverHTTP3.HTTP3 http3 = new ClientConnectionFactoryOverHTTP3.HTTP3(http3Client, transport);

        // Order sets preference: HTTP/3 first, then HTTP/2, then HTTP/1.1 as the fallback.
        HttpClientTransportDynamic httpClientTransport = new HttpClientTransportDynamic(connector, http3, http2, http1);
        client = new HttpClient(httpClientTransport);
        client.setUserAgentField(new PreEncodedHttpField(HttpHeader.USER_AGENT, APIConstants.USER_AGENT));
        // Credentials are preloaded as a Basic auth result for the base URI, so requests under it
        // send them up front and don't wait for a 401 challenge. Because this is read only here,
        // new credentials need a fresh connect().
        client.getAuthenticationStore().addAuthenticationResult(new BasicAuthentication.BasicResult(URI.create(url), username, new String(password)));
        // Connect timeout in milliseconds, i.e. 3 seconds.
        client.setConnectTimeout(3000);
        client.setSocketAddressResolver(new SocketAddressResolver.Sync() {
            @Override
            public void resolve(String host, int port, Map<String, Object> context, Promise<List<InetSocketAddress>> promise) {
                // Wraps the default synchronous resolver and reorders its result before handing it
                // on; failures pass through untouched.
                super.resolve(host, port, context, new Promise<>() {
                    @Override
                    public void succeeded(List<InetSocketAddress> result) {
                        // Prefer IPv6 addresses over IPv4 ones
                        result.sort((o1, o2) -> Boolean.compare(o2.getAddress() instanceof Inet6Address, o1.getAddress() instanceof Inet6Address));
                        promise.succeeded(result);
                    }

                    @Override
                    public void failed(Throwable x) {
                        promise.failed(x);
                    }
                });
            }
        });
        // Round-robin pool with a multiplex of 1 per connection, spreading requests over up to the
        // per-destination maximum of connections.
        client.getHttpClientTransport().setConnectionPoolFactory(destination -> new RoundRobinConnectionPool(destination, client.getMaxConnectionsPerDestination(), 1));
        try {
            client.start();
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to start client", e);
            // Dropped, so that the next call connects anew.
            client = null;
            return false;
        }
        // A started client doesn't prove the server is reachable; the health check decides the
        // result and moves the state to CONNECTED.
        return isConnected();
    }

    /**
     * Checks the underlying database connectivity, returning true if the
     * database can be accessed/queried etc. False should be returned whenever
     * an exception or any other irregular result occurs.
     *
     * @return True if the client is connected to the database, false otherwise.
     */
    @Override
    public boolean isConnected() {
        if (client != null) {
            try {
                // The body must match this exact string, after JSON decoding, for the server to
                // count as valid; anything else is treated as the wrong service.
                final String magic = request(APIConstants.URL_API_HEALTH_CHECK, String.class);
                if (!APIConstants.API_HEALTH_CHECK_MAGIC.equals(magic)) {
                    Log.e(LOG_TAG, "Received unexpected magic from health check: " + magic);
                    updateConnectionState(ConnectionState.DISCONNECTED, ConnectionChangeReason.INVALID_MAGIC);
                    return false;
                }
                updateConnectionState(ConnectionState.CONNECTED, ConnectionChangeReason.CONNECT_REQUEST);
                return true;
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                // The state is left unchanged here; request() has already marked it DISCONNECTED
                // for 401s and network failures.
                Log.e(LOG_TAG, "Failed to check connection state", e);
                return false;
            }
        }
        return false;
    }

    /**
     * Disconnects from the underlying database gracefully if connected, otherwise
     * has no effect.
     */
    @Override
    public void disconnect() {
        if (client == null) {
            return;
        }
        updateConnectionState(ConnectionState.DISCONNECTING, ConnectionChangeReason.DISCONNECT_REQUEST);
        try {
            // client is cleared only after close() succeeds. If close throws, the state stays
            // DISCONNECTING and client stays non-null, so ensureConnected() will not reconnect.
            client.close();
            client = null;
            updateConnectionState(ConnectionState.DISCONNECTED, ConnectionChangeReason.DISCONNECT_REQUEST);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to close http client", e);
        }
    }

    /**
     * Connects only when no client exists. It doesn't check that an existing client is still
     * reachable or in CONNECTED state.
     */
    private boolean ensureConnected() {
        return client != null || connect();
    }

    /**
     * Core call: serialises parameters to JSON, sends it, and decodes the body into targetClass.
     * Any non-200 status becomes an IOException. client must be non-null, or this throws
     * NullPointerException.
     */
    private <T> T request(String path, HttpMethod method, Class<T> targetClass, Object parameters) throws IOException, ExecutionException, InterruptedException, TimeoutException {
        final String body = gson.toJson(parameters);
        final Request request = client.newRequest(URI.create(url + path)).method(method);
        // Only POST and PUT carry a body. GET sends none, and its null parameters are ignored.
        if (method == POST || method == PUT) {
            request.body(new StringRequestContent(MimeTypes.Type.APPLICATION_JSON.asString(), body));
        }
        try {
            final ContentResponse response = request.send();
            if (response.getStatus() != HttpStatus.OK_200) {
                // Only 401 changes the connection state; other non-200 codes fail just this call.
                if (response.getStatus() == HttpStatus.UNAUTHORIZED_401) {
                    updateConnectionState(ConnectionState.DISCONNECTED, ConnectionChangeReason.AUTHENTICATION_FAILURE);
                }
                throw new IOException("Unexpected HTTP status: " + response.getStatus());
            }
            return gson.fromJson(response.getContentAsString(), targetClass);
        } catch (ExecutionException | TimeoutException | InterruptedException e) {
            // Timeouts and I/O failures of the transport (a refused or timed out connect, a closed
            // connection) count as network loss; send() throws a timeout itself, other failures
            // come wrapped as the cause. The exception is always rethrown so callers can still
            // react.
            if (e instanceof TimeoutException || e.getCause() instanceof IOException || e.getCause() instanceof TimeoutException) {
                updateConnectionState(ConnectionState.DISCONNECTED, ConnectionChangeReason.NETWORK_FAILURE);
            }
            throw e;
        }
    }

    /**
     * Convenience GET with no body; the path is appended to the base URL.
     */
    private <T> T request(String path, Class<T> targetClass) throws IOException, ExecutionException, InterruptedException, TimeoutException {
        return request(path, GET, targetClass, null);
    }

    /**
     * Determines the schema version of the database currently in the connected
     * database or 0 if the database has no version information.
     *
     * @return The schema version of the underlying tables or 0 if unknown/not present
     * or 0 if the version could not be determined
     */
    @Override
    public int getVersion() {
        if (ensureConnected()) {
            try {
                // A null decoded body would throw NullPointerException on unboxing here, which
                // this catch does not handle.
                return request(APIConstants.URL_API_VERSION_CURRENT, Integer.class);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to query version, assuming not installed", e);
                return 0;
            }
        }
        return 0;
    }

    /**
     * Determines the current supported schema version that should be used
     * with this client.
     *
     * @return The supported schema version of client
     */
    @Override
    public int getRequiredVersion() {
        return getCurrentClientVersion();
    }

    /**
     * Automatic upgrades are not supported by this client, so this method
     * always throws an UnsupportedOperationException.
     *
     * @param version The version to upgrade the database to
     * @return Never returns normally
     * @throws UnsupportedOperationException always, as this client
     *                                       cannot be upgraded automatically
     */
    @Override
    public boolean upgrade(int version) {
        throw new UnsupportedOperationException(getClass().getName() + " cannot be upgraded automatically");
    }

    /**
     * Attempts to add the given species to the underlying database, if
     * successful the added object as returned by the server is returned.
     *
     * @param species The species to add to this database
     * @return The added species object. If the insert
     * fails for some reason null is returned.
     */
    @Override
    public Species addSpecies(@NotNull Species species) {
        if (ensureConnected()) {
            try {
                return request(APIConstants.URL_DB_ADD_SPECIES, POST, Species.class, species);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to add species to db", e);
            }
        }
        return null;
    }

    /**
     * Returns a list of all the species currently stored within the
     * underlying database. The returned list should be safe to modify
     * without additional side effects.
     *
     * @return A list of all species in this db or an empty list
     * but never null
     */
    @Override
    public List<Species> getAllSpecies() {
        List<Species> species = new ArrayList<>();
        if (ensureConnected()) {
            try {
                // List.of rejects a null array, so an empty or "null" response body throws
                // NullPointerException rather than giving an empty list.
                species.addAll(List.of(request(APIConstants.URL_DB_ALL_SPECIES, Species[].class)));
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to query all species", e);
            }
        }
        return species;
    }

    /**
     * Deletes the given species from the underlying datastore, returning
     * true if successfully deleted otherwise false.
     *
     * @param species The species to delete
     * @return True if successfully deleted otherwise false
     */
    @Override
    public boolean deleteSpecies(Species species) {
        if (ensureConnected()) {
            try {
                return request(APIConstants.URL_DB_DELETE_SPECIES, POST, Boolean.class, species);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to delete species from db", e);
            }
        }
        return false;
    }

    /**
     * Attempts to update the specified species in the underlying
     * database returning true if successfully updated, if the update
     * encounters an issue or otherwise fails then false should be
     * returned.
     *
     * @param species The updated species to use when updating the DB
     * @return True if successfully updated otherwise false if the update
     * encountered an issue
     */
    @Override
    public boolean updateSpecies(Species species) {
        if (ensureConnected()) {
            try {
                return request(APIConstants.URL_DB_UPDATE_SPECIES, PUT, Boolean.class, species);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to update species in db", e);

            }
        }
        return false;
    }

    /**
     * Attempts to get the species ancestry data for the given species
     * from the underlying database. If the query fails an empty list
     * is returned.
     *
     * @param species The species to lookup ancestry data for
     * @return A list of ancestry data for the given species or an empty
     * list but never null
     */
    @Override
    public List<AncestryData> getSpeciesAncestry(Species species) {
        final List<AncestryData> ancestryData = new ArrayList<>();
        if (ensureConnected()) {
            try {
                // List.of rejects a null array, so a null decoded response throws rather than
                // giving an empty list.
                ancestryData.addAll(List.of(request(APIConstants.URL_DB_SPECIES_ANCESTRY, POST, AncestryData[].class, species)));
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to query species ancestry nodes", e);
            }
        }
        return ancestryData;
    }

    /**
     * Attempts to update the ancestry data for a given species.
     *
     * @param species  The species whose ancestry to update
     * @param ancestry A list of new ancestry nodes for the species
     * @return True if updated otherwise false if something went wrong
     */
    @Override
    public boolean updateSpeciesAncestry(Species species, List<AncestryData> ancestry) {
        if (ensureConnected()) {
            try {
                return request(APIConstants.URL_DB_UPDATE_SPECIES_ANCESTRY, PUT, Boolean.class, new SpeciesAncestryData(species, ancestry));
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to update species ancestry", e);
            }
        }
        return false;
    }

    /**
     * Attempts to add the given user to the database returning the stored
     * {@code User} object; if {@code null} is returned, the operation
     * could not be completed or otherwise failed.
     *
     * @param user The User to add
     * @return The newly added User stored in the database
     */
    @Override
    public User addUser(@NotNull User user) {
        if (ensureConnected()) {
            try {
                return request(APIConstants.URL_DB_ADD_USER, POST, User.class, user);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to add user to db", e);
            }
        }
        return null;
    }

    /**
     * Returns a list of all the users currently stored within the
     * underlying database. The returned list should be safe to modify
     * without additional side effects.
     *
     * @return A list of all users in this db or an empty list
     * but never null
     */
    @Override
    public List<User> getAllUsers() {
        List<User> users = new ArrayList<>();
        if (ensureConnected()) {
            try {
                users.addAll(List.of(request(APIConstants.URL_DB_ALL_USERS, User[].class)));
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to query all users", e);

            }
        }
        return users;
    }

    /**
     * Attempts to delete the given user from the underlying database
     * returning true if successful otherwise false.
     *
     * @param user The user to delete
     * @return True if successfully deleted the given User from the database
     * otherwise false if the operation failed to complete
     */
    @Override
    public boolean deleteUser(User user) {
        if (ensureConnected()) {
            try {
                return request(APIConstants.URL_DB_DELETE_USER, POST, Boolean.class, user);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to delete user from db", e);
            }
        }
        return false;
    }

    /**
     * Attempts to update the given user in the underlying datastore
     * returning true if successfully updated otherwise false if the
     * operation failed to complete.
     *
     * @param user The User to update
     * @return True if the given user was updated otherwise
     * false if the operation failed to complete
     */
    @Override
    public boolean updateUser(User user) {
        if (ensureConnected()) {
            try {
                return request(APIConstants.URL_DB_UPDATE_USER, PUT, Boolean.class, user);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to update user in db", e);
            }
        }
        return false;
    }

    /**
     * Attempts to find and return the given user from the underlying datastore
     * returning the User if found otherwise null.
     *
     * @param name The name of the user to attempt to find
     * @return The {@code User} object if found by the given name otherwise
     * null
     */
    @Nullable
    @Override
    public User getUserByName(String name) {
        if (ensureConnected()) {
            try {
                // The name is sent as a JSON string literal body, not as an object.
                return request(APIConstants.URL_DB_USER_BY_NAME, POST, User.class, name);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to query user by name", e);
            }
        }
        return null;
    }

    /**
     * Attempts to find and return the given user from the underlying datastore
     * returning the User if found based on the given id otherwise null.
     *
     * @param id The ID of the user stored within the database
     * @return The {@code User} object if found by the given id otherwise
     * null
     */
    @Nullable
    @Override
    public User getUserByID(int id) {
        if (ensureConnected()) {
            try {
                // The id is sent as a bare JSON number body.
                return request(APIConstants.URL_DB_USER_BY_ID, POST, User.class, id);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to query user by id", e);
            }
        }
        return null;
    }

    /**
     * Fetches the version of the running client.
     *
     * @return The version of this client implementation.
     */
    @Override
    public int getCurrentClientVersion() {
        return 1;
    }

    /**
     * Queries the server for the minimum client version it supports.
     *
     * @return The lowest client version supported by the server, or 0 if
     * it could not be determined.
     */
    @Override
    public int getMinSupportedClientVersion() {
        if (ensureConnected()) {
            try {
                return request(APIConstants.URL_API_VERSION_MIN, Integer.class);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to query server minimum client version, assuming none", e);
            }
        }
        // Return the lowest version possible
        return 0;
    }

    /**
     * Fetches the minimum server version that is required by this
     * client implementation.
     *
     * @return The lowest server version supported by this client implementation.
     */
    @Override
    public int getMinSupportedServerVersion() {
        return 1;
    }

    /**
     * Returns information about the currently authenticated user's profile,
     * dependant on whether they are allowed to see certain details based
     * on their authorization.
     *
     * @return The currently authenticated user's profile or null on
     * error or if user is not authenticated
     */
    @Override
    public User getSelf() {
        if (ensureConnected()) {
            try {
                return request(APIConstants.URL_API_USER_SELF, User.class);
            } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
                Log.e(LOG_TAG, "Failed to fetch own user information", e);
            }
        }
        return null;
    }

    /**
     * Null arguments keep the current value. A live client is rebuilt so the new credentials take
     * effect, and the result is the reconnect outcome; with no client it always returns true.
     */
    public boolean setCredentials(@Nullable String username, char @Nullable [] password) {
        if (username != null) this.username = username;
        if (password != null) this.password = password;
        if (client != null) {
            disconnect();
            return connect();
        }
        return true;
    }

    public void registerListener(@NotNull IClientEventListener listener) {
        eventListeners.add(listener);
    }

    public void unregisterListener(@NotNull IClientEventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * Fires only on real transitions, so repeated failures with the same state notify once.
     * Listeners run synchronously on the calling thread, and the copy-on-write list lets them
     * unregister during dispatch.
     */
    private void updateConnectionState(ConnectionState newConnectionState, ConnectionChangeReason reason) {
        if (this.connectionState != newConnectionState) {
            this.connectionState = newConnectionState;
            for (var listener : eventListeners) {
                listener.onConnectionStateChanged(connectionState, reason);
            }
        }
    }
}
