// Stand-in for an HTTP client library's client: it holds an OkHttp client with the builder's timeouts.
package httpclient;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClient {

    private final OkHttpClient client;

    public HttpClient() {
        this(new OkHttpClient());
    }

    private HttpClient(OkHttpClient client) {
        this.client = client;
    }

    public Builder newBuilder() {
        return new Builder(client.newBuilder());
    }

    // The OkHttp client that carries the requests (read by networking.NetworkClient).
    public OkHttpClient okHttpClient() {
        return client;
    }

    public static class Builder {

        private final OkHttpClient.Builder builder;

        private Builder(OkHttpClient.Builder builder) {
            this.builder = builder;
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        public Builder writeTimeout(long timeout, TimeUnit unit) {
            builder.writeTimeout(timeout, unit);
            return this;
        }

        public HttpClient build() {
            return new HttpClient(builder.build());
        }
    }
}
