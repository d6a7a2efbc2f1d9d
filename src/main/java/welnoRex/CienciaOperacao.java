/*
 * Builds a manifest event for one NFe key as XML, signs it, sends it to the national
 * event-reception web service over client-certificate TLS, and returns the reply as text or the
 * string "Error". All input lives in static fields filled by the setters, so those setters must
 * run before CienciaDocumentos, and every call uses whatever values they last stored.
 * CienciaDocumentos picks the endpoint, loads the PKCS#12 certificate, registers an https socket
 * factory built from it, and writes the event to cArqvXML. It then has AssinarXML write a signed
 * copy to cArqvXMLAssinado, reads that copy back through lerXML and posts it with
 * NFeRecepcaoEvento4Stub. retornaDataNfe supplies the event timestamp.
 */
package welnoRex;

import br.inf.portalfiscal.www.nfe.wsdl.nferecepcaoevento4.NFeRecepcaoEvento4Stub;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.httpclient.protocol.Protocol;

public class CienciaOperacao {

	/**
	 * Port given to the https Protocol registered in CienciaDocumentos; 443 is the standard HTTPS
	 * port.
	 */
	private static int SSL_PORT = 443;

	/**
	 * Holds the serialized reply of the last successful send; it is static, so each successful
	 * call overwrites it, and failure paths return "Error" instead of reading it.
	 */
	private static String ResultList = null;
	
	// Dados de Caminhos para Gravacao dos XML
	private static String pIdCliente;
	/**
	 * Folder whose file "NFeCacertsAll" is passed to SocketFactoryDinamico.setFileCacerts.
	 */
	private static String cPastaConfig;
	private static String cPastaSalvaLog;
	private static String senhaDoCertificadoDoCliente;
	private static String caminhoDoCertificadoDoCliente;
	private static String cChaveDocumento;
	private static String UFIBGE;	
	/**
	 * A value of 1 selects the first address of each pair and writes tpAmb 2; any other value
	 * selects the second address and writes tpAmb 1. A null value fails on unboxing and ends in
	 * "Error".
	 */
	private static Integer indTipoAmbiente;
	/**
	 * Event code used three times: in the infEvento Id, in tpEvento, and to choose descEvento in
	 * the switch.
	 */
	private static Integer intTipoEvento;
	/**
	 * Path of the unsigned event XML; CienciaDocumentos writes it and AssinarXML reads it.
	 */
	private static String cArqvXML;
	/**
	 * Path where AssinarXML writes the signed XML; lerXML reads this file back for sending.
	 */
	private static String cArqvXMLAssinado;
	
	// Geracao do LOG
	static PrintLogManifest Log = new PrintLogManifest();

	// Dados do Proxy
	private static String UsaProxy = null;
	private static String ServerProxy = null;
	private static String PortaProxy = null;
	private static String UserProxy = null;
	private static String SenhaProxy = null;

	// Verificações
	private static Integer pCodOperacaoEvento = null;

	// Justificativa
	private static String cJustifNOper = null;

	//
	// INICIO DAS CONFIGURACOES
	//
	
	//
	// Configurando Dados de Proxy....
	//
	public static void setDadosProxy(String UtilizaProxy, String Server, String Porta, String User, String Senha) {

		// These values are only stored here; they reach SocketFactoryDinamico only when UsaProxy
		// equals "S", and that comparison is case-sensitive.
		UsaProxy 	= UtilizaProxy;
		ServerProxy	= Server;
		PortaProxy	= Porta;
		UserProxy 	= User;
		SenhaProxy	= Senha;
		
	}

	//
	// Configurando ID do Cliente (CNPJ)
	//
	public static void setSIdCliente(String Chave1) {
		pIdCliente = Chave1;
	}

	//
	// Configurando Pata Config
	//
	public static void setPastaConfig(String Chave1) {
		cPastaConfig = Chave1;
	}

	//
	// Configurando Pata Log
	//
	public static void setPastaLog(String Chave1) {
		cPastaSalvaLog = Chave1;
	}

	//
	// Configurando Senha do Certificado
	//
	public static void setSenhaCertificado(String Chave1) {
		senhaDoCertificadoDoCliente = Chave1;
	}

