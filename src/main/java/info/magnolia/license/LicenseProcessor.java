/*
 * Signs license text with an OpenPGP secret key, and later verifies and unpacks it with public
 * keys. createLicense puts three packets inside a ZLIB compressed packet: a one-pass signature
 * header, a literal packet holding the text, and the closing signature. It then ASCII-armors the
 * result and Base64-encodes it. The extractLicense overloads undo these layers in reverse and read
 * the three packets in the same order. They feed each payload byte to the verifier and return the
 * text only when the signature checks out. The single-argument forms build their key ring from
 * public key resources that getKeys finds on the classpath.
 */
package info.magnolia.license;

import info.magnolia.cms.util.PathUtil;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.Resource;
import io.github.classgraph.ScanResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

public final class LicenseProcessor {

    /**
     * Shared instance; the class has no fields, so callers that share it share no state.
     */
    private static final LicenseProcessor instance = new LicenseProcessor();

    public static LicenseProcessor getInstance() {
        return instance;
    }

    /**
     * Takes a license string in concatenated format (features and expiration date) and signs it
     * with the provided signing key.
     * @param data The plain text license data
     * @param passphrase The passphrase
     * @param privateKey The encrypted key for signing
     * @return The signed license, base 64 encoded.
     * @throws IOException
     * @throws PGPException
     * @throws GeneralSecurityException
     */
    public String createLicense(String data, String passphrase, InputStream privateKey) throws IOException, PGPException, GeneralSecurityException {

        if (passphrase == null) {
            throw new IllegalArgumentException("no passphrase provided");
        }
        if (privateKey == null) {
            throw new IllegalArgumentException("no private key provided");
        }

        // The armor layer wraps the in-memory buffer, so every packet written below ends up in
        // out, which is read only after armoredOut is closed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final OutputStream armoredOut = new ArmoredOutputStream(out);
        final PGPSecretKey pgpSec = readSecretKey(privateKey);
        // The passphrase unlocks the encrypted secret key before it can sign anything.
        final PBESecretKeyDecryptor decryptor = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider()).build(passphrase.toCharArray());
        final PGPPrivateKey pgpSecKey = pgpSec.extractPrivateKey(decryptor);
        // Signs with the key's own public-key algorithm and a SHA-1 digest.
        final PGPContentSignerBuilder signerBuilder = new BcPGPContentSignerBuilder(
            pgpSec.getPublicKey().getAlgorithm(), PGPUtil.SHA1);
        final PGPSignatureGenerator signatureGenerator = new PGPSignatureGenerator(signerBuilder);
        // Initialised once and then fed exactly the bytes that go into the literal packet, so the
        // signature covers the license text and nothing else.
        signatureGenerator.init(PGPSignature.STAND_ALONE, pgpSecKey);
        final PGPCompressedDataGenerator compressedDataGenerator = new PGPCompressedDataGenerator(PGPCompressedData.ZLIB);
        // Everything written to bcOut passes through the ZLIB compressor and then the armor, in
        // that order.
        final BCPGOutputStream bcOut = new BCPGOutputStream(compressedDataGenerator.open(armoredOut));
        // The one-pass header must come before the literal data, because extractLicense reads it
        // first and takes its key ID to pick the verification key. false marks it as not nested.
        signatureGenerator.generateOnePassVersion(false).encode(bcOut);

        final PGPLiteralDataGenerator literalDataGenerator = new PGPLiteralDataGenerator();
        // Encoded with the platform default charset; extractLicense turns the bytes back into text
        // with result.toString(), which also uses the default charset, so both sides need the same
        // one for non-ASCII text.
        final byte[] bytes = data.getBytes();
        // The declared length bytes.length must match the byte count the loop below writes.
        // "mgnllicense" is stored as the packet's file name and is not read back on extraction.
        final OutputStream literalOut = literalDataGenerator.open(bcOut, PGPLiteralData.BINARY, "mgnllicense", bytes.length, new Date());
        for (int i = 0; i < bytes.length; i++) {
            final byte b = bytes[i];
            literalOut.write(b);
            signatureGenerator.update(b);
        }
        // Written after the literal data, matching the trailing PGPSignatureList that
        // extractLicense reads last.
        signatureGenerator.generate().encode(bcOut);

        // Closing the generators finishes the literal and compressed packets. Closing armoredOut
        // then writes the armor footer into out, which has to happen before out.toByteArray()
        // below.
        literalDataGenerator.close();
        compressedDataGenerator.close();
        literalOut.close();
        armoredOut.close();
        bcOut.close();

