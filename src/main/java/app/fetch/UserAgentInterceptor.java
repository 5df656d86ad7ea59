/*
 * Network interceptor that sets each request's User-Agent to one configured value, or removes the
 * header when that value is null, then sends the request on.
 */
package app.fetch;

import app.log.ErrorLog;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

public final class UserAgentInterceptor implements Interceptor {
    public final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public final Response intercept(Interceptor.Chain chain) throws java.io.IOException {
        // Assumes OkHttp's own chain implementation; any other Chain fails with
        // ClassCastException.
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        Request.Builder requestBuilder = realChain.request().newBuilder();
        if (this.userAgent == null) {
            requestBuilder.removeHeader("User-Agent");
        } else {
            requestBuilder.header("User-Agent", this.userAgent);
        }
        Request request = requestBuilder.build();
        ErrorLog.trace();
        return realChain.proceed(request);
    }
}