	//
	// Configurando Caminho do Certificado
	//
	public static void setCaminhoCertificado(String Chave1) {
		caminhoDoCertificadoDoCliente = Chave1;
	}

	//
	// Configurando Chave do Documento
	//
	public static void setChaveDocumento(String Chave1) {
		cChaveDocumento = Chave1;
	}

	//
	// Configurando Arquivo XML para gravacao
	//
	public static void setArqXML(String Chave1) {
		cArqvXML = Chave1;
	}
	
	//
	// Configurando Arquivo XML assinado para gravacao
	//
	public static void setArqXMLAss(String Chave1) {
		cArqvXMLAssinado = Chave1;
	}

	//
	// Configurando Estado / Orgao do Evento
	//
	public static void setUFIBGE(String Chave1) {
		UFIBGE = Chave1;
	}

	//
	// Configurando Ambiente do Evento
	//
	public static void setAmbiente(Integer Chave1) {
		indTipoAmbiente = Chave1;
	}
	
	//
	// Configurando Evento do Evento
	//
	public static void setEvento(Integer Chave1) {
		intTipoEvento = Chave1;
	}
	
	//
	// Configurando Justificativa
	//
	public static void setJustif(String Chave1) {
		cJustifNOper = Chave1;
	}	

	
	//
	// FIM DAS CONFIGURACOES
	//

	public static String CienciaDocumentos(String[] args) throws IOException {

		// Starts as the state code, but the national-endpoint step below always sets it to "91"
		// before it is written to cOrgao.
		String cOrgao = null;
		
		try {

			String urlAdress = null;
			
			cOrgao = UFIBGE;
			
			// Amazonia
			if (UFIBGE.equals("13")) {

				if (indTipoAmbiente == 1) {
					urlAdress = "https://homnfe.sefaz.am.gov.br/services2/services/NfeRecepcao2";
				} else {
					urlAdress = "https://nfe.sefaz.am.gov.br/services2/services/RecepcaoEvento";
				}
			
			}

			// Bahia
			if (UFIBGE.equals("29")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://hnfe.sefaz.ba.gov.br/webservices/sre/recepcaoevento.asmx";

				} else {

					urlAdress = "https://nfe.sefaz.ba.gov.br/webservices/nfenw/NfeRecepcao2.asmx ";

				}

			}

			// Ceará
			if (UFIBGE.equals("23")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://nfeh.sefaz.ce.gov.br/nfe2/services/RecepcaoEvento?wsdl";

				} else {

					urlAdress = "https://nfe.sefaz.ce.gov.br/nfe2/services/RecepcaoEvento?wsdl";

				}

			}

