/*
 * Checks how ConsultaBlackList rewrites its license file when the list cannot be downloaded, and
 * how readXmlParam matches the client CNPJ against a list file. configura points the class at a
 * temporary folder and the test certificate, and arquivo writes a named UTF-8 file there.
 */
package welnoRex;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import biz.source_code.base64Coder.Base64Coder;

/**
 * O download da blacklist falha aqui (stubs/hosts nao resolve o servidor dela): a licenca segue
 * valendo so pelo que o Loader.lic guarda.
 */
public class ConsultaBlackListTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    ConsultaBlackList consulta = new ConsultaBlackList();

    @Before
    public void configura() throws Exception {
        new PrintLogManifest().IniciaLOG(pasta.getRoot().getPath());
        consulta.setaIdCliente("12345678000195");
        consulta.setaDiretorio(pasta.getRoot().getPath());
        consulta.setCaminhoCertificado("certificados/cliente.pfx");
        consulta.setSenhaCertificado("123456");
        consulta.setPastaLog(pasta.getRoot().getPath());
    }

    File arquivo(String nome, String conteudo) throws Exception {
        File arquivo = new File(pasta.getRoot(), nome);
        Files.write(arquivo.toPath(), conteudo.getBytes(StandardCharsets.UTF_8));
        return arquivo;
    }

    @Test
    public void semConexaoComLicencaVencidaDevolveERR_CONERegravaLoaderLicVencido() throws Exception {
        File lic = arquivo("Loader.lic", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><license><param_2>"
                + Base64Coder.encodeString("01-01-2020") + "</param_2></license>");

        // Starting from a Loader.lic whose param_2 holds the Base64 of 01-01-2020, the failed
        // download must return ERR_CON and leave the file rewritten. Afterwards param 1 holds a
        // fixed value and param 2 holds yesterday's date, both Base64 encoded.
        assertEquals("ERR_CON", ConsultaBlackList.ConsultaLista(null));

        Calendar ontem = Calendar.getInstance();
        ontem.add(Calendar.DATE, -1);
        assertEquals("XKZ1908ZYO08KYZ09231W", Base64Coder.decodeString(ConsultaBlackList.readXmlLicense(lic, 1)));
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(ontem.getTime()),
                Base64Coder.decodeString(ConsultaBlackList.readXmlLicense(lic, 2)));
    }

    @Test
    public void raizDoCNPJNaListaEMarcadaNOK() throws Exception {
        // 12345678000280 shares its first eight digits with the client id 12345678000195 set in
        // configura, and that is enough to give NOK. A list holding only 99999999000191 gives OK.
        assertEquals("NOK", ConsultaBlackList.readXmlParam(arquivo("lista.xml",
                "<lista><blist><cnpj>99999999000191</cnpj></blist><blist><cnpj>12345678000280</cnpj></blist></lista>")));
        assertEquals("OK", ConsultaBlackList.readXmlParam(arquivo("outra.xml",
                "<lista><blist><cnpj>99999999000191</cnpj></blist></lista>")));
    }
}
