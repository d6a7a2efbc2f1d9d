/*
 * Runs ConsultaDestinadas.ConsultaDocumentos against the service for the three query modes, a
 * wrong certificate password, and a proxy with Basic credentials. configura restores every setting
 * before each test, including a direct connection. The proxy data is set through a static method,
 * so later tests would otherwise inherit it.
 */
package welnoRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Contra o SEFAZ simulado e o tinyproxy que testes.sh inicia. */
public class ConsultaDestinadasTest {

    static final String CHAVE_ACENTUADA = "35261211111111000191550010000001231000001230";

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    ConsultaDestinadas consulta = new ConsultaDestinadas();

    @Before
    public void configura() throws Exception {
        new PrintLogManifest().IniciaLOG(pasta.getRoot().getPath());
        consulta.setSIdCliente("12345678000195");
        consulta.setPastaConfig("certificados");
        consulta.setCaminhoCertificado("certificados/cliente.pfx");
        consulta.setSenhaCertificado("123456");
        consulta.setUFIBGE("35");
        consulta.setAmbiente(1);
        consulta.setOperaDownload(0);
        consulta.setNSU("0");
        consulta.setChaveD("0");
        ConsultaDestinadas.setDadosProxy("N", null, null, null, null);
    }

    static int documentos(String retorno) {
        // Counts "<docZip " markers; "Error" or a reply with none gives 0.
        return retorno.split("<docZip ").length - 1;
    }

    @Test
    public void distNSUDesdeZeroTrazOsTresDocumentosNoAmbientePedido() throws Exception {
        String retorno = ConsultaDestinadas.ConsultaDocumentos(null);
        assertTrue(retorno, retorno.contains("<tpAmb>2</tpAmb>") && retorno.contains("<cStat>138</cStat>"));
        // Three documents are expected from NSU 0. As with CT-e, ambiente 1 yields tpAmb 2 and
        // ambiente 2 yields tpAmb 1.
        assertEquals(3, documentos(retorno));

        consulta.setAmbiente(2);
        assertTrue(ConsultaDestinadas.ConsultaDocumentos(null).contains("<tpAmb>1</tpAmb>"));
    }

    @Test
    public void consChNFeTrazSoODocumentoDaChave() throws Exception {
        consulta.setOperaDownload(1);
        // OperaDownload 1 with a key set asks for that key alone. The single docZip body is cut
        // out with a dot-all regex, and unpacking it must return the same key.
        consulta.setChaveD(CHAVE_ACENTUADA);
        String retorno = ConsultaDestinadas.ConsultaDocumentos(null);
        assertEquals(1, documentos(retorno));
        GzipUnpack.setPastaGrava(pasta.getRoot().getPath());
        GzipUnpack.setTipoDoc("DFE");
        assertEquals(CHAVE_ACENTUADA, GzipUnpack.main(retorno.replaceAll("(?s).*<docZip [^>]*>([^<]*)</docZip>.*", "$1")));
    }

    @Test
    public void consNSUAlemDoUltimoDevolve137() throws Exception {
        consulta.setOperaDownload(1);
        // ChaveD stays "0" from configura and NSUDownload is set instead. NSU 000000000000004 must
        // give cStat 137 and no docZip.
        consulta.setNSUDownload("000000000000004");
        String retorno = ConsultaDestinadas.ConsultaDocumentos(null);
        assertTrue(retorno, retorno.contains("<cStat>137</cStat>"));
        assertEquals(0, documentos(retorno));
    }

    @Test
    public void senhaErradaDoCertificadoDevolveError() throws Exception {
        consulta.setSenhaCertificado("errada");
        assertEquals("Error", ConsultaDestinadas.ConsultaDocumentos(null));
    }

    @Test
    public void consultaPeloProxyComUsuarioESenha() throws Exception {
        ConsultaDestinadas.setDadosProxy("S", "127.0.0.1", "8899", "usuario", "segredo");
        assertEquals(3, documentos(ConsultaDestinadas.ConsultaDocumentos(null)));

        // The same proxy with a wrong password must end in "Error" rather than a reply.
        ConsultaDestinadas.setDadosProxy("S", "127.0.0.1", "8899", "usuario", "errada");
        assertEquals("Error", ConsultaDestinadas.ConsultaDocumentos(null));
    }
}
