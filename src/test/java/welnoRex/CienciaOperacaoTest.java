/*
 * Calls CienciaOperacao.CienciaDocumentos end to end for one key and checks the reply text, the
 * signed event file, and the "Error" return for bad certificates. CienciaOperacao keeps its
 * settings in static setters, so configura sets every one of them again before each test and
 * points the files and the log at a fresh temporary folder. Otherwise, tests that change the
 * certificate path or the event would leak into the next one.
 */
package welnoRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/** Contra o SEFAZ simulado que testes.sh inicia. */
public class CienciaOperacaoTest {

    static final String CHAVE = "35261211111111000191550010000001231000001230";

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    File xml, assinado;

    @Before
    public void configura() throws Exception {
        new PrintLogManifest().IniciaLOG(pasta.getRoot().getPath());
        xml = new File(pasta.getRoot(), "evento.xml");
        assinado = new File(pasta.getRoot(), "evento_assinado.xml");
        CienciaOperacao.setSIdCliente("12345678000195");
        CienciaOperacao.setPastaConfig("certificados");
        CienciaOperacao.setPastaLog(pasta.getRoot().getPath());
        CienciaOperacao.setCaminhoCertificado("certificados/cliente.pfx");
        CienciaOperacao.setSenhaCertificado("123456");
        CienciaOperacao.setChaveDocumento(CHAVE);
        CienciaOperacao.setUFIBGE("35");
        CienciaOperacao.setAmbiente(1);
        CienciaOperacao.setDadosProxy("N", null, null, null, null);
        CienciaOperacao.setArqXML(xml.getPath());
        CienciaOperacao.setArqXMLAss(assinado.getPath());
    }

    @Test
    public void cienciaERegistradaComAAssinaturaLogoAposInfEvento() throws Exception {
        CienciaOperacao.setEvento(210210);
        String retorno = CienciaOperacao.CienciaDocumentos(null);
        assertTrue(retorno, retorno.contains("<cStat>135</cStat>") && retorno.contains("<tpEvento>210210</tpEvento>"));

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        // Namespace awareness is what makes getLocalName and getNamespaceURI return values below.
        Element evento = (Element) dbf.newDocumentBuilder().parse(assinado).getElementsByTagName("evento").item(0);
        // getFirstChild and getNextSibling are cast straight to Element, so this test also
        // requires the signed file to have no whitespace text between evento's children.
        Element infEvento = (Element) evento.getFirstChild();
        Element assinatura = (Element) infEvento.getNextSibling();
        assertEquals("infEvento", infEvento.getLocalName());
        assertEquals("Signature", assinatura.getLocalName());
        assertEquals("http://www.w3.org/2000/09/xmldsig#", assinatura.getNamespaceURI());
        assertTrue(assinatura.getTextContent().length() > 0);
    }

    @Test
    public void justificativaAcentuadaChegaIntactaComCharsetDaPlataformaNaoUTF8() throws Exception {
        // surefire roda os testes com -Dfile.encoding=ISO-8859-1, como numa code page do Windows
        assertNotEquals(StandardCharsets.UTF_8, Charset.defaultCharset());
        // The test expects 135 for an accented justification while the platform charset is not
        // UTF-8, so the text must be sent the same way whatever the platform charset is.
        CienciaOperacao.setEvento(210240);
        CienciaOperacao.setJustif("Mercadoria não entregue ao destinatário");
        String retorno = CienciaOperacao.CienciaDocumentos(null);
        assertTrue(retorno, retorno.contains("<cStat>135</cStat>") && retorno.contains("<tpEvento>210240</tpEvento>"));
    }

    @Test
    public void certificadoExpiradoDevolveErrorSemMontarOEvento() throws Exception {
        CienciaOperacao.setCaminhoCertificado("certificados/expirado.pfx");
        CienciaOperacao.setEvento(210210);
        // The expired certificate must be rejected before the event file is written, which is why
        // the test checks that evento.xml does not exist.
        assertEquals("Error", CienciaOperacao.CienciaDocumentos(null));
        assertFalse(xml.exists());
    }

    @Test
    public void certificadoInexistenteDevolveErrorEmVezDaRespostaAnterior() throws Exception {
        CienciaOperacao.setEvento(210210);
        // A first call succeeds so that the failing call after it shows "Error" is returned, not
        // the earlier reply.
        assertTrue(CienciaOperacao.CienciaDocumentos(null).contains("<cStat>135</cStat>"));
        CienciaOperacao.setCaminhoCertificado(new File(pasta.getRoot(), "nao_existe.pfx").getPath());
        assertEquals("Error", CienciaOperacao.CienciaDocumentos(null));
    }
}
