/*
 * Generates a fresh 2048-bit RSA key pair wrapped as an OpenPGP key ring, with the secret key
 * encrypted under PASSPHRASE, so tests can sign licenses with a key of their own. Each instance is
 * a new, distinct key, which lets a test produce a license signed with a foreign key. The secret
 * ring is kept as encoded bytes because createLicense reads it from a stream. The public ring
 * stays an object, so tests can encode it or put it in a collection.
 */
package info.magnolia.license;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPGPKeyPair;

/**
 * A passphrase-protected RSA key pair that a test makes for itself.
 */
final class TestKey {

    static final String PASSPHRASE = "test passphrase";

    final byte[] secretKeyRing;
    final PGPPublicKeyRing publicKeyRing;

    TestKey() throws Exception {
        final RSAKeyPairGenerator rsa = new RSAKeyPairGenerator();
        // 0x10001 is the RSA public exponent 65537, 2048 is the key size in bits and 80 is the
        // certainty for the prime tests.
        rsa.init(new RSAKeyGenerationParameters(BigInteger.valueOf(0x10001), new SecureRandom(), 2048, 80));
        // This SHA-1 calculator serves both as the secret key checksum and for deriving the AES
        // key from the passphrase, while signatures use SHA-256.
        final PGPDigestCalculator sha1 = new BcPGPDigestCalculatorProvider().get(HashAlgorithmTags.SHA1);
        // The self-certification binds the user id test to the key; the two nulls add no hashed or
        // unhashed signature subpackets.
        final PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION,
            new BcPGPKeyPair(PGPPublicKey.RSA_GENERAL, rsa.generateKeyPair(), new Date()), "test", sha1, null, null,
            new BcPGPContentSignerBuilder(PGPPublicKey.RSA_GENERAL, HashAlgorithmTags.SHA256),
            new BcPBESecretKeyEncryptorBuilder(PGPEncryptedData.AES_128, sha1).build(PASSPHRASE.toCharArray()));
        secretKeyRing = generator.generateSecretKeyRing().getEncoded();
        publicKeyRing = generator.generatePublicKeyRing();
    }

    String sign(String data) throws Exception {
        // Each call reads the secret ring bytes through a new stream, so one key can sign any
        // number of licenses.
        return LicenseProcessor.getInstance().createLicense(data, PASSPHRASE, new ByteArrayInputStream(secretKeyRing));
    }
}
