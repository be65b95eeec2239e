/*
 * Provides the static steps of an enveloped XML signature: parse XML into a namespace-aware DOM,
 * load a JKS keystore and take a certificate and private key from it, build the enveloped
 * transform list and an unsigned XMLSignature with the certificate in KeyInfo, then turn the
 * signed DOM back into a string. The methods share no state. The caller carries results between
 * them: the list from agregarTransformaciones goes into generarFirma, and the returned
 * XMLSignature must be signed before obtenerXMLFirmado is called. A certificate's expiry date can
 * also be read.
 */
package uy.com.drarimex.agesic.firma;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FirmaUtils {
	
	/**
	 * Parses an XML string into a namespace-aware DOM. A SAX parse error is printed and gives
	 * null, while I/O and parser configuration errors propagate, so callers must check for null.
	 */
	public static Document obtenerDocXML(String xml) throws IOException, ParserConfigurationException {
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// No resolver entidades externas
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    // Trimming drops leading whitespace, which a parser rejects when it comes before an
		    // XML declaration; a null string fails here with a NullPointerException.
		    InputSource is = new InputSource(new StringReader(xml.trim()));
		    doc = dbf.newDocumentBuilder().parse(is);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * File variant with the same rules: external entities are off and malformed XML gives null.
	 * The input stream is closed once the parse ends, whether it succeeds or fails.
	 */
	public static Document obtenerDocXML(File xmlFile)throws IOException, ParserConfigurationException {
		Document doc = null;
		try (FileInputStream xmlFis = new FileInputStream(xmlFile)) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// No resolver entidades externas
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    InputSource is = new InputSource(xmlFis);
			doc = dbf.newDocumentBuilder().parse(is);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return doc;
	}
	
	/**
	 * Loads a JKS keystore with the given password. Any failure, such as a missing file, a wrong
	 * password or another store format, is printed and rethrown as a plain Exception with a fixed
	 * message and no cause attached.
	 */
	public static KeyStore obtenerKeyStore(File keyStoreFile, String pwd) throws Exception{
		KeyStore keyStore = null;
		try (FileInputStream keyStoreFis = new FileInputStream(keyStoreFile)) {
			keyStore = KeyStore.getInstance("JKS");
			keyStore.load(keyStoreFis, pwd.toCharArray());
			return keyStore;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("No se pudo cargar el certificado");
		}
	}
	  
	/**
	 * Returns null when the alias is not in the store; the cast throws ClassCastException if the
	 * entry's certificate is not X.509.
	 */
	public static X509Certificate obtenerCertificado(KeyStore keyStore, String alias) throws KeyStoreException {
		return (X509Certificate) keyStore.getCertificate(alias);
	}
	
	/**
	 * Reads the key entry with the same password the caller used for the store. A wrong password,
	 * or an entry that is not a private key, is reported as an incorrect key.
	 */
	public static PrivateKey obtenerPrivateKey(KeyStore keyStore, String alias, String pwd) throws Exception {
		PrivateKey key = null;
		try {
			key = (PrivateKey) keyStore.getKey(alias, pwd.toCharArray());
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Clave privada del certificado no es correcta");
		}
        // KeyStore.getKey gives null for an unknown alias; this check sits outside the try so that
        // its message is not replaced by the generic one.
        if (key == null) {
            throw new Exception("No se encontro el alias: " + alias + " en el certificado");
        }
		return key;
	}
	
	/**
	 * Returns a one-element list holding the enveloped transform, which removes the Signature
	 * element from the digest input so the signature can sit inside the document it signs. The
	 * parameter spec is null because this transform takes no parameters, and checked algorithm
	 * errors become RuntimeException.
	 */
	public static List<Transform> agregarTransformaciones(XMLSignatureFactory fac){
		List<Transform> transformList = new ArrayList<Transform>();
		TransformParameterSpec tps = null;
		Transform envelopedTransform;
		try {
			envelopedTransform = fac.newTransform(Transform.ENVELOPED, tps);
			transformList.add(envelopedTransform);
			return transformList;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
	}
	
	/**
	 * The signature references the whole document (URI "") with a SHA-512 digest and RSA-SHA512,
	 * so the key must be RSA. Inclusive canonicalization with comments keeps comments in the
	 * signed bytes, so editing a comment after signing breaks verification. The KeyInfo holds one
	 * X509Data with the content of x509Content.
	 */
	public static XMLSignature generarFirma(XMLSignatureFactory fac, List<Transform> transformList, List<Serializable> x509Content) 
		throws NoSuchAlgorithmException, InvalidAlgorithmParameterException{
		
		XMLSignature signature = null;
		
        // Built outside the try, so its algorithm errors propagate as the checked exceptions this
        // method declares, unlike those from the reference and SignedInfo.
        SignatureMethod sm = fac.newSignatureMethod(	SignatureMethod.RSA_SHA512, null);
        SignedInfo si;
		try {
			Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA512, null),
					transformList , null, null);
	
			si = fac.newSignedInfo(
					fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS,
			        (C14NMethodParameterSpec) null), sm, Collections.singletonList(ref));
			
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException("Erro inesperado: " + e.getMessage(), e);
		}
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(x509Content)));
		signature = fac.newXMLSignature(si, ki);
		return signature;
	}
	
	/**
	 * Indentation stays off: whitespace text nodes added after signing would change what a
	 * verifier digests.
	 */
	public static String obtenerXMLFirmado(Document doc){
		String xmlFirmado = "";
		try {
			StringWriter sw = new StringWriter();

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			// Keeps the XML declaration and writes UTF-8; any transformer failure surfaces as
			// RuntimeException.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			transformer.transform(new DOMSource(doc), new StreamResult(sw));
			xmlFirmado = sw.toString();
		} catch (Exception ex) {
			throw new RuntimeException("Error converting to String", ex);
		}
		return xmlFirmado;
	}
    
	/**
	 * Gives the certificate's notAfter date; the argument must be an X509Certificate or the cast
	 * throws ClassCastException.
	 */
	public static Date obtenerFechaExpiracion(Serializable certificadoSerializable){
		X509Certificate certificado = (X509Certificate) certificadoSerializable;
    	return certificado.getNotAfter();
	}
}
