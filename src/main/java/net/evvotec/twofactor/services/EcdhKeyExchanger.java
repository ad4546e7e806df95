/*
 * Completes the client side of an elliptic-curve Diffie-Hellman exchange. exchangeWithRetry takes
 * the server's encrypted component, and performExchange decrypts it into a curve point, generates
 * a fresh key pair on curveSpec, computes the shared secret and turns it into a hex AES key
 * through PBKDF2. The result bundles that key, the hex coordinates of our public point and the
 * current time encrypted under the new key. The static block puts the BouncyCastle provider first,
 * before any lookup of the "SC" provider, and the Gson instance and curve parameters are static
 * and shared by every instance.
 */
package net.evvotec.twofactor.services;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.EllipticCurve;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.SneakyThrows;

import net.evvotec.twofactor.core.EncryptionHelper;
import net.evvotec.twofactor.services.model.EllipticPoint;
import net.evvotec.twofactor.services.model.HexPoint;
import net.evvotec.twofactor.services.model.KeyExchangeResult;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class EcdhKeyExchanger {

    static {
        //Install spongycastle provider for EC256 key exchange
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    private static final Gson jsonConverter = new Gson();
    /**
     * Used to decrypt the server's component and to encrypt the timestamp under the derived key.
     */
    private EncryptionHelper crypto;

    // NIST P-256 curve parameters
    private static final EllipticCurve curve = new EllipticCurve(
            // P
            new ECFieldFp(new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853951", 10)),
            // A
            new BigInteger("115792089210356248762697446949407573530086143415290314195533631308867097853948", 10),
            // B
            new BigInteger("41058363725152142129326129780047268409114441015993725554835256314039467401291", 10));

    /**
     * Combines the curve with the generator, the order and a cofactor of 1; the same spec
     * generates our key pair and rebuilds the server's public key, so both points lie on one
     * curve.
     */
    private static final ECParameterSpec curveSpec = new ECParameterSpec(curve,
            // G
            new ECPoint(new BigInteger("48439561293906451759052585252797914202762949526041747995844080717082404635286", 10), new BigInteger("36134250956749795798585127919587881956611106672985015071877198253568414405109", 10)),
            // N
            new BigInteger("115792089210356248762697446949407573529996955224135760342422259061068512044369", 10),
            // H
            1);

    public EcdhKeyExchanger() {

        crypto = new EncryptionHelper();
    }

    /**
     * Each attempt runs performExchange. A SecurityException is ignored and the next iteration
     * tries again with a new key pair, while the listed checked exceptions and
     * IllegalStateException stop at once, wrapped in a SecurityException. performExchange either
     * returns a result or throws, so a success on one iteration is returned at the start of the
     * next; if no attempt succeeds, the final SecurityException names the server component.
     */
    public KeyExchangeResult exchangeWithRetry(String serverComponent)
    {
        KeyExchangeResult keyExchangeResult = null;

        for (int i = 0; i < 100; i++) {

            try {
                if (keyExchangeResult == null){
                    keyExchangeResult = performExchange(serverComponent);
                }
                else
                    return keyExchangeResult;
            } catch (SecurityException e) {
                // A failed calculation is retried
            } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException | InvalidKeyException | InvalidKeySpecException | IllegalStateException e) {
                throw new SecurityException("Error in Diffie-Hellman process", e);
            }
        }

        throw new SecurityException("Diffie hellman calculation failed more than 100 times for [" + serverComponent + "]");
    }

    /**
     * The decrypted server component must be JSON that Gson can read as a HexPoint; each call
     * draws a new key pair, so a retry never reuses an earlier secret.
     */
    private KeyExchangeResult performExchange(String serverComponent) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException
    {
        try {
            String serverComponentJson = crypto.decryptString(serverComponent);
            HexPoint serverPoint = jsonConverter.fromJson(serverComponentJson, HexPoint.class);

            EllipticPoint serverEllipticPoint = new EllipticPoint(serverPoint);
            KeyPair ourKeyPair = generateKeyPair();
            String secretKey = computeSharedSecret(serverEllipticPoint, ourKeyPair.getPrivate());

            // The client component must come from the same key pair that produced the shared secret
            EllipticPoint clientPoint = toEllipticPoint(ourKeyPair.getPublic());
            HexPoint clientHexPoint = new HexPoint(clientPoint);
            String clientComponentX = clientHexPoint.getX();
            String clientComponentY = clientHexPoint.getY();

            // The hex shared secret is the PBKDF2 password, and the 256-bit result becomes 64 hex
            // characters.
            String aesKey = deriveKeyHex(secretKey);

            //Encrypt the current timestamp with the derived key
            byte[] currentDate = String.valueOf(System.currentTimeMillis()).getBytes("UTF-8");
            // The plaintext is the decimal millisecond count as UTF-8 bytes, encrypted with the
            // freshly derived hex key.
            String dateTimestamp = crypto.encryptBytes(currentDate, aesKey);

            return new KeyExchangeResult(aesKey, clientComponentX, clientComponentY, dateTimestamp);

        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so this wrap only satisfies the checked
            // exception.
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the 32 derived bytes as 64 lowercase hex characters, the form stored in
     * KeyExchangeResult.
     */
    public String deriveKeyHex(String key)
    {
        return toHex(deriveAesKey(key));
    }

    @SneakyThrows
    public byte[] deriveAesKey(String key) {
        final SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        final PBEKeySpec pbeKeySpec = new PBEKeySpec(
                key.toCharArray(),
                "example_salt".getBytes(),
                1000,
                256);

        final SecretKey secretKey = factory.generateSecret(pbeKeySpec);

        // Wrapping in SecretKeySpec only labels the bytes as AES; getEncoded hands back the
        // derived bytes.
        return new SecretKeySpec(secretKey.getEncoded(), "AES").getEncoded();
    }

    /**
     * Draws a key pair on curveSpec from a new SecureRandom through the SC provider. The private
     * half feeds computeSharedSecret, and the public half becomes the client component.
     */
    @SneakyThrows
    private KeyPair generateKeyPair() {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("ECDH", "SC");
        generator.initialize(curveSpec, new SecureRandom());
        return generator.generateKeyPair();
    }

    /**
     * Reads the affine x and y of the public point W. A key that is not an ECPublicKey ends the
     * exchange with a RuntimeException, which exchangeWithRetry does not retry.
     */
    private EllipticPoint toEllipticPoint(PublicKey pkey)
    {
        // Only certain types of keys support getting an affine point; in particular BouncyCastle
        if(pkey instanceof ECPublicKey) {
            ECPublicKey ecPublicKey = (ECPublicKey) pkey;
            BigInteger x = ecPublicKey.getW().getAffineX();
            BigInteger y = ecPublicKey.getW().getAffineY();
            return new EllipticPoint(x,y);
        } else {
            throw new RuntimeException("Cannot get a point on our curve without using Bouncy Castle which is not setup correctly");
        }
    }

    /**
     * Rebuilds the server point as a public key on curveSpec, then runs a single-phase ECDH
     * agreement with our private key. doPhase is marked last because only two parties take part,
     * and the raw secret bytes are returned hex encoded.
     */
    @SneakyThrows
    private String computeSharedSecret(EllipticPoint serverComponent, PrivateKey ourComponent)
    {
        KeyFactory keyFactory = KeyFactory.getInstance("ECDH", "SC");

        PublicKey publicKey = keyFactory.generatePublic(new ECPublicKeySpec(new ECPoint(serverComponent.getX(), serverComponent.getY()), curveSpec));

        KeyAgreement agreement = KeyAgreement.getInstance("ECDH", "SC");
        agreement.init(ourComponent);
        agreement.doPhase(publicKey, true);

        byte[] binarySecretKey = agreement.generateSecret();
        return toHex(binarySecretKey);
    }

    private String toHex(byte[] array)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : array) {
            // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to keep
            // two. For example, byte 0x0A gives 266, which is "10a" and becomes "0a", and byte -1
            // gives 511, which is "1ff" and becomes "ff".
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

}
