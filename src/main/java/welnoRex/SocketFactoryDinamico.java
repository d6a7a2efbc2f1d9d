/*
 * Supplies commons-httpclient with TLS sockets that present a client certificate and key and trust
 * only the certificates in the file given to setFileCacerts. Each createSocket overload ends in
 * the five-argument one. That method either connects directly or, with proxy flag "S", connects to
 * the proxy and opens a CONNECT tunnel, then layers TLS over the plain socket. The SSLContext is
 * built on the first socket and cached in the instance, so the cacerts file must be set before
 * first use, while proxy data is read again for every socket. The tests register an instance as
 * the https Protocol.
 */
package welnoRex;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

/**
 * Abre as conexoes TLS do commons-httpclient apresentando o certificado do cliente e confiando
 * apenas nos servidores do arquivo NFeCacertsAll; com proxy, abre o tunel (CONNECT) por ele.
 */
public class SocketFactoryDinamico implements ProtocolSocketFactory {

    /**
     * This password protects only the in-memory key entry built in criaContexto; setKeyEntry and
     * kmf.init must use the same value.
     */
    private static final char[] SENHA_MEMORIA = "welnoRex".toCharArray();

    private X509Certificate certificate;
    private PrivateKey privateKey;
    private String fileCacerts;
    /**
     * Stays null until the first socket, then is built once by criaContexto and reused, so
     * changing fileCacerts after that has no effect.
     */
    private SSLContext contexto = null;

    /**
     * Only the exact value "S" turns the proxy on; anything else, including null, connects
     * directly.
     */
    private String UsaProxy = "N";
    private String ServerProxy = null;
    private String PortaProxy = null;
    private String UserProxy = null;
    private String SenhaProxy = null;

    public SocketFactoryDinamico(X509Certificate certificate, PrivateKey privateKey) {
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public void setFileCacerts(String fileCacerts) {
        this.fileCacerts = fileCacerts;
    }

    public void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
        UsaProxy = UtilizaProxy;
        ServerProxy = Server;
        PortaProxy = Porta;
        UserProxy = User;
        SenhaProxy = Senha;
    }

    public Socket createSocket(String host, int port) throws IOException {
        return createSocket(host, port, null, 0, new HttpConnectionParams());
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(host, port, localAddress, localPort, new HttpConnectionParams());
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
            HttpConnectionParams params) throws IOException {
        Socket socket = new Socket();
        // A null local address with port 0, as the two shorter overloads pass, binds to any local
        // address and an ephemeral port.
        socket.bind(new InetSocketAddress(localAddress, localPort));
        if ("S".equals(UsaProxy)) {
            // PortaProxy must hold a decimal number here, or parseInt throws
            // NumberFormatException. The timeout comes from the params, and 0 means wait without
            // limit.
            socket.connect(new InetSocketAddress(ServerProxy, Integer.parseInt(PortaProxy)), params.getConnectionTimeout());
            abreTunel(socket, host, port);
        } else {
            socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
        }
        if (contexto == null) {
            contexto = criaContexto();
        }
        // The TLS layer targets the real host and port even when the plain socket goes through the
        // proxy. With autoClose true, closing the SSL socket also closes the one below it.
        SSLSocket ssl = (SSLSocket) contexto.getSocketFactory().createSocket(socket, host, port, true);
        // Handshaking now makes certificate or trust failures surface as an exception from
        // createSocket rather than at the first write.
        ssl.startHandshake();
        return ssl;
    }

    // Contexto TLS: chave e certificado do cliente e os servidores confiaveis de NFeCacertsAll
    private SSLContext criaContexto() throws IOException {
        try {
            // load(null, null) creates an empty store, which is needed before setKeyEntry can add
            // the client key with its one-certificate chain.
            KeyStore chaves = KeyStore.getInstance("PKCS12");
            chaves.load(null, null);
            chaves.setKeyEntry("cliente", privateKey, SENHA_MEMORIA, new Certificate[] { certificate });
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(chaves, SENHA_MEMORIA);

            KeyStore confiaveis = KeyStore.getInstance("JKS");
            InputStream entrada = new FileInputStream(fileCacerts);
            try {
                // With a null password the JKS entries are loaded without checking the store's
                // integrity.
                confiaveis.load(entrada, null);
            } finally {
                entrada.close();
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(confiaveis);

            SSLContext novo = SSLContext.getInstance("TLS");
            novo.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            return novo;
        } catch (GeneralSecurityException e) {
            // createSocket may only throw IOException, so key and trust errors are wrapped,
            // keeping the original as the cause.
            throw new IOException(e.toString(), e);
        }
    }

    // Pede ao proxy um tunel ate host:port; com usuario, envia a autenticacao Basic
    private void abreTunel(Socket socket, String host, int port) throws IOException {
        // Example: host h and port 443 send "CONNECT h:443 HTTP/1.1", a "Host: h:443" header, an
        // optional Proxy-Authorization line, and then the empty line added when writing.
        String pedido = "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n";
        if (UserProxy != null && UserProxy.length() > 0) {
            // Basic credentials are the Base64 of user:password in UTF-8, sent only when a
            // non-empty user is set.
            pedido += "Proxy-Authorization: Basic "
                    + Base64.getEncoder().encodeToString((UserProxy + ":" + SenhaProxy).getBytes("UTF-8")) + "\r\n";
        }
        OutputStream saida = socket.getOutputStream();
        saida.write((pedido + "\r\n").getBytes("ISO-8859-1"));
        saida.flush();

        InputStream entrada = socket.getInputStream();
        StringBuilder resposta = new StringBuilder();
        int c;
        // Reading one byte at a time up to the blank line that ends the headers means nothing
        // after them is consumed from the stream the TLS layer will use. The loop also stops at
        // end of stream.
        while (resposta.indexOf("\r\n\r\n") < 0 && (c = entrada.read()) != -1) {
            resposta.append((char) c);
        }
        String status = resposta.toString().split("\r\n")[0];
        // Example: "HTTP/1.1 200 Connection established" passes, while "HTTP/1.1 407 ..." or an
        // empty reply closes the socket and throws.
        if (!status.matches("HTTP/1\\.[01] 200.*")) {
            socket.close();
            throw new IOException("Proxy recusou o tunel para " + host + ":" + port + ": " + status);
        }
    }
}
