/*
 * Turns one compressed document from a distribution response into an XML file on disk. main
 * decodes the Base64 text, decompresses it with GzipUtils and strips accents and some special
 * characters. It then parses the result to find the document key and its kind, using NF-e or CT-e
 * element names according to pTipoDoc. The file is written as
 * PastaGravacao/pTipoDoc_prefix_key.xml and a line naming the key is logged. Configuration sits in
 * static fields set by static setters, so they must be set before main and are shared by every
 * caller.
 */
package welnoRex;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Normalizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GzipUnpack {
    /**
     * Static state shared by all calls; pChaveDocumento and pTipoDocumento are overwritten by each
     * main call.
     */
    private static String ArquivoGravacao, PastaGravacao, NumNSUPrefixo, pChaveDocumento, pTipoDocumento;
    private static String cPastaGravaLog = null;
    private static String cTipoGravaLog = null;
    private static String pIdCliente = null, pTipoDoc = null;
    
    public static void setArquivoGrava( String Chave1 ){
        ArquivoGravacao = Chave1;
    }
    
    public static void setPastaGrava( String Chave1 ){
        PastaGravacao = Chave1;
    }
    
    public static void setPrefixo( String Chave2 ){
        NumNSUPrefixo = Chave2;
    }
    
    public static void setSIdCliente( String Chave1 ){
        pIdCliente = Chave1;
    }
    
    public static void setPastaLog( String Chave1 ){
        cPastaGravaLog = Chave1;
    }
    
    public static void setTipoLog( String Chave1 ){
        cTipoGravaLog = Chave1;
    }
    
    public static void setTipoDoc( String Chave1 ){
        // Exactly "DFE" chooses the NF-e element names; any other value, including null, chooses
        // the CT-e ones, and the same string starts the file name.
        pTipoDoc = Chave1;
    } // DFE ou CTE
    
    /**
     * Not a program entry point: takes the Base64 text of one document and returns its key, or
     * "Error" after logging when decoding, decompressing or writing fails.
     */
    public static String main( String cConteudoGZIP ) throws IOException, Exception {
        try{
            // Commons Codec decodeBase64 skips characters outside the Base64 alphabet, so line
            // breaks inside the payload are tolerated.
            byte[] decoded = org.apache.commons.codec.binary.Base64.decodeBase64( cConteudoGZIP.getBytes() );
            // The decompressed text is both parsed for the key and written to disk, after the two
            // cleaning passes below.
            String texto = GzipUtils.decompress( decoded );

            // Substituindo Acentos
            texto = normalizar( texto );

            // Alterando caracatere especial do XML
            texto = alteraCaractereEspecial( texto );

            // Each reader parses the text on its own; a parse failure makes it return "Error",
            // which then appears in the file name and the log line.
            if ( "DFE".equals( pTipoDoc ) ){
                 pChaveDocumento = readChaveXML( texto );
                 pTipoDocumento  = readTipoRetorno( texto );        
            } else {
                 pChaveDocumento = readChaveXMLCTe( texto );
                 pTipoDocumento  = readTipoRetornoCTe( texto );
            }                
            
            // Example: PastaGravacao "/dados", pTipoDoc "CTE", prefix "000123" and key K give
            // /dados/CTE_000123_K.xml; a document without a key element gives a name ending in
            // _null.xml.
            File RenFile = new File( PastaGravacao + "/" + pTipoDoc +"_" + NumNSUPrefixo + "_" + pChaveDocumento + ".xml" );

            // An earlier file with the same name is removed first so the new content replaces it.
            if ( RenFile.exists() && RenFile.isFile() ){
                RenFile.delete();
            }            
            
            // Gravando Arquivo XML
            byte[] bytes = texto.getBytes("UTF-8");
            // The text is written as UTF-8; after normalizar it holds only ASCII, so each
            // character becomes one byte.
            FileOutputStream FileDFE = new FileOutputStream( PastaGravacao + "/" + pTipoDoc +"_" + NumNSUPrefixo + "_" + pChaveDocumento + ".xml" );
            FileDFE.write( bytes );
            FileDFE.close();

            // "OK" means a full document, so the log names the NF-e or CT-e key; "Manifest" can
            // only come from the NF-e reader; any other value, including "Evento" and "Error", is
            // logged as an event key.
            if ( "OK".equals( pTipoDocumento ) ) {
                if ("DFE".equals(pTipoDoc)) {
                    PrintLogManifest.GeraLog( "Chave NF-e:     " + pChaveDocumento + "." );
                } else {
                    PrintLogManifest.GeraLog( "Chave CT-e:     " + pChaveDocumento + "." );
                }
            } else {
                if ( "Manifest".equals( pTipoDocumento ) ) {
                    PrintLogManifest.GeraLog( "Chave Manifest: " + pChaveDocumento + "." );
                } else {
                    PrintLogManifest.GeraLog( "Chave Evento:   " + pChaveDocumento + "." );
                }
            }
            return pChaveDocumento;
        } catch( Exception e ){
            PrintLogManifest.GeraLog(e.toString());
            return "Error";
        }
    }

    //***************************************************************
    //************************* Rotinas *****************************
    private static String readChaveXML( String ArquivoXMLDFE ) throws ParserConfigurationException, SAXException, IOException, Exception {
        // Returns the text of the last chNFe element found, null when there is none, or "Error"
        // when the XML cannot be parsed.
        String cChaveDocumento = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // getElementsByTagName matches the qualified name, so an unprefixed chNFe is found in any
        // namespace while a prefixed one is not.
        dbf.setNamespaceAware(true);
        try {
            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document strXML = db.parse( new ByteArrayInputStream( ArquivoXMLDFE.trim().getBytes( "UTF8" ) ) );

            NodeList nlConsulta = strXML.getElementsByTagName( "chNFe" );

            // When several chNFe elements appear, each overwrites the previous one, so the last in
            // document order wins.
            for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
                Node nNode = nlConsulta.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    cChaveDocumento = nNode.getTextContent();
                }
            }
            return  cChaveDocumento;
        } catch (Exception e){
            PrintLogManifest.GeraLog(e.toString());
            PrintLogManifest.GeraLog("Função readChaveXML");
            return "Error";
        }
    }

    /**
     * Same steps as readChaveXML but for chCTe; on failure it writes the same readChaveXML tag to
     * the log.
     */
    private static String readChaveXMLCTe( String ArquivoXMLDFE ) throws ParserConfigurationException, SAXException, IOException, Exception {
        String cChaveDocumento = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document strXML = db.parse( new ByteArrayInputStream( ArquivoXMLDFE.trim().getBytes( "UTF8" ) ) );

            NodeList nlConsulta = strXML.getElementsByTagName( "chCTe" );

            for (int temp = 0; temp < nlConsulta.getLength(); temp++) {
                Node nNode = nlConsulta.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                    cChaveDocumento = nNode.getTextContent();
                }
            }
            return  cChaveDocumento;
        } catch (Exception e){
            PrintLogManifest.GeraLog(e.toString());
            PrintLogManifest.GeraLog("Função readChaveXML");
            return "Error";
        }
    }

    private static String readTipoRetorno( String ArquivoXMLDFE ) throws ParserConfigurationException, SAXException, IOException, Exception {
        boolean logManif = false, logInfEve = false;
        String TipoArquivo = "";

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        try {
            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document strXML = db.parse( new ByteArrayInputStream( ArquivoXMLDFE.trim().getBytes( "UTF8" ) ) );

            NodeList nodeManif = strXML.getElementsByTagName( "procEventoNFe" );
            NodeList nodeInfEve = strXML.getElementsByTagName( "resEvento" );

            logManif  = nodeManif.getLength() > 0;
            logInfEve = nodeInfEve.getLength() > 0;

            // procEventoNFe takes precedence: a document holding both it and resEvento is classed
            // as Manifest.
            if ( logManif ) {
                TipoArquivo = "Manifest";
            } else {
                if ( logInfEve ) {
                    TipoArquivo = "Evento";
                } else {
                    TipoArquivo = "OK";
                }
            }
            return  TipoArquivo;
        } catch ( Exception e ){
            PrintLogManifest.GeraLog( e.toString() );
            PrintLogManifest.GeraLog( "Função readTipoRetorno" );
            return "Error";
        }
    }

    private static String readTipoRetornoCTe(String ArquivoXMLDFE ) throws ParserConfigurationException, SAXException, IOException, Exception {
        boolean logManif = false, logInfEve = false;
        String TipoArquivo = "";

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware( true );
        try {
            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document strXML = db.parse( new ByteArrayInputStream( ArquivoXMLDFE.trim().getBytes( "UTF8" ) ) );

            // CT-e documents have only two outcomes: any procEventoCTe makes the document an
            // event, otherwise it counts as a full document.
            NodeList nodeInfEve = strXML.getElementsByTagName( "procEventoCTe" );

            logInfEve = nodeInfEve.getLength() > 0;

            if ( logInfEve ) {
                TipoArquivo = "Evento";
            } else {
                TipoArquivo = "OK";
            }
            return  TipoArquivo;
        } catch ( Exception e ){
            PrintLogManifest.GeraLog( e.toString() );
            PrintLogManifest.GeraLog( "Função readTipoRetorno" );
            return "Error";
        }
    }

    public static String alteraCaractereEspecial(String xml) {
        // Each entry is a regular expression with the character escaped so it matches literally,
        // and every match is deleted.
        String[] caractereBranco = { "\\º", "\\*", "\\'", "\\º", "\\&", "\\°", "\\§", "\\ª", "\\Ø", "\\ø" };

        for (int i = 0; i < caractereBranco.length; i++) {
            xml = xml.replaceAll(caractereBranco[i], "");
        }

        // a
        xml = xml.replaceAll("à", "a");
        // Each listed accented letter is mapped to its plain letter with one replaceAll pass per
        // pattern, so the work grows with text length times the number of patterns.
        xml = xml.replaceAll("ã", "a");
        xml = xml.replaceAll("á", "a");
        xml = xml.replaceAll("â", "a");
        xml = xml.replaceAll("ä", "a");

        // e
        xml = xml.replaceAll("è", "e");
        xml = xml.replaceAll("ê", "e");
        xml = xml.replaceAll("é", "e");
        xml = xml.replaceAll("ë", "e");

        // i
        xml = xml.replaceAll("í", "i");
        xml = xml.replaceAll("ï", "i");
        xml = xml.replaceAll("ì", "i");

        // o
        xml = xml.replaceAll("õ", "o");
        xml = xml.replaceAll("ó", "o");
        xml = xml.replaceAll("ò", "o");
        xml = xml.replaceAll("ô", "o");
        xml = xml.replaceAll("ö", "o");

        // u
        xml = xml.replaceAll("ú", "u");
        xml = xml.replaceAll("ù", "u");
        xml = xml.replaceAll("ü", "u");

        // c
        xml = xml.replaceAll("ç", "c");

        // n
        xml = xml.replaceAll("ñ", "n");

        // A
        xml = xml.replaceAll("À", "A");
        xml = xml.replaceAll("Ã", "A");
        xml = xml.replaceAll("Á", "A");
        xml = xml.replaceAll("Â", "A");
        xml = xml.replaceAll("Ä", "A");

        // E
        xml = xml.replaceAll("È", "E");
        xml = xml.replaceAll("Ê", "E");
        xml = xml.replaceAll("É", "E");
        xml = xml.replaceAll("Ë", "E");

        // I
        xml = xml.replaceAll("Í", "I");
        xml = xml.replaceAll("Ì", "I");
        xml = xml.replaceAll("Ï", "I");

        // O
        xml = xml.replaceAll("Ô", "O");
        xml = xml.replaceAll("Ó", "O");
        xml = xml.replaceAll("Ò", "O");
        xml = xml.replaceAll("Ö", "O");

        // U
        xml = xml.replaceAll("Ú", "U");

        // C
        xml = xml.replaceAll("Ç", "C");

        // N
        xml = xml.replaceAll("Ñ", "N");

        return xml;
    }

    public static String normalizar(String stringAcentuada) {
        // NFD splits a letter such as ã into a plus a combining tilde, and the filter then deletes
        // every non-ASCII code point: "ação" becomes "acao", while symbols with no decomposition,
        // such as º, vanish entirely.
        return Normalizer.normalize(stringAcentuada, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }    
}
