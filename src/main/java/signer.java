import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

public class signer {

    // Builds the CMS (PKCS#7) detached signature container over the PDF's SHA-256 byte-range hash,
    // signed with pk and carrying chain; main.createSignature writes it into the reserved gap as it is.
    public static byte[] signed_hash(byte[] pdf_hash, PrivateKey pk, Certificate[] chain) throws GeneralSecurityException {
        // No private key is given here; the signature over the attributes is computed separately
        // and passed in through setExternalDigest.
        PdfPKCS7 sgn = new PdfPKCS7(null, chain, "SHA256", null, new BouncyCastleDigest(), false);
        byte[] attributes = sgn.getAuthenticatedAttributeBytes(pdf_hash, null, null, MakeSignature.CryptoStandard.CMS);   //signed attributes hold the hash

        PrivateKeySignature signature = new PrivateKeySignature(pk, "SHA256", null);
        sgn.setExternalDigest(signature.sign(attributes), null, signature.getEncryptionAlgorithm());

        // pdf_hash must be the same bytes given to getAuthenticatedAttributeBytes, or the rebuilt
        // signed attributes won't match what was signed.
        return sgn.getEncodedPKCS7(pdf_hash, null, null, null, MakeSignature.CryptoStandard.CMS);
    }
}
