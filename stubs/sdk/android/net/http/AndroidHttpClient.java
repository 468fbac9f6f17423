// Stand-in for android.net.http.AndroidHttpClient, Android's legacy HTTP library, which
// android-all no longer has. A working HttpClient over the served httpclient 4.5.14 that sends
// the given user agent. It builds on DefaultHttpClient: HttpClientBuilder's
// TLS classes clash with the org.apache.http.conn.ssl classes android-all still carries.
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    /**
     * Only the user agent is set here. Android's class also turns off redirects and sets socket
     * timeouts.
     */
    private AndroidHttpClient(String userAgent) {
        HttpProtocolParams.setUserAgent(getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }
}
