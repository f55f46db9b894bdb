/*
 * Configuration read through Gson, with the lowercase names "tcp" and "unix" selecting the
 * listener type. Fields left unset keep these defaults: one plain TCP listener on "::" port 8080,
 * a MySQL database on localhost with autoupgrade on, and loopback addresses as trusted proxies.
 */
package org.dravevo.zms.server;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerConfig {
    public enum ListenerType {
        @SerializedName("tcp") TCP,
        @SerializedName("unix") UNIX
    }
    public record SSL(boolean enabled, String certificate, String certificateKey) {}
    public record Listener(ListenerType type, String host, int port, String path, SSL ssl) {}

    public List<Listener> listeners = List.of(
            new Listener(ListenerType.TCP, "::", 8080, null, null)
    );

    public record Database(String type, String host, String name, String username, String password, boolean autoupgrade) {}
    public Database database = new Database("mysql",
            "localhost", "dravevo_zms", "dravevo", "dravevo", true);
    // NOTE use the rawest form of the IP address possible, in lower case, e.g. ::1 becomes 0:0:0:0:0:0:0:1
    public List<String> trustedProxies = List.of("0:0:0:0:0:0:0:1", "127.0.0.1");
}
