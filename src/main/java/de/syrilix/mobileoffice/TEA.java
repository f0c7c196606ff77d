package de.syrilix.mobileoffice;

import java.util.Arrays;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.TEAEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The Tiny Encryption Algorithm (Bouncy Castle's engine), keyed by the first 128 bits of the given key
 * and padded (PKCS#7) so that data of any length comes back exactly.
 */
public class TEA {

    private final KeyParameter key;

    public TEA(byte[] key) {
        this.key = new KeyParameter(Arrays.copyOf(key, 16));
    }

    public byte[] encrypt(byte[] data) {
        return process(true, data);
    }

    public byte[] decrypt(byte[] data) {
        return process(false, data);
    }

    private byte[] process(boolean encrypt, byte[] data) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new TEAEngine());
        cipher.init(encrypt, key);
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            length += cipher.doFinal(out, length);
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException(e);
        }
        return Arrays.copyOf(out, length);
    }
}
