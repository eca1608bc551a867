// Stand-in for Fast Android Networking's request entry point: form POSTs carried by OkHttp off
// the main thread, the answer or error delivered on the main thread.
package com.androidnetworking;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AndroidNetworking {

    private static OkHttpClient client = new OkHttpClient();

    private AndroidNetworking() {}

    public static void initialize(Context context, OkHttpClient okHttpClient) {
        client = okHttpClient;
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

        private PostRequestBuilder(String url) {
            this.url = url;
        }

        public PostRequestBuilder addBodyParameter(String name, String value) {
            form.add(name, value);
            return this;
        }

        // Not kept: OkHttp has no request priorities.
        public PostRequestBuilder setPriority(Priority priority) {
            return this;
        }

        public PostRequest build() {
            return new PostRequest(url, form.build());
        }
    }

    public static class PostRequest {

        private final String url;
        private final FormBody body;

        private PostRequest(String url, FormBody body) {
            this.url = url;
            this.body = body;
        }

        public void getAsString(StringRequestListener listener) {
            Request request;
            try {
                request = new Request.Builder().url(url).post(body).build();
            } catch (IllegalArgumentException e) {
                onMainThread(() -> listener.onError(new ANError(0, e.toString())));
                return;
            }
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The detail is the exception text, where Fast Android Networking gives the
                    // fixed connectionError.
                    onMainThread(() -> listener.onError(new ANError(0, e.toString())));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (ResponseBody responseBody = response.body()) {
                        String text = responseBody.string();
                        if (response.isSuccessful()) {
                            onMainThread(() -> listener.onResponse(text));
                        } else {
                            // The body goes into the detail; Fast Android Networking keeps it in
                            // the error body and sets the detail to responseFromServerError.
                            onMainThread(() -> listener.onError(new ANError(response.code(), text)));
                        }
                    } catch (IOException e) {
                        onMainThread(() -> listener.onError(new ANError(0, e.toString())));
                    }
                }
            });
        }
    }
}
