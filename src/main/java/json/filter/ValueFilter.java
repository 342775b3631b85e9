package json.filter;

/**
 * Common type of the JSON value filters. It declares no method, so that a filter chain stays a
 * lambda target.
 */
public interface ValueFilter {
}
