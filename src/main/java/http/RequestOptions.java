package http;

public class RequestOptions {
    /**
     * An answer kept from an earlier request to the same URL is served instead of a fresh one.
     */
    public boolean useCache = false;
    public boolean showLoading = true;
}
