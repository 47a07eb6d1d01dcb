package com.solrator.toolkit.security.provider;

/**
 * A private key held in masked form. getKeyBytes() gives a 17-byte seed followed by the encoded
 * key XOR-ed with ExtendedHasher output of that seed (one iteration per block).
 */
public interface MaskedPrivateKey extends PrivateKey {

    public byte[] getKeyBytes();
}
