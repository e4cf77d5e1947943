/*
 * Holds the expected SHA-256 digest of a certificate's DER encoding, together with the host and
 * port it applies to. fromHex builds a pin from 64 hex digits. matches rejects a missing, expired
 * or not-yet-valid certificate before comparing digests. Equality covers host, port and digest.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Date;

public final class CertificatePin {
    public final String host;
    public final int port;
    public final byte[] pin;

    public CertificatePin(String host, int port, byte[] pin) {
        this.host = host;
        this.port = port;
        // The array is cloned so later changes to the caller's array cannot alter the pin.
        this.pin = pin.clone();
    }

    public static CertificatePin fromHex(String host, int port, String pin) {
        host = CertificatePin.normalizeHost(host);
        // Invalid input yields null rather than an exception. That covers an empty host, a
        // non-positive port, or a pin that is not exactly 64 hex characters, which is 32 bytes.
        if (host == null || port <= 0 || pin == null || !pin.matches("[0-9a-fA-F]{64}")) {
            return null;
        }
        byte[] pinBytes = new byte[32];
        for (int i = 0; i < pinBytes.length; ++i) {
            int start = i * 2;
            // Each pair of hex digits becomes one byte. For example, ff parses to 255, and the
            // byte cast turns it into -1.
            pinBytes[i] = (byte)Integer.parseInt(pin.substring(start, start + 2), 16);
        }
        return new CertificatePin(host, port, pinBytes);
    }

    public static String normalizeHost(String host) {
        if (host != null && !host.isEmpty()) {
            // Bracketed IPv6 literals lose their brackets, so [::1] becomes ::1. fromHex and the
            // TLS error check both pass hosts through here, so either form compares equal.
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            return host;
        }
        return null;
    }

    public boolean matches(X509Certificate certificate, Date now) {
        if (certificate == null) {
            return false;
        }
        // Validity is checked at the given time first. Any listed exception, including an
        // unavailable digest algorithm, counts as a mismatch.
        try {
            certificate.checkValidity(now);
            byte[] der = certificate.getEncoded();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(der);
            return MessageDigest.isEqual(this.pin, digest);
        } catch (CertificateExpiredException | CertificateNotYetValidException | CertificateEncodingException | NoSuchAlgorithmException ignored) {
            return false;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CertificatePin)) {
            return false;
        }
        CertificatePin other = (CertificatePin) obj;
        if (this.port != other.port || !this.host.equals(other.host)) {
            return false;
        }
        return MessageDigest.isEqual(this.pin, other.pin);
    }

    @Override
    public int hashCode() {
        int result = this.host.hashCode() * 31 + this.port;
        // Folds the host hash, the port and every signed pin byte with multiplier 31. This uses
        // the same three parts that equals compares.
        for (byte pinByte : this.pin) {
            result = result * 31 + pinByte;
        }

        return result;
    }
}
