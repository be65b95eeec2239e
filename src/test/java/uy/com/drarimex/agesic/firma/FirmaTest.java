/*
 * Tests the FirmaUtils signing helpers and the FirmarCDA command line against the keystore and
 * sample CDA under test resources. One test runs FirmarCDA in a child JVM and checks its exit
 * status and the signed XML it prints. Another signs an in-memory document through FirmaUtils and
 * checks validation, tampering and expiry. A third checks the error results for bad XML, a wrong
 * password and an unknown alias.
 */
package uy.com.drarimex.agesic.firma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.Serializable;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class FirmaTest {

	private static final String XML = "src/test/resources/cda.xml";
	/**
	 * These paths are relative to the working directory, so the tests only find their resources
	 * when run from the project root.
	 */
	private static final File KEYSTORE = new File("src/test/resources/firma.jks");
	private static final String ALIAS = "firma";
	private static final String PWD = "cambiame";

	/** Validates the document's only ds:Signature, which must be the root's last child. */
	private static boolean valida(Document doc, X509Certificate cert) throws Exception {
		// If whitespace followed the signature, the last child would be a text node and the
		// assertSame below would fail.
		Node firma = doc.getDocumentElement().getLastChild();
		assertEquals(1, doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").getLength());
		assertSame(doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0), firma);
		// Validating with the certificate's public key checks the signature against this
		// certificate, whatever KeyInfo the signature itself carries.
		DOMValidateContext vc = new DOMValidateContext(cert.getPublicKey(), firma);
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(vc).validate(vc);
	}

	/** Runs FirmarCDA in a child JVM, since it calls System.exit; returns its status and output. */
	private static Object[] firmarCDA(String... args) throws Exception {
		// The child uses the test JVM's own java binary and classpath, so it can load FirmarCDA
		// and its dependencies.
		List<String> cmd = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), FirmarCDA.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The \A delimiter makes next() return all of stdout as one token, and reading it before
		// waitFor keeps a full pipe from stalling the child. Empty output would make next() throw.
		String salida = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		// waitFor's int is autoboxed to Integer, which is what the assertEquals(0, r[0]) calls
		// compare against.
		return new Object[] { p.waitFor(), salida };
	}

	@Test
	public void lineaDeComandosFirmaYFallaConEstadoNoCero() throws Exception {
		X509Certificate cert = FirmaUtils.obtenerCertificado(FirmaUtils.obtenerKeyStore(KEYSTORE, PWD), ALIAS);
		Object[] r = firmarCDA(XML, KEYSTORE.getPath(), ALIAS, PWD);
		assertEquals(0, r[0]);
		String salida = (String) r[1];
		// Checks that the comment and the title text survive signing and printing.
		assertTrue(salida.contains("<!-- Documento de prueba -->") && salida.contains("<title>Resumen de alta</title>"));
		Document doc = FirmaUtils.obtenerDocXML(salida);
		assertTrue(valida(doc, cert));
		String enFirma = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent();
		// The MIME decoder tolerates line breaks inside the embedded certificate's Base64 text.
		assertArrayEquals(cert.getEncoded(), Base64.getMimeDecoder().decode(enFirma));

		// For an input path that does not exist, FirmarCDA is expected to exit with status 1 and
		// print its message on stdout.
		r = firmarCDA("no/existe.xml", KEYSTORE.getPath(), ALIAS, PWD);
		assertEquals(1, r[0]);
		assertEquals("Path XML no es valido.", ((String) r[1]).trim());
	}

	@Test
	public void firmaXMLEnStringYLeeExpiracion() throws Exception {
		Document doc = FirmaUtils.obtenerDocXML("<doc><!-- nota --><texto>Resumen de alta</texto></doc>");
		KeyStore keyStore = FirmaUtils.obtenerKeyStore(KEYSTORE, PWD);
		PrivateKey key = FirmaUtils.obtenerPrivateKey(keyStore, ALIAS, PWD);
		X509Certificate cert = FirmaUtils.obtenerCertificado(keyStore, ALIAS);
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		XMLSignature signature = FirmaUtils.generarFirma(fac, FirmaUtils.agregarTransformaciones(fac),
				Collections.<Serializable>singletonList(cert));
		// Signing with the root element as parent appends the Signature as the root's last child,
		// which valida requires.
		signature.sign(new DOMSignContext(key, doc.getDocumentElement()));
		String xmlFirmado = FirmaUtils.obtenerXMLFirmado(doc);

		assertTrue(valida(FirmaUtils.obtenerDocXML(xmlFirmado), cert));
		// Replacing "Resumen" with "Informe" changes the signed text, so the reference digest no
		// longer matches and validation returns false.
		assertFalse(valida(FirmaUtils.obtenerDocXML(xmlFirmado.replace("Resumen", "Informe")), cert));
		assertEquals(cert.getNotAfter(), FirmaUtils.obtenerFechaExpiracion(cert));
	}

	@Test
	public void erroresDeXMLPasswordYAlias() throws Exception {
		// Malformed XML is expected to yield null rather than an exception.
		assertNull(FirmaUtils.obtenerDocXML("<doc>"));
		try {
			FirmaUtils.obtenerKeyStore(KEYSTORE, "otra");
			fail();
		} catch (Exception e) {
			assertEquals("No se pudo cargar el certificado", e.getMessage());
		}
		try {
			FirmaUtils.obtenerPrivateKey(FirmaUtils.obtenerKeyStore(KEYSTORE, PWD), "otro", PWD);
			fail();
		} catch (Exception e) {
			assertEquals("No se encontro el alias: otro en el certificado", e.getMessage());
		}
	}
}
