/*
 * Exercises the CT-e distribution service in two ways: through ConsultaDestinadasCTe's static
 * query, and by driving the generated CTeDistribuicaoDFeStub asynchronously with a hand-built
 * SocketFactoryDinamico. Receptor collects the callback's result or error and releases a latch, so
 * the test thread can wait with a time limit.
 */
package welnoRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe.CTeDistribuicaoDFeCallbackHandler;
import br.inf.portalfiscal.www.cte.wsdl.ctedistribuicaodfe.CTeDistribuicaoDFeStub;

/** Contra o SEFAZ simulado que testes.sh inicia. */
public class ConsultaDestinadasCTeTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Before
    public void configura() throws Exception {
        new PrintLogManifest().IniciaLOG(pasta.getRoot().getPath());
    }

    @Test
    public void distNSUDesdeZeroTrazOsDoisCTeNoAmbientePedido() throws Exception {
        ConsultaDestinadasCTe consulta = new ConsultaDestinadasCTe();
        consulta.setSIdCliente("12345678000195");
        consulta.setPastaConfig("certificados");
        consulta.setCaminhoCertificado("certificados/cliente.pfx");
        consulta.setSenhaCertificado("123456");
        consulta.setUFIBGE("35");
        consulta.setAmbiente(1);
        consulta.setOperaDownload(0);
        consulta.setNSU("0");
        ConsultaDestinadasCTe.setDadosProxy("N", null, null, null, null);

        String retorno = ConsultaDestinadasCTe.ConsultaDocumentosCTe(null);
        // setAmbiente(1) is expected to give tpAmb 2 in the reply, and setAmbiente(2) to give
        // tpAmb 1, as the second call checks.
        assertTrue(retorno, retorno.contains("<tpAmb>2</tpAmb>") && retorno.contains("<cStat>138</cStat>"));
        // split counts occurrences: a reply with two "<docZip " markers splits into three pieces,
        // giving 2.
        assertEquals(2, retorno.split("<docZip ").length - 1);

        consulta.setAmbiente(2);
        assertTrue(ConsultaDestinadasCTe.ConsultaDocumentosCTe(null).contains("<tpAmb>1</tpAmb>"));
    }

    static class Receptor extends CTeDistribuicaoDFeCallbackHandler {
        /**
         * The latch is counted down on both success and error, so a failed call does not keep
         * await waiting for the full limit.
         */
        final CountDownLatch fim = new CountDownLatch(1);
        String resposta;
        Object dados;
        Exception erro;

        Receptor(Object clientData) {
            super(clientData);
        }

        public void receiveResultcteDistDFeInteresse(CTeDistribuicaoDFeStub.CteDistDFeInteresseResponse result) {
            // The payload text and the constructor's client data are stored before the countdown,
            // so the waiting thread sees both once await returns.
            resposta = result.getCteDistDFeInteresseResult().getExtraElement().toString();
            dados = getClientData();
            fim.countDown();
        }

        public void receiveErrorcteDistDFeInteresse(Exception e) {
            erro = e;
            fim.countDown();
        }
    }

    @Test
    public void chamadaAssincronaEntregaOResultadoEOsDadosDoCliente() throws Exception {
        KeyStore ks = KeyStore.getInstance("pkcs12");
        try (FileInputStream entrada = new FileInputStream("certificados/cliente.pfx")) {
            ks.load(entrada, "123456".toCharArray());
        }
        // The test PFX must contain the alias "cliente", and its key password is the store
        // password.
        SocketFactoryDinamico fabrica = new SocketFactoryDinamico((X509Certificate) ks.getCertificate("cliente"),
                (PrivateKey) ks.getKey("cliente", "123456".toCharArray()));
        fabrica.setFileCacerts("certificados/NFeCacertsAll");
        // Registering replaces the https protocol for the whole JVM, so later https calls through
        // commons-httpclient in this run use this factory.
        Protocol.registerProtocol("https", new Protocol("https", fabrica, 443));

        CTeDistribuicaoDFeStub.CteDadosMsg_type0 dadosMsg = new CTeDistribuicaoDFeStub.CteDadosMsg_type0();
        // Asks through consNSU for the document at NSU 000000000000002, in the portalfiscal CT-e
        // namespace with tpAmb 1 and cUFAutor 35.
        dadosMsg.setExtraElement(AXIOMUtil.stringToOM("<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"1.00\">"
                + "<tpAmb>1</tpAmb><cUFAutor>35</cUFAutor><CNPJ>12345678000195</CNPJ><consNSU><NSU>000000000000002</NSU></consNSU></distDFeInt>"));
        CTeDistribuicaoDFeStub.CteDistDFeInteresse pedido = new CTeDistribuicaoDFeStub.CteDistDFeInteresse();
        pedido.setCteDadosMsg(dadosMsg);

        Object lote = new Object();
        Receptor receptor = new Receptor(lote);
        new CTeDistribuicaoDFeStub("https://www1.cte.fazenda.gov.br/CTeDistribuicaoDFe/CTeDistribuicaoDFe.asmx")
                .startcteDistDFeInteresse(pedido, receptor);

        // The test fails if neither callback fires within 60 seconds. After that, erro must be
        // null and the response must hold the requested NSU with schema procEventoCTe_v4.00.xsd.
        assertTrue(receptor.fim.await(60, TimeUnit.SECONDS));
        assertNull(receptor.erro);
        assertTrue(receptor.resposta, receptor.resposta.contains("<docZip NSU=\"000000000000002\" schema=\"procEventoCTe_v4.00.xsd\">"));
        // assertSame checks identity: the handler must hand back the very object given to its
        // constructor.
        assertSame(lote, receptor.dados);
    }
}
