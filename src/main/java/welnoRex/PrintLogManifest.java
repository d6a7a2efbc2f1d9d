/*
 * Writes timestamped lines to NFDestinadasDFE.log in a chosen folder through one static
 * PrintWriter shared by all callers. IniciaLOG opens it in append mode and writes a header, and
 * GeraLog adds one line per message. FinalizaLOG writes a closing line and closes the writer, so
 * IniciaLOG must run before the other two.
 */
package welnoRex;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class PrintLogManifest {
    /**
     * Static, so instances and the static GeraLog share the one open file.
     */
    private static PrintWriter arquivoLog;

    public void IniciaLOG( String PastaDestino ) throws IOException{
        arquivoLog = new PrintWriter(new FileWriter( PastaDestino + "/" + "NFDestinadasDFE.log", true));

        Date dateTime = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");

        arquivoLog.println( format.format( dateTime ) + " ************ Iniciando Processamento - Distribuição de DF-e de Interesse - V.028 ************" );
        arquivoLog.println( format.format( dateTime ) );
    }

    public void FinalizaLOG( String cParte ) throws IOException {
        Date dateTime = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");
        arquivoLog.println(format.format( dateTime ) + " " + cParte );

        arquivoLog.println( format.format( dateTime ) + " *************** Fim Processamento ***************" );

        arquivoLog.close();  // Fechando LOG
    }

    public static String GeraLog(String mensagem) throws IOException {

        Date dateTime = GregorianCalendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy'T'HH:mm:ss");
        arquivoLog.println(format.format(dateTime) + " " + mensagem);

        // Always returns null; the return value carries nothing.
        return null;
    }
}
