// Stand-in for a networking library's request entry point: form POSTs carried by OkHttp off the
// main thread, the answer or error delivered on the main thread.
package networking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import errors.NetworkError;

import httpclient.HttpClient;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import priorities.RequestPriority;

import requests.StringResponseListener;

public final class NetworkClient {

    private static OkHttpClient client = new OkHttpClient();

    private NetworkClient() {}

    public static void initialize(Context context, HttpClient httpClient) {
        client = httpClient.okHttpClient();
    }

    public static PostRequestBuilder post(String url) {
        return new PostRequestBuilder(Objects.requireNonNull(url, "url"));
    }

    private static void onMainThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static class PostRequestBuilder {

        private final String url;
        private final FormBody.Builder form = new FormBody.Builder();
        private RequestPriority priority = RequestPriority.MEDIUM;

        private PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String name, String value) {
            form.add(name, value);
            return this;
        }

        public PostRequestBuilder setPriority(RequestPriority priority) {
            this.priority = priority;
            return this;
        }

        public PostRequest build() {
            return new PostRequest(url, form.build(), priority);
        }
    }

    public static class PostRequest {

        private final String url;
        private final FormBody body;
        // Carried only: OkHttp has no request priorities.
        private final RequestPriority priority;

        private PostRequest(String url, FormBody body, RequestPriority priority) {
            this.url = url;
            this.body = body;
            this.priority = priority;
        }

        public void getAsString(StringResponseListener listener) {
            Request request;
            try {
                request = new Request.Builder().url(url).post(body).build();
            } catch (IllegalArgumentException e) {
                onMainThread(() -> listener.onError(new NetworkError(0, e.toString())));
                return;
            }
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    onMainThread(() -> listener.onError(new NetworkError(0, e.toString())));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (ResponseBody responseBody = response.body()) {
                        String text = responseBody.string();
                        if (response.isSuccessful()) {
                            onMainThread(() -> listener.onResponse(text));
                        } else {
                            onMainThread(() -> listener.onError(new NetworkError(response.code(), text)));
                        }
                    } catch (IOException e) {
                        onMainThread(() -> listener.onError(new NetworkError(0, e.toString())));
                    }
                }
            });
        }
    }
}