        // The armored text is Base64-encoded once more, and extractLicense removes this outer
        // layer first.
        final Base64 b64 = new Base64();
        return new String(b64.encode(out.toByteArray()));
    }

    /**
     * Extracts the payload of a given license string via provided public keys.
     * @param p_license The license encryption in base 64
     * @param pubIn The public key
     * @return The decrypted and verified license
     * @throws PGPException
     * @throws GeneralSecurityException if the license is invalid or its verification fails
     */
    public String extractLicense(String p_license, InputStream pubIn) throws PGPException, GeneralSecurityException {

        final Base64 b64 = new Base64();
        // Runs before the try block, so a null p_license surfaces as a plain NullPointerException
        // instead of "Invalid license".
        final byte bytes[] = b64.decode(p_license.getBytes());
        final ByteArrayOutputStream result = new ByteArrayOutputStream();
        InputStream decPubIn = null;
        InputStream licIn = null;
        InputStream literalDataIn = null;
        try {
            // getDecoderStream detects armored input and strips the armor, so both the key stream
            // and the license bytes may be either armored or binary.
            decPubIn = PGPUtil.getDecoderStream(pubIn);
            licIn = PGPUtil.getDecoderStream(new ByteArrayInputStream(bytes));

            PGPObjectFactory pgpFact = new PGPObjectFactory(licIn, new BcKeyFingerprintCalculator());
            // Expects exactly the layout createLicense writes: a compressed packet holding a
            // one-pass signature list, the literal data and a signature list. If a packet is
            // missing, nextObject returns null and the resulting NullPointerException becomes
            // "Invalid license".
            final PGPCompressedData compressed = (PGPCompressedData) pgpFact.nextObject();
            pgpFact = new PGPObjectFactory(compressed.getDataStream(), new BcKeyFingerprintCalculator());
            final PGPOnePassSignatureList signatureList = (PGPOnePassSignatureList) pgpFact.nextObject();
            // Only the first one-pass signature is used; its key ID selects the public key from
            // the ring.
            final PGPOnePassSignature ops = signatureList.get(0);
            final PGPLiteralData literalData = (PGPLiteralData) pgpFact.nextObject();
            final PGPPublicKeyRingCollection pgpRing = new PGPPublicKeyRingCollection(decPubIn, new BcKeyFingerprintCalculator());
            // getPublicKey yields null when no key in the ring has this ID.
            final PGPPublicKey key = pgpRing.getPublicKey(ops.getKeyID());
            ops.init(new BcPGPContentVerifierBuilderProvider(), key);
            literalDataIn = literalData.getInputStream();
            int ch;

            // Each byte goes both to the verifier and to the result buffer, so the text is
            // collected while the signature is computed. It is returned only if verify passes.
            while ((ch = literalDataIn.read()) >= 0) {
                ops.update((byte) ch);
                result.write(ch);
            }
            // The factory reads packets in sequence, so the signature list is reached only after
            // the literal stream has been read to its end.
            final PGPSignatureList signature = (PGPSignatureList) pgpFact.nextObject();
            if (!ops.verify(signature.get(0))) {
                throw new GeneralSecurityException("Invalid license");
            }
        } catch (IOException e) {
            // I/O and null failures all become the same GeneralSecurityException, so callers see
            // one error for a malformed license and for a broken key stream.
            throw new GeneralSecurityException("Invalid license");
        } catch (NullPointerException e) {
            throw new GeneralSecurityException("Invalid license");
        } finally {
            IOUtils.closeQuietly(literalDataIn);
            IOUtils.closeQuietly(licIn);
            // The caller's pubIn is closed here along with its decoder wrapper, so it cannot be
            // reused after this call.
            IOUtils.closeQuietly(pubIn);
            IOUtils.closeQuietly(decPubIn);
        }
        return result.toString();
    }

    /**
     * Extracts the payload of a given license string with provided public key ring collection.
     * @param p_license The license
     * @param publicKeyRing The public key
     * @return The decrypted and verified license
     * @throws PGPException
     * @throws GeneralSecurityException if the license is invalid or its verification fails
     */
    public String extractLicense(String p_license, PGPPublicKeyRingCollection publicKeyRing) throws PGPException, GeneralSecurityException {

        // Checked before the try, so a null license raises this NullPointerException directly
        // rather than the "Invalid license" wrapping below.
        if (p_license == null) {
            throw new NullPointerException("License must not be null");
        }

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        InputStream licIn = null;
        InputStream literalDataIn = null;
        try {
            final Base64 b64 = new Base64();
            final byte bytes[] = b64.decode(p_license.getBytes());
            // Here Base64 decoding happens inside the try, and the ring arrives ready-built, so no
            // key stream is opened or closed.
            licIn = PGPUtil.getDecoderStream(new ByteArrayInputStream(bytes));

            PGPObjectFactory pgpFact = new PGPObjectFactory(licIn, new BcKeyFingerprintCalculator());
            final PGPCompressedData compressed = (PGPCompressedData) pgpFact.nextObject();
            pgpFact = new PGPObjectFactory(compressed.getDataStream(), new BcKeyFingerprintCalculator());
            final PGPOnePassSignatureList signatureList = (PGPOnePassSignatureList) pgpFact.nextObject();
            final PGPOnePassSignature ops = signatureList.get(0);
            final PGPLiteralData literalData = (PGPLiteralData) pgpFact.nextObject();
            final PGPPublicKey key = publicKeyRing.getPublicKey(ops.getKeyID());
            ops.init(new BcPGPContentVerifierBuilderProvider(), key);
            literalDataIn = literalData.getInputStream();
            int ch;

            while ((ch = literalDataIn.read()) >= 0) {
                ops.update((byte) ch);
                result.write(ch);
            }
            final PGPSignatureList signature = (PGPSignatureList) pgpFact.nextObject();
            if (!ops.verify(signature.get(0))) {
                throw new GeneralSecurityException("Invalid license");
            }
        } catch (IOException | NullPointerException | IllegalArgumentException e) {
            // IllegalArgumentException is mapped to the same error as I/O and null failures.
            throw new GeneralSecurityException("Invalid license");
        } finally {
            IOUtils.closeQuietly(literalDataIn);
            IOUtils.closeQuietly(licIn);
        }
        return result.toString();
    }


    /**
     * Extracts the payload of a given license with pre-configured public keys.
     * @param p_license The license
     * @return The decrypted and verified license
     * @throws IOException
     * @throws PGPException
     * @throws GeneralSecurityException if the license is invalid or its verification fails
     */
    public String extractLicense(String p_license) throws IOException, PGPException, GeneralSecurityException {
        // Scans the classpath and rebuilds the key ring on every call.
        return extractLicense(p_license, createKeyRing(getKeys()));
    }


    /**
     * Verifies the demo license against the same classpath key ring as extractLicense(String).
     */
    public String extractLicenseDemo(String p_demoLicense) throws IOException, PGPException, GeneralSecurityException {
        return extractLicense(p_demoLicense, createKeyRing(getKeys()));
    }

    /**
     * The file is read as UTF-8, then goes through the Base64 and PGP decoding of
     * extractLicense(String).
     */
    public String extractLicense(File licenseFile) throws IOException, PGPException, GeneralSecurityException {
        return extractLicense(FileUtils.readFileToString(licenseFile, StandardCharsets.UTF_8));
    }

    /**
     * Scans the keys package on the classpath for public key resources and returns their paths as list.
     * @return The list of resource paths, each with a leading slash.
     */
    public Collection<String> getKeys() {

        // The scan covers only the keys package. Try-with-resources closes the ScanResult once the
        // paths are copied out.
        try (ScanResult scanResult =
                 new ClassGraph()
                     .acceptPackages("info.magnolia.license.keys")
                     .scan()) {
            // The unescaped dots match any character, including the slash of a resource path. So
            // info/magnolia/license/keys/public_3_1.asc matches, as does public_3.asc, while
            // public_a.asc and public_1_2_3.asc do not.
            final List<String> keys = scanResult.getResourcesMatchingPattern(
                Pattern.compile("info.magnolia.license.keys.public_\\d+(_\\d+)?\\.asc")).stream()
                .map(Resource::getPath)
                .collect(Collectors.toList());

            // The leading slash makes Class.getResourceAsStream in createKeyRing resolve each path
            // from the classpath root rather than relative to this class's package.
            return keys.stream()
                .map(r -> PathUtil.addLeadingSlash(r))
                .collect(Collectors.toList());
        }
    }

    /**
     * Creates a key ring from the given public key resources.
     * @param publicKeyFiles Resource paths of keys
     * @return a consolidated key ring for license verification
     * @throws IOException
     * @throws PGPException
     */
    private PGPPublicKeyRingCollection createKeyRing(Collection<String> publicKeyFiles) throws IOException, PGPException {

        // One ring per resource, all merged into one collection so that any of the keys can verify
        // a license. An empty publicKeyFiles gives an empty collection.
        final Collection<PGPPublicKeyRing> rings = new LinkedList<>();
        for (String publicKeyFile : publicKeyFiles) {
            // Each resource stream is closed once its ring has been read.
            try (final InputStream pubKeyIn = this.getClass().getResourceAsStream(publicKeyFile)) {
                rings.add(createKey(pubKeyIn));
            }
        }
        return new PGPPublicKeyRingCollection(rings);
    }

    private PGPPublicKeyRing createKey(final InputStream pubKeyIn) throws IOException {
        // Accepts an armored or binary key ring and reads exactly one public key ring from it.
        try (final InputStream decPubIn = PGPUtil.getDecoderStream(pubKeyIn)) {
            return new PGPPublicKeyRing(decPubIn, new BcKeyFingerprintCalculator());
        }
    }

    protected PGPSecretKey readSecretKey(InputStream p_input) throws IOException, PGPException {
        try (final InputStream in = PGPUtil.getDecoderStream(p_input)) {
            final PGPSecretKeyRingCollection pgpSec = new PGPSecretKeyRingCollection(in, new BcKeyFingerprintCalculator());
            // Only the first key ring is examined, and the Optional it gives is unwrapped with
            // get(). An empty collection throws the IllegalArgumentException, while a first ring
            // without a signing key throws NoSuchElementException.
            return StreamSupport.stream(Spliterators.spliteratorUnknownSize(pgpSec.getKeyRings(), Spliterator.NONNULL), false)
                .map(PGPSecretKeyRing::getSecretKeys)
                .map(keys -> StreamSupport.stream(Spliterators.spliteratorUnknownSize(keys, Spliterator.NONNULL), false)
                            .filter(PGPSecretKey::isSigningKey).findAny())
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Can't find encryption key in key ring."))
                .get();
        }
    }
}
