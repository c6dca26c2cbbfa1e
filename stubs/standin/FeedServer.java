package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Stand-in for the outside servers the app fetches from (the observatory's pages, the news feeds,
 * the vendor's feeds and app icons), which can't be reached here. On 127.0.0.1 it is the HTTP
 * proxy that the JVM's proxy settings send the app's connections to, and it answers each URL with
 * the file FOLDER/host/path (query left off), 404 where there is none. https:// requests arrive
 * as CONNECT; it then speaks TLS with a self-signed certificate, made with the JDK's keytool, for
 * the host folders present at the first start; the JVM's trust store settings name that file.
 * The app's URLs stay as they are: only these settings point them here.
 */
public class FeedServer {

    /** The folder served; a JVM-wide setting, so a server started under another class loader follows it. */
    public static final String FOLDER_PROPERTY = "feeds";

    /**
     * Serves folder from now on, starting the server and setting the JVM's proxy and trust store
     * properties the first time in this JVM.
     */
    public static synchronized void start(File folder) throws Exception {
        System.setProperty(FOLDER_PROPERTY, folder.getAbsolutePath());
        if (System.getProperty("http.proxyPort") != null) {
            return;
        }
        File store = new File(System.getProperty("javax.net.ssl.trustStore", "target/feeds-tls.p12"));
        String password = System.getProperty("javax.net.ssl.trustStorePassword", "standin");
        makeCertificate(folder, store, password);
        System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", password);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    Thread worker = new Thread(() -> serve(socket, tls));
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "feed-server");
        acceptor.setDaemon(true);
        acceptor.start();
        String port = String.valueOf(server.getLocalPort());
        for (String scheme : new String[] { "http", "https" }) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        System.setProperty("http.nonProxyHosts", "");
    }

    private static void makeCertificate(File folder, File store, String password) throws Exception {
        List<String> sans = new ArrayList<String>();
        File[] hosts = folder.listFiles(File::isDirectory);
        for (File host : hosts == null ? new File[0] : hosts) {
            sans.add("dns:" + host.getName());
        }
        sans.add("dns:localhost");
        store.getAbsoluteFile().getParentFile().mkdirs();
        store.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "feeds", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=feed stand-in",
                "-ext", "SAN=" + String.join(",", sans), "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    private static void serve(Socket socket, SSLContext tls) {
        try (Socket s = socket) {
            String[] request = readHead(s.getInputStream()).split(" ");
            String host;
            String path;
            Socket conn = s;
            if (request[0].equals("CONNECT")) {
                host = request[1].split(":")[0];
                s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(s, host, s.getPort(), true);
                ssl.setUseClientMode(false);
                conn = ssl;
                path = URI.create(readHead(ssl.getInputStream()).split(" ")[1]).getPath();
            } else {
                URI uri = URI.create(request[1]);
                host = uri.getHost();
                path = uri.getPath();
            }
            File file = new File(new File(System.getProperty(FOLDER_PROPERTY), host), path);
            OutputStream out = conn.getOutputStream();
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            String status = file.isFile() ? "200 OK" : "404 Not Found";
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            conn.close();
        } catch (Exception e) {
            // the client sees the connection close
        }
    }

    /** Reads a request head to its blank line and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int last4 = 0;
        int c;
        while (last4 != 0x0d0a0d0a && (c = in.read()) != -1) {
            head.write(c);
            last4 = (last4 << 8) | c;
        }
        return head.toString(StandardCharsets.US_ASCII).split("\r\n")[0];
    }
}
