/*
 * Checks the client's company ID against a downloaded blacklist and records the outcome in a local
 * license file. The setters fill static fields that ConsultaLista reads, so they must run first.
 * ConsultaLista loads the client certificate, registers it for HTTPS and sets or clears the proxy
 * properties. It then downloads the list and checks it with readXmlParam. On success it writes
 * Loader.lic with a Base64 status code and date. When the download fails it reads the old date
 * with readXmlLicense and may rewrite the file.
 */
package welnoRex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import biz.source_code.base64Coder.Base64Coder;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ConsultaBlackList {

	
	/**
	 * Shared logger instance; the methods below call PrintLogManifest.GeraLog statically instead.
	 */
	static PrintLogManifest Log = new PrintLogManifest();	
	/**
	 * Blacklist result from readXmlParam ("OK" or "NOK"); static, so it keeps its last value
	 * between calls.
	 */
	private static String ClienteBlacklist = null;
	/**
	 * Holds only the first 8 characters of the client ID, the same length compared against each
	 * listed cnpj.
	 */
	private static String pIDFederCliente = null;
	private static String pArqBlacklist = null;
	private static String pDiretorioConf = null;
	private static final int SSL_PORT = 443;
	private static String senhaDoCertificadoDoCliente = null;
	private static String caminhoDoCertificadoDoCliente = null;
	/**
	 * Defaults to "N", so proxy settings apply only after setDadosProxy passes "S".
	 */
	private static String UsaProxy = "N";
	private static String ServerProxy = null;
	private static String PortaProxy = null;
	private static String UserProxy = null;
	private static String SenhaProxy = null;
	private static String cPastaLog = null;
	private static File pArqLic;
    private static String DataValid = null;
	
	
	/**
	 * Instance setter writing static fields, so every instance and every later ConsultaLista call
	 * sees these values.
	 */
	public void setDadosProxy(String usaProxy, String serverProxy, String portaProxy, String userProxy, String senhaProxy) {
		UsaProxy = usaProxy;
		ServerProxy = serverProxy;
		PortaProxy = portaProxy;
		UserProxy = userProxy;    
		SenhaProxy = senhaProxy;
		
	}

	/**
	 * Keeps the first 8 characters; a shorter string throws StringIndexOutOfBoundsException.
	 */
	public void setaIdCliente(String Chave1) {
	    pIDFederCliente = Chave1.substring(0, 8);
	}
	
	public void setaDiretorio(String Chave1) {
	    pDiretorioConf = Chave1;
	}
	public void setSenhaCertificado(String Chave1) {
	    senhaDoCertificadoDoCliente = Chave1;
	}	
	public void setCaminhoCertificado(String Chave1) {
	    caminhoDoCertificadoDoCliente = Chave1;
	}
	public void setPastaLog(String Chave1) {
	    cPastaLog = Chave1;
	}	

	
	/**
	 * Returns "OK" or "NOK" after a download, "Error" when the certificate cannot be loaded or has
	 * expired, and "ERR_CON" when the download fails. The args parameter is not read.
	 */
	public static String ConsultaLista(String[] args)  throws ParserConfigurationException, NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException, UnrecoverableKeyException, Exception  {
		
		// All dates use dd-MM-yyyy; the same formatter later parses the date stored in the license
		// file.
		SimpleDateFormat hoje = new SimpleDateFormat("dd-MM-yyyy");
		
		Calendar cal = Calendar.getInstance(); 
		String currentDate = hoje.format(cal.getTime());

		// newDate is today plus 15 days; it becomes the new expiry when a stored date of
		// 31-12-9999 is renewed offline.
		cal.add(Calendar.DATE, 15);
		String newDate = hoje.format(cal.getTime());
	    Calendar calToday = Calendar.getInstance();
	    String dataExpirada = hoje.format(calToday.getTime());

	    // dataExpirada ends as yesterday, so a license rewritten with it is already past.
	    calToday.add(Calendar.DATE, -1);
	    dataExpirada = hoje.format(calToday.getTime());
                 
        // Remote location of the blacklist XML.
        String urlName = "https://s3.amazonaws.com/example-bucket/Blacklist/blist.xml";
        				
        String proxy;
        String port;
        String username;
        String senhaProxy;
        
		if(UsaProxy.equals("S")) 
		{
            proxy = ServerProxy;
            port = PortaProxy;
            username = UserProxy;
            senhaProxy = SenhaProxy;
		}

		String pRetorno	= null;
		// Trust store file in the configuration folder, handed to the socket factory for server
		// verification.
		String arquivoCacertsGeradoParaCadaEstado = pDiretorioConf+"/NFeCacertsAll";

		//Informe o caminho do arquivo pfx do Certificado Digital 
        InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
		// The .pfx file is read as PKCS#12; a wrong password surfaces as IOException from load and
		// is reported as "Error".
		KeyStore ks = KeyStore.getInstance("pkcs12");
        try {
            ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
        } catch (IOException e) {
            PrintLogManifest.GeraLog(" Senha do Certificado Digital esta incorreta ou Certificado inválido.");
            return "Error";
        }
		// Stops at the first alias holding a private key; if none does, alias is left as the last
		// alias listed, or "" when the store is empty.
		String alias = "";
		Enumeration<String> aliasesEnum  = ks.aliases();
		while(aliasesEnum.hasMoreElements())
		{
			alias = (String) aliasesEnum.nextElement();
			if(ks.isKeyEntry(alias))
			{
				break;
			}
		}
		// The key is read with the same password as the store.
		X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
		PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());
        // Only expiry is caught here; a not-yet-valid certificate throws its own
        // CertificateException out of the method.
        try {
            certificate.checkValidity();
        } catch (CertificateExpiredException e) {
            PrintLogManifest.GeraLog(" Certificado Expirado!");
            return "Error";
        }

		// The socket factory presents this certificate and key during TLS handshakes.
		SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico( certificate, privateKey );
		socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
		// The registration is process-wide for the https scheme, so later HTTPS use through that
		// library also goes through this factory.
		Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT); 
		Protocol.registerProtocol("https", protocol);
		// Proxy data reaches the factory after registration; the registered protocol holds this
		// same factory object.
		if(UsaProxy.equals("S")) 
		{
			socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy); 
		}

		// Temporary copy of the downloaded list, deleted after parsing.
		File file = new File(pDiretorioConf+"/javaarq"+".xml");		

        URL url = new URL(urlName);
        //get the file
        String line = null;
        
        // These system properties are JVM-wide and affect every later URL connection.
        Properties properties = System.getProperties();
        
        if(UsaProxy.equals("S")) 
		{
        	properties.setProperty("http.proxyHost", ServerProxy);
        	properties.setProperty("http.proxyPort", PortaProxy);
        	properties.setProperty("https.proxyUser", UserProxy);
        	properties.setProperty("https.proxyPassword", SenhaProxy);
		} else {
        	// Clearing them keeps proxy settings from an earlier call with "S" from applying to
        	// this one.
        	System.clearProperty("http.proxyHost");
        	System.clearProperty("http.proxyPort");
        	System.clearProperty("https.proxyUser");
        	System.clearProperty("https.proxyPassword");			
		}

         
        try {
        	HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.connect();
			BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
		    line = null;
		    BufferedWriter out = new BufferedWriter(new FileWriter(file));
            while ((line = in.readLine()) != null) {
             // Drops the XML declaration line and logs and drops any line containing
             // "unauthorized"; other lines are copied with line breaks added.
             if (!line.contains("<?xml version")) {
                 if (line.contains("unauthorized")) {
				    PrintLogManifest.GeraLog( "Acesso não autorizado");
                 } else {
                    out.write(line);
                    out.newLine();					 
                 }	 
              }	 
            }
            in.close();
            urlConnection.disconnect();
            out.flush();
            out.close();
			// The writer is closed above before parsing, so the file is complete when read.
			ClienteBlacklist = readXmlParam(file);
            if(file.exists() && file.isFile()) { file.delete(); } 

            pArqBlacklist=pDiretorioConf+"/Loader.lic";
            StringBuilder xml = new StringBuilder();
						
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>") 
				   .append("<license>") 
				   .append("<param_1>"); 
			// "OK" from readXmlParam selects the first fixed code and anything else selects the
			// second; both are Base64-encoded into param_1.
			if (ClienteBlacklist == "OK") {
				pRetorno = "XKZ1908ZYO18KYZ09231W";
			} else {
				pRetorno = "XKZ1908ZYO08KYZ09231W";
			}	   
			
			// After a successful download param_2 is always 31-12-9999, the value the offline path
			// below looks for.
			xml.append(Base64Coder.encodeString(pRetorno)) 
			   .append("</param_1>") 
			   .append("<param_2>")
			   .append(Base64Coder.encodeString("31-12-9999")) 
			   .append("</param_2>") 
			   .append("</license>"); 

			// Any existing Loader.lic is removed and then written fresh with the new XML.
			File ArqLic = new File(pArqBlacklist);
			if(ArqLic.exists() && ArqLic.isFile()) { ArqLic.delete(); } 

			FileWriter writer = new FileWriter(new File(pArqBlacklist));
			PrintWriter saida = new PrintWriter(writer);
			saida.print(xml);
			saida.close();
			writer.close();			
        				          
        		
			return  ClienteBlacklist;			            
        
        } catch (MalformedURLException e) {
             System.out.println("Erro ao criar URL. Formato inválido.");
             PrintLogManifest.GeraLog( "Erro ao criar URL. Formato inválido.");
             return "ERR_CON";
        } catch (IOException e2) {
        	   System.out.println("Erro ao acessar URL - https://s3-sa-east-1.amazonaws.com."+e2.toString());
        	   PrintLogManifest.GeraLog( "Erro ao acessar URL - https://s3.amazonaws.com.  Isso não impede o processamento das mensagens"+e2.toString());
				pArqBlacklist=pDiretorioConf+"/Loader.lic";
				pArqLic  = new File(pArqBlacklist);

				// param_2 holds the Base64 date written by an earlier run.
				DataValid = readXmlLicense(pArqLic,2);
				String DataValidDecode = Base64Coder.decodeString(DataValid.toString());
				
			    Date dataArquivo = hoje.parse(DataValidDecode);
				Date dataAtual = hoje.parse(currentDate);
				Date dataLicenciada = hoje.parse("31-12-9999");
                // Rewrites only when the stored date is strictly before today or equals
                // 31-12-9999; a date from today onward that is not 31-12-9999 leaves the file
                // untouched.
                if ((!(dataArquivo.after(dataAtual))) && (!(dataArquivo.equals(dataAtual))) || (dataArquivo.equals(dataLicenciada))) {

				 
				   pArqBlacklist=pDiretorioConf+"/Loader.lic";
					StringBuilder xml = new StringBuilder();
					xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
					   .append("<license>") 
					   .append("<param_1>"); 
				   
				   if (ClienteBlacklist == "OK") {
					   pRetorno = "XKZ1908ZYO18KYZ09231W";
				   } else {
					   pRetorno = "XKZ1908ZYO08KYZ09231W";
				   }	   
				   // Past date: code set to the second value and date to yesterday. Otherwise the
				   // date was 31-12-9999, so the first code is written with today plus 15 days and
				   // the next offline run rewrites it.
				   if ((dataArquivo.before(dataAtual)))	{
				    pRetorno = "XKZ1908ZYO08KYZ09231W";
				    xml.append(Base64Coder.encodeString(pRetorno)) 
					   .append("</param_1>") 
					   .append("<param_2>")
					   .append(Base64Coder.encodeString(dataExpirada));
				   } else { 
				    pRetorno = "XKZ1908ZYO18KYZ09231W";
				    xml.append(Base64Coder.encodeString(pRetorno)) 
					   .append("</param_1>") 
					   .append("<param_2>") 
					   .append(Base64Coder.encodeString(newDate)); 
				   }
				   xml.append("</param_2>"); 
				   xml.append("</license>"); 
				    File ArqLic = new File(pArqBlacklist);
					if(ArqLic.exists() && ArqLic.isFile()) { ArqLic.delete(); } 
					FileWriter writer = new FileWriter(new File(pArqBlacklist));
					PrintWriter saida = new PrintWriter(writer);
					saida.print(xml);
					saida.close();
					writer.close();
                }
		}
 		// Reached only after the IOException handler, which returns nothing itself.
 		return "ERR_CON";			            
	}
	
	/**
	 * Returns "NOK" when any blist entry's cnpj starts with the stored 8-character client ID, else
	 * "OK". For example, cnpj 11222333000181 gives base 11222333, which must equal
	 * pIDFederCliente. Errors return the value reached so far.
	 */
	public static String readXmlParam(File cArquivo) throws IOException {
		String pReturn = "OK";
        try {
            if(cArquivo.getName() != "null") {
                File fXmlFile = cArquivo;
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                // Rejecting DOCTYPE declarations keeps DTDs and external entities in the
                // downloaded list from being processed.
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(fXmlFile);

                doc.getDocumentElement().normalize();
       
                NodeList nList = doc.getElementsByTagName("blist");
  
                                for (int temp = 0; temp < nList.getLength(); temp++) {

                                        Node nNode = nList.item(temp);
       
                                      if (nNode.getNodeType() == Node.ELEMENT_NODE) {

                                                    Element eElement = (Element) nNode;

                                                    String pValueCNPJ  = getTagValue("cnpj", eElement);
 												    // A cnpj shorter than 8 characters, or a missing one
 												    // (null), throws; the catch below then returns the
 												    // current result.
 												    String pCNPJBase = pValueCNPJ.substring(0, 8);
                        
                                                  if (pCNPJBase.equals(pIDFederCliente)) {
                                        				pReturn = "NOK";
                                                  } 

                                    }
                                }
                return  pReturn;
            }
        } catch (Exception e) {
        	return pReturn;
        }
        return pReturn;
    }
	
	/**
	 * Returns the text of param_1 (iTipo 1) or param_2 (iTipo 2) from the first license element.
	 * Any other iTipo, a missing file or a parse error yields null.
	 */
	public static String readXmlLicense(File cArquivo, int iTipo) throws IOException, Exception {
        try {
				System.out.println("Arquivo Lic: "+cArquivo.getName());
                if(cArquivo.getName() != "null") {
                    File fXmlFile = cArquivo;
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    Document doc = dBuilder.parse(fXmlFile);

                    doc.getDocumentElement().normalize();
            
                    System.out.println("Root element :" + doc.getDocumentElement().getNodeName());
                    NodeList nList = doc.getElementsByTagName("license");
                    System.out.println("-----------------------");

                   for(int temp = 0; temp < nList.getLength(); temp++) {
						Node nNode = nList.item(temp);

						System.out.println("Root element : " + nNode.getNodeName());

						if (nNode.getNodeType() == Node.ELEMENT_NODE) {
							System.out.println("Equal");

							Element eElement = (Element) nNode;
                            System.out.println("Element NODE: ");
                            // The return inside each case ends the search at the first license
                            // element.
                            switch (iTipo){
                            case 1: 
                                System.out.println("Tag 1 : " + getTagValue("param_1", eElement));
			                    return(getTagValue("param_1", eElement));

                            case 2: 
                                System.out.println("Tag 2 : " + getTagValue("param_2", eElement));
			                    return(getTagValue("param_2", eElement));

                            default: 
                                
					        break;
                             }
						} 
					} 
                } 

                return null;            
        } catch (Exception e) {
        	return null;
        }
    }
	
	 /**
	  * Text of the first child of the first sTag element; null when the tag is absent or empty,
	  * because the exception is swallowed.
	  */
	 private static String getTagValue(String sTag, Element eElement) throws IOException, Exception {
		    	String cRetorno = null;
		        try {
		              NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
		              Node nValue = (Node) nlList.item(0);
		              cRetorno = nValue.getNodeValue();

		        } catch (Exception e) {
		        	             
		        }
		        return  cRetorno;
		    }	
}
