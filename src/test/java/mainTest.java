/*
 * Tests the command-line signer end to end by running the class named main in a separate JVM. A
 * one-time setup writes a one-paragraph PDF and a PKCS12 keystore with an RSA key under alias "me"
 * into a shared temporary directory. Each test then calls run with a password and a destination
 * name and checks the exit status and output streams. The success test also checks the signed
 * file's signature and certificate, and the failure test checks that no file is written.
 */
import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class mainTest {

    /**
     * Static so the files created once in makePdfAndKeystore stay available to every test.
     */
    @TempDir
    static Path dir;

    @BeforeAll
    static void makePdfAndKeystore() throws Exception {
        Security.addProvider(new BouncyCastleProvider());          // iText's signature check reads certificate keys through it
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(dir.resolve("in.pdf").toFile()));
        document.open();
        document.add(new Paragraph("Hello"));
        document.close();

        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        // The -dname option keeps keytool from prompting for a name; secret123 is the password run
        // must be given for signing to succeed.
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "me", "-keyalg", "RSA", "-dname", "CN=Test Signer",
                "-storetype", "PKCS12", "-keystore", dir.resolve("me.p12").toString(), "-storepass", "secret123").inheritIO().start();
        // Stops setup when keytool fails, so no test runs without a keystore.
        assertEquals(0, process.waitFor());
    }

    // Runs the program as the command line does; returns its exit status, standard output and standard error.
    static String[] run(String password, String destination) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "main", dir.resolve("in.pdf").toString(),
                dir.resolve("me.p12").toString(), password, dir.resolve(destination).toString(), dir.resolve("temp.pdf").toString()).start();
        // Trimmed so a trailing newline neither breaks the Base64 decode nor stops an empty result
        // from equalling "".
        String printed = new String(process.getInputStream().readAllBytes()).trim();
        String errors = new String(process.getErrorStream().readAllBytes()).trim();
        // The status is kept as a string so the whole result can be compared as one array.
        return new String[]{String.valueOf(process.waitFor()), printed, errors};
    }

    @Test
    void signsThePdfAndPrintsItAsBase64() throws Exception {
        String[] result = run("secret123", "signed.pdf");
        // Standard error is the assertion message, so a failed run shows its cause.
        assertEquals("0", result[0], result[2]);

        byte[] signed = Files.readAllBytes(dir.resolve("signed.pdf"));
        assertArrayEquals(signed, Base64.getDecoder().decode(result[1]));

        AcroFields fields = new PdfReader(signed).getAcroFields();
        assertEquals(List.of("sig1"), fields.getSignatureNames());
        // This holds only if the signature's byte range spans the whole file.
        assertTrue(fields.signatureCoversWholeDocument("sig1"));
        PdfPKCS7 pkcs7 = fields.verifySignature("sig1");
        assertTrue(pkcs7.verify());

        KeyStore keystore = KeyStore.getInstance("PKCS12");
        keystore.load(new FileInputStream(dir.resolve("me.p12").toFile()), "secret123".toCharArray());
        assertEquals(keystore.getCertificate("me"), pkcs7.getSigningCertificate());
    }

    @Test
    void wrongPasswordReportsTheKeystoreMessageAsAFailureAndWritesNothing() throws Exception {
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        // Takes the expected text from the keystore library itself rather than fixing the wording
        // in the test.
        String expected = assertThrows(IOException.class,
                () -> keystore.load(new FileInputStream(dir.resolve("me.p12").toFile()), "wrong".toCharArray())).getMessage();

        assertArrayEquals(new String[]{"1", "", expected}, run("wrong", "unsigned.pdf"));
        assertFalse(Files.exists(dir.resolve("unsigned.pdf")));
    }
}
