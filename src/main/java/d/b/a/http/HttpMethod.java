/*
 * Lists the two HTTP verbs a request can report; ApiRequest defaults to GET.
 */
package d.b.a.http;

public enum HttpMethod {
    POST,
    GET
}
