/*
 * Runs, as a calling system would, a query for NF-e destined to one CNPJ, then sends an event of
 * type 210210 through CienciaOperacao for each key whose docZip schema starts with resNFe, and
 * finally runs the CT-e query. Configuration comes from four command-line arguments: config
 * folder, PFX certificate, its password and an output folder that also receives the log and every
 * unpacked file. descompacta links the queries to the events: it writes each docZip through
 * GzipUnpack and hands back the NF-e keys that the event loop walks.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import welnoRex.CienciaOperacao;
import welnoRex.ConsultaDestinadas;
import welnoRex.ConsultaDestinadasCTe;
import welnoRex.GzipUnpack;
import welnoRex.PrintLogManifest;

/**
 * Exemplo de chamador da biblioteca, no papel do sistema da empresa:
 * java ... exemplo/Exemplo.java pastaConfig certificado.pfx senha pastaSaida
 */
public class Exemplo {

    static final String CNPJ = "12345678000195";
    static final Pattern DOC_ZIP = Pattern.compile("<docZip NSU=\"(\\d+)\" schema=\"([^\"]*)\">([^<]*)</docZip>");

    public static void main(String[] args) throws Exception {
        // No argument check is made: fewer than four arguments stop with
        // ArrayIndexOutOfBoundsException before anything is written.
        String pastaConfig = args[0], certificado = args[1], senha = args[2], pasta = args[3];
        new File(pasta).mkdirs();

        PrintLogManifest log = new PrintLogManifest();
        log.IniciaLOG(pasta);

        ConsultaDestinadas nfe = new ConsultaDestinadas();
        nfe.setSIdCliente(CNPJ);
        nfe.setPastaConfig(pastaConfig);
        nfe.setCaminhoCertificado(certificado);
        nfe.setSenhaCertificado(senha);
        nfe.setUFIBGE("35");
        nfe.setAmbiente(1);
        nfe.setOperaDownload(0);
        // OperaDownload 0 with NSU "0" is the same setting the tests use to receive every
        // available document from the start.
        nfe.setNSU("0");
        ConsultaDestinadas.setDadosProxy("N", null, null, null, null);
        String retorno = ConsultaDestinadas.ConsultaDocumentos(null);
        System.out.println("NF-e: " + retorno);
        List<String> chavesNFe = descompacta(retorno, "DFE", pasta);

        // CienciaOperacao is configured once through static setters. Inside the loop only the key
        // and the two file paths change, so every event gets its own unsigned and signed XML file.
        CienciaOperacao.setSIdCliente(CNPJ);
        CienciaOperacao.setPastaConfig(pastaConfig);
        CienciaOperacao.setPastaLog(pasta);
        CienciaOperacao.setCaminhoCertificado(certificado);
        CienciaOperacao.setSenhaCertificado(senha);
        CienciaOperacao.setUFIBGE("35");
        CienciaOperacao.setAmbiente(1);
        CienciaOperacao.setEvento(210210);
        CienciaOperacao.setDadosProxy("N", null, null, null, null);
        for (String chave : chavesNFe) {
            CienciaOperacao.setChaveDocumento(chave);
            CienciaOperacao.setArqXML(pasta + "/evento_" + chave + ".xml");
            CienciaOperacao.setArqXMLAss(pasta + "/evento_" + chave + "_assinado.xml");
            // The raw return of each call is printed and not checked here.
            System.out.println("Ciencia " + chave + ": " + CienciaOperacao.CienciaDocumentos(null));
        }

        ConsultaDestinadasCTe cte = new ConsultaDestinadasCTe();
        cte.setSIdCliente(CNPJ);
        cte.setPastaConfig(pastaConfig);
        cte.setCaminhoCertificado(certificado);
        cte.setSenhaCertificado(senha);
        cte.setUFIBGE("35");
        cte.setAmbiente(1);
        cte.setOperaDownload(0);
        cte.setNSU("0");
        ConsultaDestinadasCTe.setDadosProxy("N", null, null, null, null);
        retorno = ConsultaDestinadasCTe.ConsultaDocumentosCTe(null);
        System.out.println("CT-e: " + retorno);
        // The CT-e keys returned are not used; this call only writes the files.
        descompacta(retorno, "CTE", pasta);

        log.FinalizaLOG("Exemplo concluido");
    }

    // Grava cada docZip da resposta com GzipUnpack; devolve as chaves das NF-e (schema resNFe)
    static List<String> descompacta(String retorno, String tipo, String pasta) throws Exception {
        List<String> chavesNFe = new ArrayList<String>();
        // GzipUnpack keeps its folder and type in static setters, so they are set once before the
        // loop and the prefix is set per document.
        GzipUnpack.setPastaGrava(pasta);
        GzipUnpack.setTipoDoc(tipo);
        // Example: <docZip NSU="000000000000002" schema="resNFe_v1.01.xsd">...</docZip> gives
        // group 1, the NSU used as file prefix; group 2, the schema; and group 3, the Base64 body
        // passed to GzipUnpack. The pattern needs NSU before schema, single spaces and no other
        // attributes, and a docZip written any other way is skipped without notice.
        Matcher docZip = DOC_ZIP.matcher(retorno);
        while (docZip.find()) {
            GzipUnpack.setPrefixo(docZip.group(1));
            String chave = GzipUnpack.main(docZip.group(3));
            System.out.println("Documento NSU " + docZip.group(1) + " (" + docZip.group(2) + "): " + chave);
            // Only schemas starting with resNFe yield keys for the event loop; documents with
            // other schemas are written but not collected.
            if (docZip.group(2).startsWith("resNFe")) {
                chavesNFe.add(chave);
            }
        }
        return chavesNFe;
    }
}
