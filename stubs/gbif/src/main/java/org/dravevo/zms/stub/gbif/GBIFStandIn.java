/*
 * Stand-in for the GBIF web API (https://api.gbif.org/v1), used for runs and tests here: it answers
 * the two calls the desktop client makes from a small data file.
 */
package org.dravevo.zms.stub.gbif;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serves {@code GET /v1/species/match?name=...} and {@code GET /v1/species/{usageKey}/iucnRedListCategory}
 * as GBIF does, for the species listed in a data file. Each line of the file holds the scientific
 * name, the usage key, the category code and the category name, separated by tabs; lines starting
 * with '#' are comments.
 */
public class GBIFStandIn {

    private record Taxon(String scientificName, long usageKey, String code, String category) {
    }

    private static final Gson GSON = new Gson();

    private final Map<String, Taxon> byName = new HashMap<>();
    private final Map<String, Taxon> byKey = new HashMap<>();

    private GBIFStandIn(List<String> lines) {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t");
            Taxon taxon = new Taxon(fields[0].trim(), Long.parseLong(fields[1].trim()), fields[2].trim(), fields[3].trim());
            byName.put(normalize(taxon.scientificName()), taxon);
            byKey.put(String.valueOf(taxon.usageKey()), taxon);
        }
    }

    /**
     * Names match regardless of case and of the spacing between their words.
     */
    private static String normalize(String name) {
        return name.trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    /**
     * Starts the stand-in on the loopback address; port 0 picks a free port. Its base URL is
     * {@code http://127.0.0.1:PORT/v1}.
     */
    public static HttpServer start(int port, Path dataFile) throws IOException {
        GBIFStandIn standIn = new GBIFStandIn(Files.readAllLines(dataFile, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/species/", standIn::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java -jar stub-gbif.jar PORT DATA_FILE");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("GBIF stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/v1");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] path = exchange.getRequestURI().getPath().substring("/v1/species/".length()).split("/");
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
            } else if (path.length == 1 && path[0].equals("match")) {
                sendJson(exchange, match(queryParameter(exchange, "name")));
            } else if (path.length == 2 && path[1].equals("iucnRedListCategory")) {
                Taxon taxon = byKey.get(path[0]);
                if (taxon == null) {
                    // GBIF answers a taxon without a category with no content.
                    exchange.sendResponseHeaders(204, -1);
                } else {
                    Map<String, Object> body = new LinkedHashMap<>();
                    body.put("category", taxon.category());
                    body.put("usageKey", taxon.usageKey());
                    body.put("scientificName", taxon.scientificName());
                    body.put("taxonomicStatus", "ACCEPTED");
                    body.put("code", taxon.code());
                    sendJson(exchange, body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private Map<String, Object> match(String name) {
        Map<String, Object> body = new LinkedHashMap<>();
        // Only names that are equal after normalising case and spacing match here, unlike GBIF,
        // which also returns FUZZY and HIGHERRANK matches.
        Taxon taxon = name != null ? byName.get(normalize(name)) : null;
        if (taxon == null) {
            body.put("confidence", 100);
            body.put("matchType", "NONE");
        } else {
            body.put("usageKey", taxon.usageKey());
            body.put("scientificName", taxon.scientificName());
            body.put("canonicalName", taxon.scientificName());
            // Rank, status and confidence are fixed values in this stub, whereas GBIF reports the
            // matched taxon's own rank, status and confidence.
            body.put("rank", "SPECIES");
            body.put("status", "ACCEPTED");
            body.put("confidence", 99);
            body.put("matchType", "EXACT");
        }
        body.put("synonym", false);
        return body;
    }

    private static String queryParameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0 && URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void sendJson(HttpExchange exchange, Object body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
