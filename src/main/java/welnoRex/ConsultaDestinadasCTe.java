/*
 * Queries the CT-e distribution web service (CTeDistribuicaoDFe) for documents addressed to one
 * taxpayer. Callers fill the static configuration through the setters, then call
 * ConsultaDocumentosCTe. That method loads the PKCS#12 certificate and registers a
 * client-certificate HTTPS protocol. It then builds a distDFeInt request and sends it through
 * CTeDistribuicaoDFeStub. The response XML comes back as a string; each failure is logged through
 * PrintLogManifest and returned as the literal string "Error".
 */
package welnoRex;

import br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe.CTeDistribuicaoDFeStub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

/*
    *
    * Metodo de Consulta de Distribuição Manifesto do Destinatário de CT-e
    */
public class ConsultaDestinadasCTe {
    /**
     * Port given to the registered https Protocol, so every connection made through that protocol
     * uses it.
     */
    private static int SSL_PORT = 443;
    /**
     * Static, so it keeps the previous call's text between calls; each successful call overwrites
     * it before returning.
     */
    private static String ResultList = null;
    /**
     * These fields are static even though their setters are instance methods, so every instance
     * shares one configuration and the last setter call wins.
     */
    private static String pIdCliente, cPastaConfig, senhaDoCertificadoDoCliente, caminhoDoCertificadoDoCliente, NumberUltNSU, NumberNSUDownload, UFIBGE;
    /**
     * TipoDownload 1 selects a single-NSU download request; any other value selects the
     * distribution request that starts after the last NSU.
     */
    private static Integer TipoDownload, indTipoAmbiente;
    static PrintLogManifest Log = new PrintLogManifest();

    /* Dados Proxy */
    private static String UsaProxy = null;
    private static String ServerProxy = null;
    private static String PortaProxy = null;
    private static String UserProxy = null;
    private static String SenhaProxy = null;
    private static String ChaveDownload = null;
    private static String cPastaGravaLog = null;
    private static String cTipoGravaLog = null;

