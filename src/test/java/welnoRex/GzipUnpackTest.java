/*
 * Feeds GzipUnpack.main the same gzip-then-Base64 text that a docZip carries, then checks the key
 * it returns, the file it writes and the line it adds to the log. configura starts the log in a
 * temporary folder and fixes the prefix at 000000000000007. File names therefore follow
 * type_prefix_key.xml, for example DFE_000000000000007_ followed by the NF-e key.
 */
package welnoRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GzipUnpackTest {

    static final String CHAVE_NFE = "35261211111111000191550010000001231000001230";
    static final String CHAVE_CTE = "35261244444444000191570010000001011000001010";

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    PrintLogManifest log = new PrintLogManifest();

    @Before
    public void configura() throws Exception {
        log.IniciaLOG(pasta.getRoot().getPath());
        GzipUnpack.setPastaGrava(pasta.getRoot().getPath());
        GzipUnpack.setPrefixo("000000000000007");
    }

    static String docZip(String xml) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the gzip stream before toByteArray, which writes the gzip
        // trailer; without it the data would be cut short and unpacking would fail.
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    String gravado(String nome) throws Exception {
        return new String(Files.readAllBytes(new File(pasta.getRoot(), nome).toPath()), StandardCharsets.UTF_8);
    }

    String fechaLog() throws Exception {
        log.FinalizaLOG("fim");
        // FinalizaLOG runs first so the log is read after it is closed, and the file is decoded
        // with the platform charset.
        return new String(Files.readAllBytes(new File(pasta.getRoot(), "NFDestinadasDFE.log").toPath()), Charset.defaultCharset());
    }

    @Test
    public void resNFeComAcentosEGravadoSemAcentosComONomeDaChave() throws Exception {
        GzipUnpack.setTipoDoc("DFE");
        String xml = "<resNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.01\"><chNFe>" + CHAVE_NFE
                + "</chNFe><xNome>Pão d'Açúcar Comércio* Ltda</xNome></resNFe>";

        assertEquals(CHAVE_NFE, GzipUnpack.main(docZip(xml)));

        String arquivo = gravado("DFE_000000000000007_" + CHAVE_NFE + ".xml");
        // Accents are folded and the apostrophe and asterisk are removed: "Pão d'Açúcar Comércio*
        // Ltda" becomes "Pao dAcucar Comercio Ltda".
        assertTrue(arquivo, arquivo.contains("<xNome>Pao dAcucar Comercio Ltda</xNome>"));
        assertTrue(fechaLog().contains("Chave NF-e:     " + CHAVE_NFE + "."));
    }

    @Test
    public void cteEGravadoComTipoCTEEChaveDoChCTe() throws Exception {
        GzipUnpack.setTipoDoc("CTE");
        String xml = "<cteProc xmlns=\"http://www.portalfiscal.inf.br/cte\" versao=\"4.00\"><CTe><infCte><ide><xMunIni>São Paulo</xMunIni></ide>"
                + "</infCte></CTe><protCTe><infProt><chCTe>" + CHAVE_CTE + "</chCTe></infProt></protCTe></cteProc>";

        assertEquals(CHAVE_CTE, GzipUnpack.main(docZip(xml)));

        // With type CTE the key comes from chCTe inside protCTe, and text in other elements is
        // folded the same way.
        assertTrue(gravado("CTE_000000000000007_" + CHAVE_CTE + ".xml").contains("<xMunIni>Sao Paulo</xMunIni>"));
        assertTrue(fechaLog().contains("Chave CT-e:     " + CHAVE_CTE + "."));
    }

    @Test
    public void eventosEManifestacoesRecebemSeuRotuloNoLog() throws Exception {
        GzipUnpack.setTipoDoc("DFE");
        // resEvento and procEventoCTe are expected to be labelled "Chave Evento" and procEventoNFe
        // "Chave Manifest". The distinct keys 1, 2 and 3 show each line came from its own
        // document.
        GzipUnpack.main(docZip("<resEvento><chNFe>1</chNFe></resEvento>"));
        GzipUnpack.main(docZip("<procEventoNFe><evento><infEvento><chNFe>2</chNFe></infEvento></evento></procEventoNFe>"));
        GzipUnpack.setTipoDoc("CTE");
        GzipUnpack.main(docZip("<procEventoCTe><eventoCTe><infEvento><chCTe>3</chCTe></infEvento></eventoCTe></procEventoCTe>"));

        String linhas = fechaLog();
        assertTrue(linhas.contains("Chave Evento:   1."));
        assertTrue(linhas.contains("Chave Manifest: 2."));
        assertTrue(linhas.contains("Chave Evento:   3."));
    }

    @Test
    public void conteudoQueNaoEGzipDevolveError() throws Exception {
        GzipUnpack.setTipoDoc("DFE");
        // Valid Base64 whose bytes are not gzip must make main return "Error" instead of throwing.
        assertEquals("Error", GzipUnpack.main(Base64.getEncoder().encodeToString("<resNFe/>".getBytes(StandardCharsets.UTF_8))));
    }
}
