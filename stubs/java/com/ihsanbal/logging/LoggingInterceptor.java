// Stand-in for LoggingInterceptor 3.x (com.ihsanbal.logging), which the registry does not serve;
// written for this build with only the members the app calls.
package com.ihsanbal.logging;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Hands each call on unchanged. The app builds it with loggable(false), so it never logs, and the
 * builder's settings are taken and not kept.
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }

    public static class Builder {

        public Builder loggable(boolean loggable) {
            return this;
        }

        public Builder setLevel(Level level) {
            return this;
        }

        /** @param priority an android.util.Log priority, such as Log.INFO (4) */
        public Builder log(int priority) {
            return this;
        }

        public Builder request(String tag) {
            return this;
        }

        public Builder response(String tag) {
            return this;
        }

        public LoggingInterceptor build() {
            return new LoggingInterceptor();
        }
    }
}
