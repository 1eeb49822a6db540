/*
 * Tests signing and verification in LicenseProcessor with throwaway keys from TestKey. signLicense
 * makes one key and one signed license for the whole class, and the tests only read them.
 * Verification is tried with both a key stream and a key ring collection. Refusal is tried with a
 * tampered payload, a license from another key and plain text. The shipped keys must also refuse
 * the test key's license in each extract variant. withPayload forges the tampered license by
 * re-packing the signed packets around new content.
 */
package info.magnolia.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.BCPGOutputStream;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPublicKeyRingCollection;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseProcessorTest {

    private static final String PAYLOAD = "edition=enterprise\nexpirationDate=2099-01-01\n";
    private static final LicenseProcessor processor = LicenseProcessor.getInstance();

    private static TestKey key;
    private static String license;

    @BeforeAll
    static void signLicense() throws Exception {
        key = new TestKey();
        license = key.sign(PAYLOAD);
    }

    /**
     * Returns a new stream on each call, so no check reuses a stream that another has already
     * read.
     */
    private static InputStream publicKey(TestKey testKey) throws Exception {
        return new ByteArrayInputStream(testKey.publicKeyRing.getEncoded());
    }

    @Test
    void signedLicenseVerifiesAgainstItsPublicKey() throws Exception {
        assertEquals(PAYLOAD, processor.extractLicense(license, publicKey(key)));
        // The same check with an in-memory key ring collection instead of an encoded stream.
        assertEquals(PAYLOAD, processor.extractLicense(license, new PGPPublicKeyRingCollection(Collections.singletonList(key.publicKeyRing))));
    }

    @Test
    void alteredOrForeignLicenseIsRefused() throws Exception {
        // Replacing 2099 with 2199 keeps the packet layout but changes the signed bytes, so the
        // old signature no longer matches.
        final String altered = withPayload(license, PAYLOAD.replace("2099", "2199"));
        final TestKey otherKey = new TestKey();
        // Three ways to fail: tampered content, a valid signature from the wrong key, and text
        // that is not a PGP message at all; each must surface as GeneralSecurityException.
        for (String refused : new String[] { altered, otherKey.sign(PAYLOAD), "not a license" }) {
            assertThrows(GeneralSecurityException.class, () -> processor.extractLicense(refused, publicKey(key)));
            assertThrows(GeneralSecurityException.class, () -> processor.extractLicense(refused,
                new PGPPublicKeyRingCollection(Collections.singletonList(key.publicKeyRing))));
        }
    }

    @Test
    void signingNeedsTheKeyAndItsPassphrase() {
        // A wrong passphrase fails when the secret key is unlocked, as PGPException. A missing
        // passphrase or key stream is refused with IllegalArgumentException instead.
        assertThrows(PGPException.class, () -> processor.createLicense(PAYLOAD, "wrong", new ByteArrayInputStream(key.secretKeyRing)));
        assertThrows(IllegalArgumentException.class, () -> processor.createLicense(PAYLOAD, null, new ByteArrayInputStream(key.secretKeyRing)));
        assertThrows(IllegalArgumentException.class, () -> processor.createLicense(PAYLOAD, TestKey.PASSPHRASE, null));
    }

    @Test
    void shippedKeysRefuseALicenseSignedWithAnotherKey(@TempDir Path dir) throws Exception {
        // All three calls verify with the keys shipped with the library, which do not match the
        // key this test generated; the file variant reads the same text from disk.
        final File licenseFile = Files.writeString(dir.resolve("license"), license).toFile();
        assertThrows(GeneralSecurityException.class, () -> processor.extractLicense(license));
        assertThrows(GeneralSecurityException.class, () -> processor.extractLicenseDemo(license));
        assertThrows(GeneralSecurityException.class, () -> processor.extractLicense(licenseFile));
    }

    /**
     * Rebuilds a signed license around another payload, keeping its one-pass header and signature.
     */
    private static String withPayload(String signedLicense, String payload) throws Exception {
        // Base64.decodeBase64 undoes the outer encoding, and getDecoderStream then detects and
        // strips the ASCII armor.
        final InputStream in = PGPUtil.getDecoderStream(new ByteArrayInputStream(Base64.decodeBase64(signedLicense)));
        // The first packet is the compressed data. It wraps the one-pass header, the literal
        // payload and the signature, in that order.
        final PGPCompressedData compressed = (PGPCompressedData) new PGPObjectFactory(in, new BcKeyFingerprintCalculator()).nextObject();
        final PGPObjectFactory packets = new PGPObjectFactory(compressed.getDataStream(), new BcKeyFingerprintCalculator());
        final PGPOnePassSignatureList onePass = (PGPOnePassSignatureList) packets.nextObject();
        ((PGPLiteralData) packets.nextObject()).getInputStream().readAllBytes();
        // The literal data read just above had to be consumed to its end before the factory could
        // reach this signature packet that follows it.
        final PGPSignatureList signatures = (PGPSignatureList) packets.nextObject();

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ArmoredOutputStream armoredOut = new ArmoredOutputStream(out)) {
            final PGPCompressedDataGenerator compressor = new PGPCompressedDataGenerator(PGPCompressedData.ZLIB);
            final BCPGOutputStream bcOut = new BCPGOutputStream(compressor.open(armoredOut));
            onePass.get(0).encode(bcOut);
            final byte[] bytes = payload.getBytes(StandardCharsets.UTF_8);
            // The new literal packet is sized to the new payload in UTF-8 bytes and carries the
            // literal name mgnllicense. The old signature is written unchanged, which is why the
            // result fails verification.
            new PGPLiteralDataGenerator().open(bcOut, PGPLiteralData.BINARY, "mgnllicense", bytes.length, new Date()).write(bytes);
            signatures.get(0).encode(bcOut);
            // Closing the compressor finishes the compressed packet. This must happen inside the
            // try, while the armored stream is still open to receive the flushed bytes.
            compressor.close();
        }
        // Wrapping the armored text in Base64 mirrors the format decoded at the start.
        return Base64.encodeBase64String(out.toByteArray());
    }
}
