package cn.daltaza.chaoxing.utils;

import java.io.IOException;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's one HTTP client. When the system property "chaoxing.server" names a server (such as
 * the stand-in of stubs/), every request goes there instead, with the same path and query.
 */
public class MyHttp {
    public static final String SERVER_PROPERTY = "chaoxing.server";

    /**
     * Runs on every call made with this client, including those made through getClient.
     */
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(chain -> chain.proceed(chain.request().newBuilder().url(target(chain.request().url())).build()))
            .build();

    private static HttpUrl target(HttpUrl url) {
        // Read on each request, so setting the property takes effect without a new client.
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        // A property value that is not a URL fails here.
        HttpUrl base = Objects.requireNonNull(HttpUrl.parse(server));
        return url.newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
    }

    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * GET with the given cookie; answers the body, or "" when the request fails.
     */
    public static String getUrl(String url, String cookie) {
        Request request = new Request.Builder().url(url).addHeader("cookie", cookie).build();
        try (Response response = client.newCall(request).execute()) {
            return Objects.requireNonNull(response.body()).string();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
