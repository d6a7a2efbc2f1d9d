/*
 * STAND-IN (substituto de teste): faz o papel dos web services da SEFAZ / Ambiente Nacional
 * (NFeDistribuicaoDFe, CTeDistribuicaoDFe e NFeRecepcaoEvento4) para testes e para o exemplo.
 * Nao e o servico real: HTTPS em 127.0.0.1:443, exige certificado de cliente confiavel
 * (sefaz.p12 feito por stubs/certificados.sh) e responde SOAP 1.2 calculando cada resposta a
 * partir do pedido e dos documentos XML da pasta (NSU 1, 2, 3... em ordem de nome).
 *
 * Uso (como root, pela porta 443): java stubs/SefazSimulado.java [pastaCertificados] [pastaDocumentos]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SefazSimulado {

    static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";
    static File pastaDocumentos;
    static long protocolo = 0;

    public static void main(String[] args) throws Exception {
        String pastaCertificados = args.length > 0 ? args[0] : "certificados";
        pastaDocumentos = new File(args.length > 1 ? args[1] : "stubs/documentos");

        char[] senha = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream entrada = new FileInputStream(pastaCertificados + "/sefaz.p12")) {
            ks.load(entrada, senha);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, senha);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        HttpsServer servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        servidor.createContext("/", SefazSimulado::atende);
        servidor.start();
        System.out.println("SEFAZ simulado em https://127.0.0.1:443, documentos em " + pastaDocumentos);
    }

    static void atende(HttpExchange troca) {
        int status = 200;
        String corpo;
        try {
            Document pedido = parse(troca.getRequestBody().readAllBytes());
            Element operacao = primeiroFilho((Element) pedido.getElementsByTagNameNS(SOAP12, "Body").item(0));
            String ns = operacao.getNamespaceURI();
            String nome = operacao.getLocalName();
            if (nome.equals("nfeDadosMsg")) {
                corpo = "<nfeRecepcaoEventoNFResult xmlns=\"" + ns + "\">" + recepcaoEvento(operacao) + "</nfeRecepcaoEventoNFResult>";
            } else if (nome.endsWith("DistDFeInteresse")) {
                corpo = "<" + nome + "Response xmlns=\"" + ns + "\"><" + nome + "Result>" + distribuicao(operacao)
                        + "</" + nome + "Result></" + nome + "Response>";
            } else {
                throw new IllegalArgumentException("Operacao desconhecida: " + nome);
            }
        } catch (Exception e) {
            status = 500;
            corpo = "<soap:Fault><soap:Code><soap:Value>soap:Receiver</soap:Value></soap:Code><soap:Reason><soap:Text xml:lang=\"pt\">"
                    + e.toString().replace("&", "&amp;").replace("<", "&lt;") + "</soap:Text></soap:Reason></soap:Fault>";
        }
        byte[] resposta = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + SOAP12 + "\"><soap:Body>"
                + corpo + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        try (OutputStream saida = troca.getResponseBody()) {
            troca.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            troca.sendResponseHeaders(status, resposta.length);
            saida.write(resposta);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // distDFeInt: distNSU (os posteriores a ultNSU), consNSU (um NSU) ou consChNFe (uma chave)
    static String distribuicao(Element operacao) throws Exception {
        Element pedido = (Element) operacao.getElementsByTagNameNS("*", "distDFeInt").item(0);
        String ns = pedido.getNamespaceURI();
        String ultNSU = texto(pedido, "ultNSU"), nsu = texto(pedido, "NSU"), chave = texto(pedido, "chNFe");
        File[] arquivos = new File(pastaDocumentos, ns.endsWith("/cte") ? "cte" : "nfe").listFiles();
        Arrays.sort(arquivos);

        StringBuilder lote = new StringBuilder();
        long ultimo = 0;
        // Every matching file goes into one reply, with no cap on the batch. The real
        // NFeDistribuicaoDFe returns at most 50 documents per response. So a client that loops
        // until ultNSU reaches maxNSU ends here after a single call.
        for (int i = 0; i < arquivos.length; i++) {
            long numero = i + 1;
            byte[] xml = Files.readAllBytes(arquivos[i].toPath());
            Element raiz = parse(xml).getDocumentElement();
            boolean escolhido = ultNSU != null ? numero > Long.parseLong(ultNSU)
                    : nsu != null ? numero == Long.parseLong(nsu) : chave.equals(texto(raiz, "chNFe"));
            if (escolhido) {
                ByteArrayOutputStream gzip = new ByteArrayOutputStream();
                try (GZIPOutputStream saida = new GZIPOutputStream(gzip)) {
                    saida.write(xml);
                }
                lote.append("<docZip NSU=\"").append(String.format("%015d", numero)).append("\" schema=\"")
                        .append(raiz.getLocalName()).append("_v").append(raiz.getAttribute("versao")).append(".xsd\">")
                        .append(Base64.getEncoder().encodeToString(gzip.toByteArray())).append("</docZip>");
                ultimo = numero;
            }
        }
        String maxNSU = String.format("%015d", arquivos.length);
        boolean achou = lote.length() > 0;
        return "<retDistDFeInt xmlns=\"" + ns + "\" versao=\"" + pedido.getAttribute("versao") + "\"><tpAmb>" + texto(pedido, "tpAmb")
                + "</tpAmb><verAplic>SIMULADO</verAplic>"
                + (achou ? "<cStat>138</cStat><xMotivo>Documento localizado</xMotivo>" : "<cStat>137</cStat><xMotivo>Nenhum documento localizado</xMotivo>")
                + "<dhResp>" + agora() + "</dhResp><ultNSU>" + (achou ? String.format("%015d", ultimo) : maxNSU) + "</ultNSU><maxNSU>"
                + maxNSU + "</maxNSU>" + (achou ? "<loteDistDFeInt>" + lote + "</loteDistDFeInt>" : "") + "</retDistDFeInt>";
    }

    // envEvento: confere a assinatura de cada evento e o Id = "ID" + tpEvento + chNFe + nSeqEvento
    static String recepcaoEvento(Element operacao) throws Exception {
        // O lote e copiado para um documento proprio: a canonicalizacao nao pode ver o envelope SOAP
        Document lote = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element env = (Element) lote.importNode(operacao.getElementsByTagNameNS("*", "envEvento").item(0), true);
        lote.appendChild(env);
        String ns = env.getNamespaceURI();

        StringBuilder retornos = new StringBuilder();
        NodeList eventos = env.getElementsByTagNameNS(ns, "evento");
        for (int i = 0; i < eventos.getLength(); i++) {
            Element evento = (Element) eventos.item(i);
            Element inf = (Element) evento.getElementsByTagNameNS(ns, "infEvento").item(0);
            inf.setIdAttribute("Id", true);
            String idEsperado = "ID" + texto(inf, "tpEvento") + texto(inf, "chNFe")
                    + String.format("%02d", Integer.parseInt(texto(inf, "nSeqEvento")));
            Node assinatura = evento.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
            String situacao;
            // The signature is checked only against the key in the event's own certificate.
            // Nothing checks that the certificate chains to a trusted authority or matches the
            // event's author, which the real SEFAZ service rejects when it fails.
            if (assinatura == null || !assinaturaConfere(assinatura)) {
                situacao = "<cStat>297</cStat><xMotivo>Rejeicao: Assinatura difere do calculado</xMotivo>";
            } else if (!idEsperado.equals(inf.getAttribute("Id"))) {
                situacao = "<cStat>215</cStat><xMotivo>Rejeicao: Id difere de tpEvento + chNFe + nSeqEvento</xMotivo>";
            } else {
                situacao = "<cStat>135</cStat><xMotivo>Evento registrado e vinculado a NF-e</xMotivo>";
            }
            retornos.append("<retEvento versao=\"1.00\"><infEvento><tpAmb>").append(texto(inf, "tpAmb"))
                    .append("</tpAmb><verAplic>SIMULADO</verAplic><cOrgao>").append(texto(inf, "cOrgao")).append("</cOrgao>")
                    .append(situacao).append("<chNFe>").append(texto(inf, "chNFe")).append("</chNFe><tpEvento>")
                    .append(texto(inf, "tpEvento")).append("</tpEvento><xEvento>").append(texto(inf, "descEvento"))
                    .append("</xEvento><nSeqEvento>").append(texto(inf, "nSeqEvento")).append("</nSeqEvento><dhRegEvento>")
                    .append(agora()).append("</dhRegEvento>");
            if (situacao.startsWith("<cStat>135")) {
                retornos.append("<nProt>").append(String.format("891%012d", ++protocolo)).append("</nProt>");
            }
            retornos.append("</infEvento></retEvento>");
        }
        return "<retEnvEvento xmlns=\"" + ns + "\" versao=\"1.00\"><idLote>" + texto(env, "idLote") + "</idLote><tpAmb>"
                + texto(env, "tpAmb") + "</tpAmb><verAplic>SIMULADO</verAplic><cOrgao>91</cOrgao><cStat>128</cStat>"
                + "<xMotivo>Lote de evento processado</xMotivo>" + retornos + "</retEnvEvento>";
    }

    // Valida a assinatura com a chave publica do certificado que o proprio evento traz
    static boolean assinaturaConfere(Node assinatura) throws Exception {
        DOMValidateContext contexto = new DOMValidateContext(new KeySelector() {
            public KeySelectorResult select(javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo, Purpose purpose,
                    javax.xml.crypto.AlgorithmMethod method, javax.xml.crypto.XMLCryptoContext context) throws KeySelectorException {
                for (Object dado : keyInfo.getContent()) {
                    if (dado instanceof X509Data) {
                        for (Object certificado : ((X509Data) dado).getContent()) {
                            if (certificado instanceof X509Certificate) {
                                PublicKey chave = ((X509Certificate) certificado).getPublicKey();
                                return () -> chave;
                            }
                        }
                    }
                }
                throw new KeySelectorException("Assinatura sem certificado X509");
            }
        }, assinatura);
        // As assinaturas de NF-e usam SHA-1 e RSA-SHA1, que a validacao segura do JDK recusa
        contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto).validate(contexto);
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static Element primeiroFilho(Element pai) {
        Node filho = pai.getFirstChild();
        while (filho.getNodeType() != Node.ELEMENT_NODE) {
            filho = filho.getNextSibling();
        }
        return (Element) filho;
    }

    static String texto(Element pai, String tag) {
        Node no = pai.getElementsByTagNameNS("*", tag).item(0);
        return no == null ? null : no.getTextContent();
    }

    static String agora() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
