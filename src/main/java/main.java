/*
 * Signs a PDF in two passes using a key and chain read from a PKCS12 keystore. The first pass
 * writes a temporary copy holding an empty signature placeholder and hashes its signed byte ranges
 * with SHA-256. That hash goes to signer.signed_hash. The second pass reopens the temporary copy,
 * writes the returned bytes into the placeholder and prints the final file as Base64. Both passes
 * must use the same temporary path and field name, and the first must finish before the second
 * starts.
 */
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalBlankSignatureContainer;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Base64;

public class main {

    /**
     * Both passes use this name: the first creates the placeholder under it and signDeferred looks
     * it up again.
     */
    public static final String fieldname = "sig1";                   //name of signature appearance

    /**
     * sign ignores the byte-range stream and returns the bytes given at construction, so they are
     * embedded exactly as supplied.
     */
    static class MyExternalSignatureContainer implements ExternalSignatureContainer{
        protected byte[] sig_hash;      
        protected Certificate[] chain;
        protected PrivateKey pk;
        
        public MyExternalSignatureContainer(byte[] sig_hash, Certificate[] chain, PrivateKey pk) {
            this.sig_hash = sig_hash;
            this.chain = chain;
            this.pk = pk;
        }                
        
        @Override
        public byte[] sign(InputStream is) throws GeneralSecurityException {
            // returns the precomputed signature
            return sig_hash;
        }

        /**
         * The dictionary is left unchanged, so the filter and subfilter set in the first pass stay
         * in effect.
         */
        @Override
        public void modifySigningDictionary(PdfDictionary signDic) {
        }
        
    }
    
    
    /**
     * Returns the SHA-256 digest of everything in the temporary PDF except the placeholder
     * contents.
     */
    public static byte[] emptySignature_hash(String src, String tempdest, String fieldname, Certificate[] chain) throws IOException, DocumentException, GeneralSecurityException{
        PdfReader reader = new PdfReader(src);
        FileOutputStream os = new FileOutputStream(tempdest);                         //temp file to hold the blank signature 
        
        // The '\0' keeps the source PDF's version.
        PdfStamper stamper = PdfStamper.createSignature(reader, os, '\0');

        // Display visible signature        
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();  //customize signature appearance
        // The rectangle is in points on page 1: 108 wide (36 to 144) and 32 high (748 to 780).
        appearance.setVisibleSignature(new Rectangle(36, 748, 144, 780), 1, fieldname);

        // Set signing certificate
        appearance.setCertificate(chain[0]);
    
        // Provide external signature container
        ExternalSignatureContainer external = new ExternalBlankSignatureContainer(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
        // Reserves 8192 bytes for the signature, so the bytes supplied in the second pass must fit
        // in this space.
        MakeSignature.signExternalContainer(appearance, external, 8192);
        
        // Calculate hash using BouncyCastle
        InputStream inp = appearance.getRangeStream(); 
        BouncyCastleDigest digest = new BouncyCastleDigest();
        byte[] pdf_hash = DigestAlgorithms.digest(inp, digest.getMessageDigest("SHA256"));               //hash of PDF till signed 

        return pdf_hash;
    }
    
    
    public static void createSignature(String TEMPSTORE, String DEST, String fieldname, byte[] sig_hash, PrivateKey pk, Certificate[] chain) throws IOException, DocumentException, GeneralSecurityException {
        PdfReader reader = new PdfReader(TEMPSTORE);                                  //previously stored blank signature PDF

        try (FileOutputStream os = new FileOutputStream(DEST)) {                      //Final signed PDF 

            ExternalSignatureContainer external = new MyExternalSignatureContainer(sig_hash, chain, pk);          //replace blank signature with the precomputed signature
            // Finds the placeholder by field name and fills it with the container's bytes.
            MakeSignature.signDeferred(reader, fieldname, os, external);
        } finally {
            reader.close();
        }

        // Runs after the try block has closed the stream, so the whole file has been written when
        // it is read back.
        byte[] inFileBytes = Files.readAllBytes(Paths.get(DEST));                         //convert the pdf to base64
        byte[] encoded = Base64.getEncoder().encode(inFileBytes);
        System.out.println(new String(encoded));                  

    }

    /**
     * Expects exactly this order: source PDF, keystore, password, output path, temporary path.
     * Because these reads come before the try, a missing argument is not caught below.
     */
    public static void main(String[] args) throws UnsupportedEncodingException {
        
        // reading command line arguments

        String filename = args[0];
        String certname = args[1];
        String password = args[2];
        String destination = args[3];
        String tempstore = args[4];

        final char[] PASSWORD = password.toCharArray();                                               

        try {

            KeyStore ks = KeyStore.getInstance("PKCS12");                            // load the PKCS12 keystore
            try (FileInputStream ks_stream = new FileInputStream(certname)) {
                ks.load(ks_stream, PASSWORD);
            }
            // Only the first alias is used, so its key and chain are used for signing.
            String alias = ks.aliases().nextElement();                                     
            PrivateKey pk = (PrivateKey) ks.getKey(alias, PASSWORD);                 
            Certificate[] chain = ks.getCertificateChain(alias);


            byte[] pdf_hash = emptySignature_hash(filename,tempstore,fieldname, chain);          //create blank signature and hash it

            byte[] sig_hash = signer.signed_hash(pdf_hash,pk,chain);

            createSignature(tempstore,destination,fieldname,sig_hash,pk,chain);
        } 
        catch(Exception e){
            // Any failure in loading or signing prints only the message and exits with status 1.
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Turns URL-safe Base64 into the standard alphabet, strips existing padding and treats spaces
     * as '+'.
     */
    private static String getCleanedBase64String(String base64String)
    {
        String tempString = base64String.replaceAll("_", "/").replaceAll("-", "+").replaceAll("=", "").replaceAll(" ", "+");
        // Pads to a multiple of four: length 10 gives (4 - 2) % 4 = 2 '=' characters, and length
        // 12 gives (4 - 0) % 4 = 0.
        return tempString + "=".repeat((4 - (tempString.length() % 4)) % 4);
    }
}
