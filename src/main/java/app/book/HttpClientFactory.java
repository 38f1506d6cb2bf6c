/*
 * Builds an Apache HttpClient that speaks HTTP/1.1 with UTF-8 content, serves http on port 80 and
 * https on port 443, and shares a thread-safe connection pool among threads. HTTPS sockets come
 * from SystemTrustSocketFactory, which overrides both socket-creating methods to use its own TLS
 * context rather than the keystore given to the superclass. If any step throws, a plain
 * DefaultHttpClient built from the same params is returned instead.
 */
package app.book;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpClientFactory {

    public static class SystemTrustSocketFactory extends SSLSocketFactory {
        /**
         * Runs after super(keyStore) and before the constructor body. A missing TLS provider
         * surfaces as the declared NoSuchAlgorithmException.
         */
        final SSLContext sslContext = SSLContext.getInstance("TLS");

        public SystemTrustSocketFactory(final KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(keyStore);
            // Uses the platform's default trust managers
            sslContext.init(null, null, null);
        }

        /**
         * Layers TLS over an already connected socket. autoClose says whether closing the TLS
         * socket also closes the underlying one.
         */
        public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose)
                throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    public static HttpClient createHttpClient(HttpParams params) {
        DefaultHttpClient ret;
        try {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading from a null stream creates an empty keystore, which only serves the
            // superclass constructor.
            keyStore.load(null, null);
            SSLSocketFactory sf = new SystemTrustSocketFactory(keyStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            // These calls change the caller's params object itself. If an earlier step throws, the
            // fallback client gets params without these settings.
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            SchemeRegistry schReg = new SchemeRegistry();
            schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schReg.register(new Scheme("https", sf, 443));
            ClientConnectionManager conManager = new ThreadSafeClientConnManager(params, schReg);
            ret = new DefaultHttpClient(conManager, params);
        } catch (Exception e) {
            ret = new DefaultHttpClient(params);
        }
        return ret;
    }
}