			// Goias
			if (UFIBGE.equals("52")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://homolog.sefaz.go.gov.br/nfe/services/v2/NfeRecepcao2?wsdl";

				} else {

					urlAdress = "https://nfe.sefaz.go.gov.br/nfe/services/v2/RecepcaoEvento?wsdl";

				}

			}

			// Minha Gerais
			if (UFIBGE.equals("31")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://hnfe.fazenda.mg.gov.br/nfe2/services/RecepcaoEvento";

				} else {

					urlAdress = "https://nfe.fazenda.mg.gov.br/nfe2/services/RecepcaoEvento";

				}

			}

			// Mato Grosso do Sul
			if (UFIBGE.equals("50")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://homologacao.nfe.ms.gov.br/homologacao/services2/RecepcaoEvento";

				} else {

					urlAdress = "https://nfe.fazenda.ms.gov.br/producao/services2/RecepcaoEvento";

				}

			}

			// Mato Grosso
			if (UFIBGE.equals("51")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://homologacao.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento?wsdl";

				} else {

					urlAdress = "https://nfe.sefaz.mt.gov.br/nfews/v2/services/RecepcaoEvento?wsdl";

				}

			}

			// Pernambuco
			if (UFIBGE.equals("26")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://nfehomolog.sefaz.pe.gov.br/nfe-service/services/RecepcaoEvento";

				} else {

					urlAdress = "https://nfe.sefaz.pe.gov.br/nfe-service/services/RecepcaoEvento";

				}

			}

			// Paraná
			if (UFIBGE.equals("41")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://homologacao.nfe.fazenda.pr.gov.br/nfe/NFeRecepcaoEvento?wsdl";

				} else {

					urlAdress = "https://nfe.fazenda.pr.gov.br/nfe/NFeRecepcaoEvento?wsdl";

				}

			}

			// Rio Grande do Sul
			if (UFIBGE.equals("43")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://homologacao.nfe.sefaz.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";

				} else {

					urlAdress = "https://nfe.sefaz.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";

				}

			}

			// Sao Paulo
			if (UFIBGE.equals("35")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://homologacao.nfe.fazenda.sp.gov.br/eventosWEB/services/RecepcaoEvento.asmx";

				} else {

					urlAdress = "https://nfe.fazenda.sp.gov.br/eventosWEB/services/RecepcaoEvento.asmx";

				}

			}

			// Outros Estados
			if (UFIBGE.equals("21") || UFIBGE.equals("15")) {

				// Orgao
				cOrgao = "91";

				if (indTipoAmbiente == 1) {

					urlAdress = "https://hom.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";

				} else {

					urlAdress = "https://www.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";

				}

			}

			if (UFIBGE.equals("32") || UFIBGE.equals("12") || UFIBGE.equals("27") || UFIBGE.equals("16")
					|| UFIBGE.equals("53") || UFIBGE.equals("25") || UFIBGE.equals("33") || UFIBGE.equals("11")
					|| UFIBGE.equals("14") || UFIBGE.equals("42") || UFIBGE.equals("28") || UFIBGE.equals("17")
					|| UFIBGE.equals("24") || UFIBGE.equals("22")) {

				if (indTipoAmbiente == 1) {

					urlAdress = "https://homologacao.nfe.sefazvirtual.rs.gov.br/ws/recepcaoevento/recepcaoevento.asmx";

				} else {

					urlAdress = "https://www.sefazvirtual.fazenda.gov.br/RecepcaoEvento/RecepcaoEvento.asmx";

				}

			}

			// Ambiente Nacional (substitui o endereço por estado)
			if (indTipoAmbiente == 1) {

				// This block runs on every call, so any state address chosen above is discarded,
				// and only indTipoAmbiente decides between these two addresses.
				urlAdress = "https://hom.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx";

			} else {

				urlAdress = "https://www.nfe.fazenda.gov.br/NFeRecepcaoEvento4/NFeRecepcaoEvento4.asmx";

			}
			
			// Orgao
			cOrgao = "91";

			// *********
			// Criando a URL conforme o endereço obtido acima
			// *********
			URL url = new URL(urlAdress);

			// Example: a config folder "/cfg" gives "/cfg/NFeCacertsAll".
			String arquivoCacertsGeradoParaCadaEstado = cPastaConfig + "/NFeCacertsAll";

			InputStream entrada;

			// A missing certificate file throws FileNotFoundException here, which the outer catch
			// logs and turns into "Error".
			entrada = new FileInputStream(caminhoDoCertificadoDoCliente);
			
			KeyStore ks = KeyStore.getInstance("pkcs12");

			try {

				// KeyStore.load signals a wrong password or a damaged file as IOException, so both
				// cases produce the same log line.
				ks.load(entrada, senhaDoCertificadoDoCliente.toCharArray());

			} catch (IOException e) {

				Log.GeraLog("Ciência Operação - Senha do Certificado Digital esta incorreta ou Certificado inválido.");
				
				return "Error";

			}

			// Keeps the first alias that holds a private key. If no entry is a key entry, alias
			// ends as the last alias listed, or stays "" when the store is empty.
			String alias = "";
			Enumeration<String> aliasesEnum = ks.aliases();
			while (aliasesEnum.hasMoreElements()) {
				alias = aliasesEnum.nextElement();
				if (ks.isKeyEntry(alias)) {
					break;
				}
			}

			X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
			// The store password is also used as the key password, so a file whose key has a
			// different password fails here and the outer catch returns "Error".
			PrivateKey privateKey = (PrivateKey) ks.getKey(alias, senhaDoCertificadoDoCliente.toCharArray());

			try {

				// Only expiry is caught here; a certificate not yet valid throws
				// CertificateNotYetValidException, which the outer catch turns into "Error".
				certificate.checkValidity();

			} catch (CertificateExpiredException e) {

				Log.GeraLog(" Ciência Operação - Certificado Expirado!");

				return "Error";

			}

			// Passando o certificado e sua chave privada para a classe SocketFactoryDinamico e mandando-a
			// preparar o contexto SSLContext
			SocketFactoryDinamico socketFactoryDinamico = new SocketFactoryDinamico(certificate, privateKey);
			
			// Must be set before the Protocol is registered, because the factory is handed over
			// as-is on the next lines.
			socketFactoryDinamico.setFileCacerts(arquivoCacertsGeradoParaCadaEstado);

			// Verifica se Usa Proxy....
			if (UsaProxy.equals("S")) {

				// Passando Dados Proxy
				socketFactoryDinamico.setDadosProxy(UsaProxy, ServerProxy, PortaProxy, UserProxy, SenhaProxy);

			}

			// Protocol.registerProtocol replaces the process-wide "https" handler of
			// commons-httpclient, so later https connections made through that library in this JVM
			// use this certificate and proxy setup.
			Protocol protocol = new Protocol("https", socketFactoryDinamico, SSL_PORT);
			Protocol.registerProtocol("https", protocol);

			StringBuilder xml = new StringBuilder();

			// Current instant; retornaDataNfe renders it in the default time zone with its UTC
			// offset.
			Date dateTime = GregorianCalendar.getInstance().getTime();
			
			xml.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append( "<envEvento xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"1.00\">");
			// The batch id is fixed at 1 and the batch holds exactly one event.
			xml.append( "<idLote>1</idLote>");
			xml.append( "<evento versao=\"1.00\">");
			// Example: event 210210 with key K gives Id "ID210210K01"; the "01" suffix is
			// constant, just as nSeqEvento is fixed at 1 below.
			xml.append( "<infEvento Id=\"ID" + intTipoEvento + cChaveDocumento + "01\">");
			xml.append( "<cOrgao>" + cOrgao + "</cOrgao>");

			// The mapping is inverted: setter value 1 writes tpAmb 2, and any other value writes
			// tpAmb 1.
			if (indTipoAmbiente == 1)
				xml.append( "<tpAmb>2</tpAmb>");
			else
				xml.append( "<tpAmb>1</tpAmb>");

			// pIdCliente is inserted unchanged, with no formatting or escaping.
			xml.append( "<CNPJ>" + pIdCliente + "</CNPJ>");
			xml.append( "<chNFe>" + cChaveDocumento + "</chNFe>");
			xml.append( "<dhEvento>" + retornaDataNfe(dateTime) + "</dhEvento>");
			xml.append( "<tpEvento>" + intTipoEvento + "</tpEvento>");
			xml.append( "<nSeqEvento>1</nSeqEvento>");
			xml.append( "<verEvento>1.00</verEvento>");
			xml.append( "<detEvento versao=\"1.00\">");

			// Switching on the Integer unboxes it, so a null event code throws here and the outer
			// catch returns "Error".
			switch (intTipoEvento) {
			case 210200:	// Confirmação
				xml.append("<descEvento>Confirmacao da Operacao</descEvento>");
				break;
			case 210210:
				xml.append("<descEvento>Ciencia da Operacao</descEvento>");
				break;
			case 210220:
				xml.append("<descEvento>Desconhecimento da Operacao</descEvento>");
				break;
			case 210240:
				xml.append("<descEvento>Operacao nao Realizada</descEvento>");
				// Only event 210240 carries a justification; &, < and > in cJustifNOper are escaped.
				xml.append("<xJust>" + cJustifNOper.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</xJust>");
				break;
			// Any other code appends nothing, so detEvento is sent without descEvento.
			default:
			}

			xml.append( "</detEvento>");
			xml.append( "</infEvento>");
			xml.append( "</evento>");
			xml.append( "</envEvento>");

			// Gerar XML
			OutputStreamWriter bufferOut = new OutputStreamWriter(new FileOutputStream(cArqvXML), "UTF-8");

			bufferOut.write(xml.toString());

			bufferOut.close();

			// Assinando Documento
			AssinarXML.setCaminhoXML(cArqvXML);
			AssinarXML.setPastaLog(cPastaSalvaLog);
			AssinarXML.setIdFeder(pIdCliente);
			AssinarXML.setChaveDoc(cChaveDocumento);
			AssinarXML.setCaminhoXMLNovo(cArqvXMLAssinado);
			AssinarXML.setCertificado(caminhoDoCertificadoDoCliente);
			AssinarXML.setSenhaCertificado(senhaDoCertificadoDoCliente);
			// AssinarXML receives its input entirely through the static setters above; the signed
			// file must exist once this call returns, because it is read right after.
			AssinarXML.main(null);

			try {

				// Reads the signed copy, not cArqvXML, so the payload sent is whatever AssinarXML
				// produced.
				String xmlEnvEvento = lerXML(cArqvXMLAssinado);

				// Parses the text into an AXIOM element so it can be attached as the raw body
				// content of NfeDadosMsg.
				OMElement ome = AXIOMUtil.stringToOM(xmlEnvEvento);

				NFeRecepcaoEvento4Stub.NfeDadosMsg dadosMsg = new NFeRecepcaoEvento4Stub.NfeDadosMsg();

				dadosMsg.setExtraElement(ome);

				NFeRecepcaoEvento4Stub stub = new NFeRecepcaoEvento4Stub(url.toString());

				NFeRecepcaoEvento4Stub.NfeRecepcaoEventoNFResult result;

				result = stub.nfeRecepcaoEventoNF(dadosMsg);

				// Serializes the reply element back to XML text; this string is what a successful
				// call returns.
				ResultList = result.getExtraElement().toString();

			} catch (Exception ev) {

				// Any read, parse or transport failure is logged as the exception text, and the
				// caller gets "Error" rather than the ResultList of an earlier call.
				Log.GeraLog(ev.toString());

				return "Error";

			}

			return ResultList;
		}

		catch (Exception e) {

			// Any other failure (e.g. missing certificate file, not-yet-valid certificate) is
			// logged and reported as "Error", never as an earlier reply.
			Log.GeraLog(e.toString());

			return "Error";
		}

	}

	/**
	 * Converts the Date to an xsd:dateTime string through a GregorianCalendar, so the string
	 * carries the default time zone offset. It returns null, after logging, only when
	 * DatatypeFactory cannot be created.
	 */
	public static String retornaDataNfe(Date dataASerFormatada) throws IOException, Exception {

		GregorianCalendar c = new GregorianCalendar();

		c.setTime(dataASerFormatada);

		XMLGregorianCalendar dt = null;

		try {

			dt = DatatypeFactory.newInstance().newXMLGregorianCalendar(c);
			// FIELD_UNDEFINED leaves the milliseconds out. Example: 2020-01-02T03:04:05-03:00
			// instead of ...05.678-03:00.
			dt.setMillisecond(DatatypeConstants.FIELD_UNDEFINED);

			return (dt.toString());

		} catch (DatatypeConfigurationException e1) {

			Log.GeraLog("Ciência Operação - Erro na funçao Formata Data");
		}

		return null;

	}
	
	// *** Leitura do XML
	private static String lerXML(String fileXML) throws IOException {

		// The initial value is never used, since readLine assigns the variable before each append.
		String linha = "";
		StringBuilder xml = new StringBuilder();

		// Reads the file as UTF-8 text with no XML parsing; the result is passed to
		// AXIOMUtil.stringToOM afterwards.
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileXML), "UTF-8"));

		while ((linha = in.readLine()) != null) {

			// Line breaks are dropped when lines are joined; the file is read as UTF-8, the charset
			// AssinarXML wrote it in.
			xml.append(linha);

		}

		in.close();

		// Example: the two lines "<a>" and "<b/></a>" are returned as "<a><b/></a>".
		return xml.toString();
	}	

}
