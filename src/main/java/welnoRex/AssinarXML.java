/*
 * Signs every infEvento element of an XML file with the private key and certificate from a PKCS12
 * file, and writes the signed document to a second path. All input comes from static fields filled
 * by the setters, so every setter has to run before main, whose arguments are ignored, and a later
 * call reuses whatever the previous caller left. Each Signature references its infEvento by Id and
 * is appended as the last child of that element's parent. Any failure is caught and passed to
 * PrintLogManifest.GeraLog with the CNPJ and key from setIdFeder and setChaveDoc, and nothing
 * reaches the caller.
 */
package welnoRex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Assina cada infEvento do XML (assinatura enveloped, C14N, RSA-SHA1, digest SHA-1, com o
 * certificado X509) e grava o XML assinado em UTF-8 no novo caminho. A Signature fica dentro de
 * evento, logo apos infEvento.
 */
public class AssinarXML {

    /**
     * These fields are static, so all callers share one set of inputs; each setter only stores its
     * argument.
     */
    private static String cCaminhoXML, cPastaLog, cIdFeder, cChaveDoc, cCaminhoXMLNovo, cCertificado, cSenhaCertificado;

    public static void setCaminhoXML(String Chave1) {
        cCaminhoXML = Chave1;
    }

    public static void setPastaLog(String Chave1) {
        cPastaLog = Chave1;
    }

    public static void setIdFeder(String Chave1) {
        cIdFeder = Chave1;
    }

    public static void setChaveDoc(String Chave1) {
        cChaveDoc = Chave1;
    }

    public static void setCaminhoXMLNovo(String Chave1) {
        cCaminhoXMLNovo = Chave1;
    }

    public static void setCertificado(String Chave1) {
        cCertificado = Chave1;
    }

    public static void setSenhaCertificado(String Chave1) {
        cSenhaCertificado = Chave1;
    }

    public static void main(String[] args) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("pkcs12");
            InputStream entrada = new FileInputStream(cCertificado);
            try {
                // The same password later unlocks the private key, so the key password must equal
                // the store password.
                ks.load(entrada, cSenhaCertificado.toCharArray());
            } finally {
                entrada.close();
            }
            // The loop takes the first alias that holds a key; if none does, it leaves alias at
            // the last one listed.
            String alias = "";
            Enumeration<String> aliasesEnum = ks.aliases();
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }
            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, cSenhaCertificado.toCharArray());

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Any DOCTYPE makes parse throw, so the input has to be a plain document without one.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new File(cCaminhoXML));

            XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
            // Every reference shares these transforms: enveloped removal, then inclusive C14N,
            // which is also the canonicalization used for SignedInfo.
            List<Transform> transforms = Arrays.asList(
                    fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                    fac.newTransform(CanonicalizationMethod.INCLUSIVE, (TransformParameterSpec) null));
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            // KeyInfo embeds the X509 certificate itself inside an X509Data element.
            KeyInfo keyInfo = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(certificate))));

            // The wildcard matches infEvento in any namespace, which works only because the
            // builder is namespace aware. A file with no infEvento is written back unsigned.
            NodeList eventos = doc.getElementsByTagNameNS("*", "infEvento");
            for (int i = 0; i < eventos.getLength(); i++) {
                Element infEvento = (Element) eventos.item(i);
                // Without a schema the parser does not know that Id is an ID attribute. Marking it
                // lets the "#Id" reference resolve to this element during signing.
                infEvento.setIdAttribute("Id", true);
                Reference ref = fac.newReference("#" + infEvento.getAttribute("Id"),
                        fac.newDigestMethod(DigestMethod.SHA1, null), transforms, null, null);
                SignedInfo si = fac.newSignedInfo(
                        fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                        fac.newSignatureMethod(SignatureMethod.RSA_SHA1, null), Collections.singletonList(ref));
                // Signing against the parent appends Signature as its last child. It therefore
                // lands directly after infEvento only when infEvento is the last child, which is
                // what the signature test checks.
                fac.newXMLSignature(si, keyInfo).sign(new DOMSignContext(privateKey, infEvento.getParentNode()));
            }

            // No indentation is requested: reformatting the signed element would change its
            // canonical bytes, and the digest would no longer match.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            OutputStream saida = new FileOutputStream(cCaminhoXMLNovo);
            try {
                transformer.transform(new DOMSource(doc), new StreamResult(saida));
            } finally {
                saida.close();
            }
        } catch (Exception e) {
            PrintLogManifest.GeraLog("Assinar XML - CNPJ " + cIdFeder + " Chave " + cChaveDoc + ": " + e.toString());
        }
    }
}
