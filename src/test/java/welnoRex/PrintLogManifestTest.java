/*
 * Runs the log twice against the same temporary folder and checks that the second run appends its
 * block after the first in NFDestinadasDFE.log instead of replacing it.
 */
package welnoRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PrintLogManifestTest {

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();

    @Test
    public void cadaExecucaoAcrescentaSuasLinhasAoLog() throws Exception {
        PrintLogManifest log = new PrintLogManifest();
        log.IniciaLOG(pasta.getRoot().getPath());
        PrintLogManifest.GeraLog("primeira mensagem");
        log.FinalizaLOG("parte 1");
        log.IniciaLOG(pasta.getRoot().getPath());
        PrintLogManifest.GeraLog("segunda mensagem");
        log.FinalizaLOG("parte 2");

        List<String> linhas = Files.readAllLines(new File(pasta.getRoot(), "NFDestinadasDFE.log").toPath(), Charset.defaultCharset());
        // Each run writes five lines: the header, one line not checked here, the message, the
        // closing text and the footer. So two runs give 10 lines, and the second run's message
        // sits at index 7.
        assertEquals(10, linhas.size());
        assertTrue(linhas.get(0).endsWith("Iniciando Processamento - Distribuição de DF-e de Interesse - V.028 ************"));
        // Message lines start with a timestamp of the form 2-2-4 digits, then T, then hh:mm:ss and
        // one space.
        assertTrue(linhas.get(2).matches("\\d\\d-\\d\\d-\\d{4}T\\d\\d:\\d\\d:\\d\\d primeira mensagem"));
        assertTrue(linhas.get(3).endsWith(" parte 1"));
        assertTrue(linhas.get(4).endsWith("*************** Fim Processamento ***************"));
        assertTrue(linhas.get(5).contains("Iniciando Processamento"));
        assertTrue(linhas.get(7).endsWith(" segunda mensagem"));
    }
}
