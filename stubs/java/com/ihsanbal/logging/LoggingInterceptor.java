// Stand-in for LoggingInterceptor 3.x (com.ihsanbal.logging), which the registry does not serve;
// written for this build with only the members the app calls.
package com.ihsanbal.logging;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;

/**
 * Passes each call on; when loggable, logs the request under the request tag and the response under
 * the response tag, with android.util.Log at the given priority and as much as the Level says.
 */
public class LoggingInterceptor implements Interceptor {

    private static final long MAX_BODY = 256 * 1024;

    private final Builder builder;

    private LoggingInterceptor(Builder builder) {
        this.builder = builder;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!builder.loggable || builder.level == Level.NONE) {
            return chain.proceed(request);
        }

        StringBuilder out = new StringBuilder();
        out.append("--> ").append(request.method()).append(' ').append(request.url());
        if (builder.level == Level.HEADERS || builder.level == Level.BODY) {
            out.append('\n').append(request.headers());
        }
        RequestBody body = request.body();
        if (builder.level == Level.BODY && body != null) {
            Buffer buffer = new Buffer();
            body.writeTo(buffer);
            out.append('\n').append(buffer.readUtf8());
        }
        Log.println(builder.priority, builder.requestTag, out.toString());

        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long ms = (System.nanoTime() - start) / 1000000;

        out.setLength(0);
        out.append("<-- ").append(response.code()).append(' ').append(response.message())
                .append(' ').append(response.request().url()).append(" (").append(ms).append("ms)");
        if (builder.level == Level.HEADERS || builder.level == Level.BODY) {
            out.append('\n').append(response.headers());
        }
        if (builder.level == Level.BODY) {
            out.append('\n').append(response.peekBody(MAX_BODY).string());
        }
        Log.println(builder.priority, builder.responseTag, out.toString());
        return response;
    }

    public static class Builder {

        private boolean loggable;
        private Level level = Level.BASIC;
        private int priority = Log.INFO;
        private String requestTag = "LoggingI";
        private String responseTag = "LoggingI";

        public Builder() {
        }

        public Builder loggable(boolean loggable) {
            this.loggable = loggable;
            return this;
        }

        public Builder setLevel(Level level) {
            this.level = level;
            return this;
        }

        /** @param priority an android.util.Log priority, such as Log.INFO (4) */
        public Builder log(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder request(String tag) {
            this.requestTag = tag;
            return this;
        }

        public Builder response(String tag) {
            this.responseTag = tag;
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor(this);
        }
    }
}
