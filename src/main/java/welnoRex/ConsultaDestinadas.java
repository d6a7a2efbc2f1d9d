/*
 * Queries the national NF-e distribution web service for documents addressed to the client and
 * returns the raw response XML as text. The setters fill static fields that ConsultaDocumentos
 * reads, so all of them, including the static setDadosProxy, must run first. The method loads the
 * client certificate, registers it for HTTPS and builds a distDFeInt request: by last NSU, by a
 * single NSU, or by access key. It then sends the request through the generated stub. Every
 * failure is logged and reported as the string "Error".
 */
package welnoRex;

import br.inf.portalfiscal.www.nfe.wsdl.nfedistribuicaodfe.NFeDistribuicaoDFeStub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class ConsultaDestinadas{

        private static int SSL_PORT = 443;
        private static String ResultList = null; 
        /**
         * Shared by all instances because they are static; the last value set wins.
         */
        private static String pIdCliente, cPastaConfig, senhaDoCertificadoDoCliente, caminhoDoCertificadoDoCliente, NumberUltNSU, NumberNSUDownload, UFIBGE;
        /**
         * Both are unboxed in comparisons, so a null value raises NullPointerException, which the
         * outer catch returns as "Error".
         */
        private static Integer TipoDownload, indTipoAmbiente;     
		static PrintLogManifest Log = new PrintLogManifest();		
        private static String UsaProxy = null;
        private static String ServerProxy = null;
        private static String PortaProxy = null;
        private static String UserProxy = null;
        private static String SenhaProxy = null;
    	private static String ChaveDownload = null;
    	private static String cPastaGravaLog = null;
    	private static String cTipoGravaLog = null;
    	
    	/**
    	 * Static, unlike the other setters; UsaProxy must be set before ConsultaDocumentos,
    	 * because a null value fails at the proxy check.
    	 */
    	public static void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {
    		UsaProxy = UtilizaProxy;
    		ServerProxy = Server;
    		PortaProxy = Porta;
    		UserProxy = User;
    		SenhaProxy = Senha;
    	}
	
	    public void setSIdCliente(String Chave1) {
	        pIdCliente = Chave1;
	    }
	    public void setPastaConfig(String Chave1) {
	        cPastaConfig = Chave1;
	    }
	    public void setSenhaCertificado(String Chave1) {
	        senhaDoCertificadoDoCliente = Chave1;
	    }	
	    public void setCaminhoCertificado(String Chave1) {
	        caminhoDoCertificadoDoCliente = Chave1;
	    }
	    public void setNSU(String Chave1) {
	        NumberUltNSU = Chave1;
	    }
	    public void setNSUDownload(String Chave1) {
	        NumberNSUDownload = Chave1;
	    }

	    public void setOperaDownload(Integer Chave1) {
	        TipoDownload = Chave1;
	    }
	    public void setUFIBGE(String Chave1) {
	        UFIBGE = Chave1;
	    }
	    public void setAmbiente(Integer Chave1) {
	        indTipoAmbiente = Chave1;
	    }
	    /**
	     * "0" means no access key, which switches a single download from key lookup to NSU lookup.
	     */
	    public void setChaveD(String Chave1) {
	    	if ("0".equals(Chave1)) {
		        ChaveDownload = null;
	    	} else { 
	            ChaveDownload = Chave1;
	    	}
	    }
	    public void setPastaLog(String Chave1) {
	        cPastaGravaLog = Chave1;
	    }
	    public void setTipoLog(String Chave1) {
	        cTipoGravaLog = Chave1;
	    }
    
                
        /**
         * Returns the response element's string form, or "Error" on any failure. The args
         * parameter is not read.
         */
        public static String ConsultaDocumentos(String[] args) throws IOException, Exception {
				String urlAdress =  null;
				try	{			
				    // Environment 1 selects the test endpoint and tpAmb 2; any other value selects
				    // production and tpAmb 1.
				    if (indTipoAmbiente == 1) {
				        urlAdress = "https://hom.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx";
					} else { 
				        urlAdress = "https://www1.nfe.fazenda.gov.br/NFeDistribuicaoDFe/NFeDistribuicaoDFe.asmx";
					}
						URL url = new URL(urlAdress);
						
						// Trust store file in the configuration folder, used by the socket factory
						// to verify the server.
						String arquivoCacertsGeradoParaCadaEstado = cPastaConfig+"/NFeCacertsAll";

						//Informe o caminho do arquivo pfx do Certificado Digital 
				        InputStream entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
						// A wrong password surfaces as IOException from load and is reported as
						// "Error".
						KeyStore ks = KeyStore.getInstance("pkcs12"); 
				        try {
				            ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());
				        } catch (IOException e) {
				            PrintLogManifest.GeraLog(" Senha do Certificado Digital esta incorreta ou Certificado inválido.");
				            return "Error";
				        }
						// Takes the first alias holding a private key; with none, the last alias
						// listed (or "") is used.
						String alias = "";
						Enumeration<String> aliasesEnum  = ks.aliases();
						while(aliasesEnum.hasMoreElements())
						{
							alias = aliasesEnum.nextElement();
							if(ks.isKeyEntry(alias))
							{
								break;
							}
						}
						X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
						PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());
				        // Only expiry is caught here; other certificate failures reach the outer
				        // catch.
				        try {
				            certificate.checkValidity();
				        } catch (CertificateExpiredException e) {
				            PrintLogManifest.GeraLog(" Certificado Expirado!");
				            return "Error";
				        }
                        try {
						SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico( certificate, privateKey );
						socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);
						if(UsaProxy.equals("S")) 
						{
							socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy); 
						}
						// Registration is process-wide for the https scheme, so the stub call
						// below connects through this client-certificate factory.
						Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT); 
						Protocol.registerProtocol("https", protocol);
                      } catch (Exception e) {
                          PrintLogManifest.GeraLog(e.toString());
                          return "Error";		
                      }
		
				        String Dados = null;
						
						// The two branches build the same request and differ only in the tpAmb
						// value.
						if (indTipoAmbiente == 1) { 
						
							Dados = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
									"<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\"" +
									" versao=\"1.01\">" +
									"<tpAmb>" + "2" + "</tpAmb>" + 
									"<cUFAutor>" + UFIBGE + "</cUFAutor>" + 
									"<CNPJ>" + pIdCliente + "</CNPJ>";
								// TipoDownload 1 asks for one document: by NSU when ChaveDownload
								// is null, otherwise by access key. Any other value asks for
								// documents after NumberUltNSU.
								if (TipoDownload == 1) {
							                if (ChaveDownload == null) {
                										Dados = Dados + "<consNSU>" +
                												"<NSU>" + NumberNSUDownload + "</NSU>" +
                												"</consNSU>" + 
                												"</distDFeInt>";
                									} else { 		
			                							Dados = Dados + "<consChNFe>" +
								                					"<chNFe>" + ChaveDownload + "</chNFe>" +
								                					"</consChNFe>" + 
								                					"</distDFeInt>";
                									}
                				} else {		
										// distNSU returns documents following the given last NSU.
										Dados = Dados + "<distNSU>" +
												"<ultNSU>" + NumberUltNSU + "</ultNSU>" +
												"</distNSU>" + 
												"</distDFeInt>";
								}

						} else {
							// Production request; the structure matches the test branch above.
							Dados = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
									"<distDFeInt xmlns=\"http://www.portalfiscal.inf.br/nfe\"" +
									" versao=\"1.01\">" +
									"<tpAmb>" + "1" + "</tpAmb>" + 
									"<cUFAutor>" + UFIBGE + "</cUFAutor>" + 
									"<CNPJ>" + pIdCliente + "</CNPJ>";
								if (TipoDownload == 1) {
							                if (ChaveDownload == null) {
                										Dados = Dados + "<consNSU>" +
                												"<NSU>" + NumberNSUDownload + "</NSU>" +
                												"</consNSU>" + 
                												"</distDFeInt>";
                									} else { 		
			                							Dados = Dados + "<consChNFe>" +
								                					"<chNFe>" + ChaveDownload + "</chNFe>" +
								                					"</consChNFe>" + 
								                					"</distDFeInt>";
                									}
                				} else {		
										Dados = Dados + "<distNSU>" +
												"<ultNSU>" + NumberUltNSU + "</ultNSU>" +
												"</distNSU>" + 
												"</distDFeInt>";
								}

						}
	           
						// Parses the request text into an element; malformed XML throws to the
						// outer catch.
						OMElement ome = AXIOMUtil.stringToOM(Dados);
                      try {
			            	NFeDistribuicaoDFeStub.NfeDistDFeInteresseResponse result;
			                NFeDistribuicaoDFeStub.NfeDadosMsg_type0 dadosMsg = new NFeDistribuicaoDFeStub.NfeDadosMsg_type0();
			                dadosMsg.setExtraElement(ome);
			                NFeDistribuicaoDFeStub.NfeDistDFeInteresse distDFeInteresse = new NFeDistribuicaoDFeStub.NfeDistDFeInteresse();
			                distDFeInteresse.setNfeDadosMsg(dadosMsg);
	                        // The stub receives the same endpoint chosen for the environment.
	                        NFeDistribuicaoDFeStub stub = new NFeDistribuicaoDFeStub(url.toString());
	                        result = stub.nfeDistDFeInteresse(distDFeInteresse);
			                // Stored in a static field before returning, so it also keeps the last
			                // successful response.
			                ResultList = result.getNfeDistDFeInteresseResult().getExtraElement().toString();
	                   } catch (Exception e) {
	                           PrintLogManifest.GeraLog(e.toString());
	                           return "Error";
	                   }
	                   return ResultList;
	          } catch (Exception e) {
      	           PrintLogManifest.GeraLog(e.toString());
      	           return "Error";		
			  }
        }

}
