package org.dravevo.zms.server.routing;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a route class as the handler of one path and method; DravevoHttpRouteHandler
 * registers every method so marked.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HttpRoute {
    /**
     * Compared with the request path after the query string is removed. Two routes with the same
     * path and method overwrite each other.
     */
    String path();

    HttpMethod method() default HttpMethod.GET;

    /**
     * Applied after the route method returns and overrides any value the route set.
     */
    String contentType() default "application/json; charset=UTF-8";
}
