/*
 * Request methods a route may declare, matched to Netty's by name.
 */
package org.dravevo.zms.server.routing;

public enum HttpMethod {
    GET,
    POST,
    DELETE,
    PUT,
}
