package app.fetch;

import G1.Y0_2;

public final class UserAgentInterceptor implements O2.z_2 {
    public final String userAgent;

    public UserAgentInterceptor(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public final O2.H intercept(O2.y_2 chain) {
        T2.g_2 realChain = (T2.g_2) chain;
        Y0_2 requestBuilder = realChain.e.a();
        // A null agent removes the User-Agent header from the request instead of setting one.
        if (this.userAgent == null) {
            ((O2.u_2) requestBuilder.c).i("User-Agent");
        } else {
            requestBuilder.y("User-Agent", this.userAgent);
        }
        O2.E_2 request = requestBuilder.t();
        j3.f_2.w();
        return realChain.b(request);
    }
}
