/*
 * Command-line signer: it parses an XML file, loads a JKS keystore, and signs the document with an
 * enveloped XML signature using the key and certificate under the given alias. It prints the
 * signed XML to standard output, and validation messages go to standard output as well.
 */
package uy.com.drarimex.agesic.firma;

import java.io.File;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.List;

import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FirmarCDA {
		   
	public static void main(String[] args) throws Exception{	    	

		// Takes exactly four positional arguments: XML path, keystore path, alias, password. Every
		// failure path exits with status 1.
		if(args != null && args.length == 4){

			String pathXML = args[0];
			String pathCert = args[1];
			String alias = args[2];
			String pwd = args[3];

			if(pathXML == null){
				System.out.println("Falta el parametro de ejecucion: Path XML (String).");
				System.exit(1);
			}
			if(pathCert == null){
				System.out.println("Falta el parametro de ejecucion: Path Certificado (String).");
				System.exit(1);
			}      
			if(alias == null){
				System.out.println("Falta el parametro de ejecucion: Alias (String).");
				System.exit(1);
			}      
			if(pwd == null){
				System.out.println("Falta el parametro de ejecucion: Password (String).");
				System.exit(1);
			}

			File xmlFile = new File(pathXML);
			if(!xmlFile.exists()){
				System.out.println("Path XML no es valido.");
				System.exit(1);
			}

			// Malformed XML comes back as null rather than as an exception, hence the check below.
			Document doc = FirmaUtils.obtenerDocXML(xmlFile);

			if(doc == null){
				System.out.println("XML no es valido");
				System.exit(1);
			}

	        Element element = doc.getDocumentElement();
			File keyStoreFile = new File(pathCert);
			if(!keyStoreFile.exists()){
				System.out.println("Path Certificado no es valido.");
				System.exit(1);
			}
			KeyStore keyStore = FirmaUtils.obtenerKeyStore(keyStoreFile, pwd);

			// The one password both opens the keystore and unlocks the key entry.
			PrivateKey key = FirmaUtils.obtenerPrivateKey(keyStore, alias, pwd);
	        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
	        
	        List<Transform> transformList = FirmaUtils.agregarTransformaciones(fac);
	        
	        // The keystore's certificate goes into the signature's KeyInfo.
	        List<Serializable> x509Content = new ArrayList<Serializable>();
	        // This runs after obtenerPrivateKey has confirmed the alias, so the certificate is
	        // looked up for an entry that exists.
	        x509Content.add(FirmaUtils.obtenerCertificado(keyStore, alias));
			
	        XMLSignature signature = FirmaUtils.generarFirma(fac, transformList, x509Content);
			
	        // The signature is appended as a child of the root element, which is the element the
	        // enveloped transform removes when digesting.
	        DOMSignContext dsc = new DOMSignContext(key, element);
	 
	        // Computes the SHA-512 digest over the whole document and the RSA signature value,
	        // then inserts the Signature element into the DOM.
	        signature.sign(dsc);
	        String xmlFirmado = FirmaUtils.obtenerXMLFirmado(doc);
			
			System.out.println(xmlFirmado);
		}else{
			System.out.println("Faltan los parametros de ejecucion: Path XML (String), Path Certificado (String), Alias (String) y Password (String)");
			System.exit(1);
		}
	}	
}