    /* Dados Proxy */
    public static void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
        // Static, unlike the other setters; the values reach the socket factory only when
        // UtilizaProxy is exactly "S".
        UsaProxy = UtilizaProxy;
        ServerProxy = Server;
        PortaProxy = Porta;
        UserProxy = User;
        SenhaProxy = Senha;
    }

    public void setSIdCliente(String Chave1) {
        pIdCliente = Chave1;
    }   // CPF/CNPJ

    public void setPastaConfig(String Chave1) {
        cPastaConfig = Chave1;
    }

    public void setSenhaCertificado(String Chave1) {
        senhaDoCertificadoDoCliente = Chave1;
    }

    public void setCaminhoCertificado(String Chave1) {
        caminhoDoCertificadoDoCliente = Chave1;
    }

    public void setNSU(String Chave1) {
        NumberUltNSU = Chave1;
    }  // Numero Ultimo NSU
    
    public void setNSUDownload(String Chave1) {
        NumberNSUDownload = Chave1;
    }   // NSU de Download do Documento
    
    public void setOperaDownload(Integer Chave1) {
        TipoDownload = Chave1;
    }   // Alterna Operacao Download ou Distribui

    public void setUFIBGE(String Chave1) {
        UFIBGE = Chave1;
    }   // Estado IBGE

    public void setAmbiente(Integer Chave1) {
        indTipoAmbiente = Chave1;
    }   // 1-Homologacao; outro valor-Producao

    public void setChaveD(String Chave1) {
        // The value "0" means no key and is stored as null; any other value, including null, is
        // stored unchanged.
        if ("0".equals(Chave1)) {
            ChaveDownload = null;
        } else {
            ChaveDownload = Chave1;
        }
    } ;  // Chave para Download dos Documetos

    public void setPastaLog(String Chave1) {
        cPastaGravaLog = Chave1;
    }  // Pasta para gravacao do LOG

    public void setTipoLog(String Chave1) {
        cTipoGravaLog = Chave1;
    }   // 1-Salva Path Default; 2-Utiliza Caminho Path
    
    /**
     * Reads only the static fields filled by the setters, so those must be set first; the result
     * is the response XML text or "Error".
     */
    public static String ConsultaDocumentosCTe(String[] args) throws IOException, Exception {
        try {
            /* Endereco do WebService */
            String urlAdress = null;
            // As in ConsultaDestinadas: ambiente 1 is homologacao (tpAmb 2), any other value producao.
            String tpAmb = "1";
            // Comparing through Integer.valueOf(1).equals sends a null ambiente to the production
            // branch instead of throwing.
            if (Integer.valueOf(1).equals(indTipoAmbiente)) {
                urlAdress = "https://hom1.cte.fazenda.gov.br/CTeDistribuicaoDFe/CTeDistribuicaoDFe.asmx";
                tpAmb = "2";
            } else {
                urlAdress = "https://www1.cte.fazenda.gov.br/CTeDistribuicaoDFe/CTeDistribuicaoDFe.asmx";
            }
            URL url = new URL(urlAdress);

            /* Inicio - Buscando o caminho do CACERTS criado para cada Estado */
            String arquivoCacertsGeradoParaCadaEstado = cPastaConfig + "/NFeCacertsAll";
            /* Fim - Buscando o caminho do CACERTS criado para cada Estado */

            /* Carregando Arquivo de certificado digital do Hardisk para Memória do Coputador */
            InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);

            /* Inicio - Validando Certificado Digital */
            KeyStore ks = KeyStore.getInstance("pkcs12");
            try {
                // A wrong password makes load throw IOException, which is logged as a wrong
                // password or invalid certificate.
                ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
            } catch (IOException e) {
                PrintLogManifest.GeraLog(" Senha do Certificado Digital esta incorreta ou Certificado inválido.");
                return "Error";
            }

            String alias = "";
            Enumeration<String> aliasesEnum = ks.aliases();
            // Stops at the first alias that holds a private key; if none does, alias ends as the
            // last alias listed, or stays empty when the store has none.
            while (aliasesEnum.hasMoreElements()) {
                alias = aliasesEnum.nextElement();
                if (ks.isKeyEntry(alias)) {
                    break;
                }
            }

            X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
            // The key is read with the store password, so a key protected by a different password
            // fails here and lands in the outer catch.
            PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

            try {
                // Only an expired certificate gets its own message; a not-yet-valid one throws
                // CertificateNotYetValidException, which reaches the outer catch and also returns
                // "Error".
                certificate.checkValidity();
            } catch (CertificateExpiredException e) {
                PrintLogManifest.GeraLog(" Certificado Expirado!");
                return "Error";
            }
            /* Fim do Teste de senha de certificado digital */

            /* Inicio - Criando Protocolo Seguro com Certificados SSL */
            try {
                SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
                // The trust store path is cPastaConfig plus /NFeCacertsAll, so the configuration
                // folder must hold that file.
                socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);

                if (UsaProxy.equals("S")) {
                    socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);
                }

                /* Definindo Protocolo HTTPS na Conexao */
                Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
                // registerProtocol replaces the https handler for the whole JVM in Commons
                // HttpClient, so later https calls in the process also present this certificate
                // until another registration.
                Protocol.registerProtocol("https", protocol);
            } catch (Exception e) {
                PrintLogManifest.GeraLog(e.toString());
                return "Error";
            }
            /* Fim - Criando Protocolo Seguro com Certificado Digital SSL */

            /* Chaves de XML para conexao */
            String DadosCTe = null;

            // Example: TipoDownload 1 with NumberNSUDownload "000000000000123" asks for that one
            // NSU inside consNSU; otherwise the body asks for everything after NumberUltNSU inside
            // distNSU.
            if (TipoDownload == 1) {
                DadosCTe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"1.00\">"
                        + "<tpAmb>" + tpAmb + "</tpAmb><cUFAutor>" + UFIBGE + "</cUFAutor>"
                        + "<CNPJ>" + pIdCliente + "</CNPJ>"
                        + "<consNSU>" + "<NSU>" + NumberNSUDownload + "</NSU>" + "</consNSU>"
                        + "</distDFeInt>";
            } else {
                DadosCTe = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                        + "<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"1.00\">"
                        + "<tpAmb>" + tpAmb + "</tpAmb><cUFAutor>" + UFIBGE + "</cUFAutor>"
                        + "<CNPJ>" + pIdCliente + "</CNPJ>"
                        + "<distNSU>" + "<ultNSU>" + NumberUltNSU + "</ultNSU>" + "</distNSU>"
                        + "</distDFeInt>";
            }

            /* Transformar Dados em OM */
            OMElement omeCTe = AXIOMUtil.stringToOM(DadosCTe);

            /* Enviando Pedido para WebService do Sefaz */
            try {
                CTeDistribuicaoDFeStub.CteDistDFeInteresseResponse resultCTe;
                // The request XML travels as the extra element of cteDadosMsg, which is the
                // message the stub sends.
                CTeDistribuicaoDFeStub.CteDadosMsg_type0 dadosMsgCTe = new CTeDistribuicaoDFeStub.CteDadosMsg_type0();

                dadosMsgCTe.setExtraElement(omeCTe);

                CTeDistribuicaoDFeStub.CteDistDFeInteresse distDFeInteresseCTe = new CTeDistribuicaoDFeStub.CteDistDFeInteresse();
                distDFeInteresseCTe.setCteDadosMsg(dadosMsgCTe);

                CTeDistribuicaoDFeStub stub = new CTeDistribuicaoDFeStub(url.toString());

                resultCTe = stub.cteDistDFeInteresse(distDFeInteresseCTe);       
                // The answer is the extra element of the result, turned back into XML text with
                // toString; any failure in the call or in reading it returns "Error".
                ResultList = resultCTe.getCteDistDFeInteresseResult().getExtraElement().toString();
            } catch (Exception e) {
                PrintLogManifest.GeraLog(e.toString());
                return "Error";
            }

            return ResultList;
        } catch (Exception e) {
            PrintLogManifest.GeraLog(e.toString());
            return "Error";
        }
    }
}
