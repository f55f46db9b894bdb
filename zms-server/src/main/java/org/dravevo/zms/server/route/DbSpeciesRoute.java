/*
 * Maps species create, list, delete and update calls, and ancestry lookup and update, onto the
 * database, with one route for each. Every handler except list decodes its JSON request body into
 * a model object and passes it to the matching database method. The method's result is written
 * back as JSON. The database instance is the one the route handler shares with the other route
 * classes.
 */
package org.dravevo.zms.server.route;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;

import org.dravevo.zms.api.core.model.SpeciesAncestryData;
import org.dravevo.zms.db.core.Database;
import org.dravevo.zms.db.core.model.Species;
import org.dravevo.zms.server.route.util.RouteUtil;
import org.dravevo.zms.server.routing.HttpMethod;
import org.dravevo.zms.server.routing.HttpRoute;

public class DbSpeciesRoute {

    private final Database db;

    public DbSpeciesRoute (Database db)
    {
        this.db = db;
    }

    /**
     * Whatever addSpecies returns is sent back unchanged as the JSON response.
     */
    @HttpRoute (path = "/db/species/add", method = HttpMethod.POST)
    public void addSpecies (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.addSpecies(RouteUtil.readJson(request, Species.class)));
    }

    @HttpRoute (path = "/db/species/list")
    public void allSpecies (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.getAllSpecies());
    }

    @HttpRoute (path = "/db/species/delete", method = HttpMethod.POST)
    public void deleteSpecies (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.deleteSpecies(RouteUtil.readJson(request, Species.class)));
    }

    @HttpRoute (path = "/db/species/update", method = HttpMethod.PUT)
    public void updateSpecies (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.updateSpecies(RouteUtil.readJson(request, Species.class)));
    }

    /**
     * This route only reads data, but it takes POST because its species argument comes from the
     * JSON body.
     */
    @HttpRoute (path = "/db/species/ancestry", method = HttpMethod.POST)
    public void speciesAncestry (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        RouteUtil.writeJson(response.content(), db.getSpeciesAncestry(RouteUtil.readJson(request, Species.class)));
    }

    @HttpRoute (path = "/db/species/ancestry/update", method = HttpMethod.PUT)
    public void updateSpeciesAncestry (ChannelHandlerContext ctx, HttpRequest request, FullHttpResponse response)
    {
        // The body carries the species and its ancestry together in one object, which is split
        // into the two arguments below.
        SpeciesAncestryData speciesAncestry = RouteUtil.readJson(request, SpeciesAncestryData.class);
        // If the request had no full body, speciesAncestry is null and this line throws. The route
        // handler catches the exception and answers 500.
        RouteUtil.writeJson(response.content(), db.updateSpeciesAncestry(speciesAncestry.species(), speciesAncestry.ancestry()));
    }
}
