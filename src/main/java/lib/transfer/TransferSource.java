package lib.transfer;

import com.google.gson.annotations.Expose;

import java.io.InputStream;
import java.util.concurrent.Future;

import okhttp3.Response;

/**
 * Where a transfer reads its bytes from. Fields marked with Expose are kept in the Transfer row's JSON, so a
 * resumed transfer rebuilds the same source.
 */
public abstract class TransferSource {
    @Expose
    private String id;
    @Expose
    private String name;
    @Expose
    private String provider;
    @Expose
    private String user;
    @Expose
    private long contentLength;

    public TransferSource(String id) {
        this.id = id;
    }

    /**
     * A Future because resolving the URI may take a request; get() blocks until then.
     */
    public abstract Future<String> getUri();

    /**
     * Total number of bytes the source will deliver.
     */
    public abstract long getLength() throws Exception;

    /**
     * A stream of the source's bytes starting at offset.
     */
    public abstract InputStream getInputStream(long offset) throws Exception;

    /**
     * Reading the body consumes it, so the response body cannot be read again. A missing body
     * appends "null". Example: "... download status: 404 Not Found ...".
     */
    public String getErrorMessage(Class<?> clazz, String caller, Response response) throws java.io.IOException {
        return clazz + " " + caller + " status: " + response.code() + " " + response.message() + " "
                + (response.body() != null ? response.body().string() : null);
    }

    public String getId() { return id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getProvider() { return provider; }

    public void setProvider(String provider) { this.provider = provider; }

    public String getUser() { return user; }

    public void setUser(String user) { this.user = user; }

    public long getContentLength() { return contentLength; }

    public void setContentLength(long contentLength) { this.contentLength = contentLength; }
}
