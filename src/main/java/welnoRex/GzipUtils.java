package welnoRex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GzipUtils {

    /**
     * Descompacta o conteudo gzip de um docZip e devolve o XML lido como UTF-8.
     */
    public static String decompress( byte[] compactado ) throws IOException {
        // The constructor reads the gzip header, so bytes that are not gzip throw IOException
        // here.
        GZIPInputStream entrada = new GZIPInputStream( new ByteArrayInputStream( compactado ) );
        ByteArrayOutputStream saida = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int lidos;
        // Decodes as UTF-8 only after the whole stream is inflated, so a multibyte character split
        // across two buffers stays intact.
        while ( ( lidos = entrada.read( buffer ) ) > 0 ) {
            saida.write( buffer, 0, lidos );
        }
        entrada.close();
        return saida.toString( "UTF-8" );
    }
}
