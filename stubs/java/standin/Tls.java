// Stand-in's throw-away TLS certificate, used by tests and the example; not part of the library.
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes a self-signed certificate for 127.0.0.1 with the JDK's keytool (once per JVM: its path is
 * kept in a system property, so class loaders that load this class again reuse it), and makes the
 * JVM trust it next to the JDK's own CAs.
 */
final class Tls {

    static final String PASSWORD = "standin";
    private static final String KEY_STORE_PROPERTY = "standin.keyStore";

    private Tls() {
    }

    /**
     * Makes the key store if this JVM has none yet, installs the trust, and returns the path of the
     * PKCS12 key store holding the server's key and certificate.
     */
    static synchronized Path install() throws Exception {
        String known = System.getProperty(KEY_STORE_PROPERTY);
        if (known != null && Files.exists(Paths.get(known))) {
            trust(Paths.get(known));
            return Paths.get(known);
        }
        Path dir = Files.createTempDirectory("standin-tls");
        dir.toFile().deleteOnExit();
        Path keys = dir.resolve("server.p12");
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin",
                "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-keystore", keys.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + output);
        }
        keys.toFile().deleteOnExit();
        System.setProperty(KEY_STORE_PROPERTY, keys.toString());
        trust(keys);
        return keys;
    }

    /**
     * Writes a trust store with the JDK's CAs plus the stand-in's certificate, points
     * javax.net.ssl.trustStore at it (read by TrustManagerFactory.init(null), as OkHttp does) and
     * makes it the default of SSLContext and HttpsURLConnection.
     */
    private static void trust(Path keys) throws Exception {
        KeyStore server = load(keys, "PKCS12", PASSWORD);
        Certificate certificate = server.getCertificate("standin");

        KeyStore trust = KeyStore.getInstance("PKCS12");
        Path cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts");
        if (Files.exists(cacerts)) {
            KeyStore jdk = load(cacerts, KeyStore.getDefaultType(), "changeit");
            trust.load(null, null);
            for (String alias : java.util.Collections.list(jdk.aliases())) {
                if (jdk.isCertificateEntry(alias)) {
                    trust.setCertificateEntry(alias, jdk.getCertificate(alias));
                }
            }
        } else {
            trust.load(null, null);
        }
        trust.setCertificateEntry("standin", certificate);
        Path trustFile = keys.resolveSibling("trust.p12");
        try (OutputStream out = Files.newOutputStream(trustFile)) {
            trust.store(out, PASSWORD.toCharArray());
        }
        trustFile.toFile().deleteOnExit();
        System.setProperty("javax.net.ssl.trustStore", trustFile.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private static KeyStore load(Path file, String type, String password) throws Exception {
        KeyStore store = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, password.toCharArray());
        }
        return store;
    }
}
