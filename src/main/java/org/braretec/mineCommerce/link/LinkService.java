package org.braretec.mineCommerce.link;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;

import org.braretec.mineCommerce.MineCommerce;

/**
 * Links players to store customers through one-time codes. Works on the shared connection, so it
 * must be called on the main thread, and every method ends its own transaction.
 */
public class LinkService {
    /**
     * 36 symbols over 8 positions give 36^8, about 2.8e12, codes. There are no lower-case letters,
     * which is why claimCode upper-cases its input.
     */
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private final MineCommerce plugin;
    private final Connection connection;
    private final SecureRandom random = new SecureRandom();

    public LinkService(MineCommerce plugin, Connection connection) {
        this.plugin = plugin;
        this.connection = connection;
    }

    /** A new code in plain text, which is never stored, and its expiry in epoch seconds. */
    public record LinkCode(String code, long expiresAt) {}

    /**
     * Stores only the SHA-256 of the code; the plain code exists just in the answer to the store.
     */
    public LinkCode createCode(String customerId) throws SQLException {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 0; i < 8; i++) {
            sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
        }
        String code = sb.toString();
        long now = Instant.now().getEpochSecond();
        // The 60L keeps the product long. For example, the default of 15 minutes gives now + 900.
        long expiresAt = now + plugin.getConfig().getInt("link.code_ttl_minutes", 15) * 60L;
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO link_codes (code_hash, customer_id, expires_at, created_at) VALUES (?,?,?,?)")) {
            ps.setString(1, sha256(code));
            ps.setString(2, customerId);
            ps.setLong(3, expiresAt);
            ps.setLong(4, now);
            ps.executeUpdate();
            connection.commit();
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        }
        return new LinkCode(code, expiresAt);
    }

    /**
     * Claims the code for the player and links the player to its customer, replacing an earlier
     * link of that player. False for an unknown, expired or already claimed code.
     */
    public boolean claimCode(UUID uuid, String code) throws SQLException {
        // Normalised like the generated code, so " ab12cd34 " hashes the same as "AB12CD34".
        String hash = sha256(code.trim().toUpperCase(Locale.ROOT));
        long now = Instant.now().getEpochSecond();
        try {
            // The conditional update is the claim itself: it matches only an open, unexpired code.
            int claimed;
            // Uses a strict ">", so a code whose expires_at equals the current second is already
            // expired.
            try (PreparedStatement ps = connection.prepareStatement("UPDATE link_codes SET uuid = ? WHERE code_hash = ? AND uuid IS NULL AND expires_at > ?")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, hash);
                ps.setLong(3, now);
                claimed = ps.executeUpdate();
            }
            // Zero rows means the hash is unknown, the code is already claimed or it is expired.
            // The rollback ends the transaction either way.
            if (claimed == 0) {
                connection.rollback();
                return false;
            }
            // Read inside the same transaction, after the claim, so the row is known to exist.
            String customerId = queryString("SELECT customer_id FROM link_codes WHERE code_hash = ?", hash);
            // Delete then insert instead of an upsert, whose syntax differs between dialects.
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM players WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                ps.executeUpdate();
            }
            try (PreparedStatement ps = connection.prepareStatement("INSERT INTO players (uuid, customer_id, created_at) VALUES (?,?,?)")) {
                ps.setString(1, uuid.toString());
                ps.setString(2, customerId);
                ps.setLong(3, now);
                ps.executeUpdate();
            }
            connection.commit();
            return true;
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        }
    }

    public String getLinkedCustomerId(UUID uuid) throws SQLException {
        // Null when the player is not linked.
        return readOnly("SELECT customer_id FROM players WHERE uuid = ?", uuid.toString());
    }

    /**
     * The player linked to the customer; when several players claimed codes of one customer, the
     * latest link wins.
     */
    public UUID getPlayerForCustomer(String customerId) throws SQLException {
        // Only the first row is read, so the DESC order picks the newest link.
        String uuid = readOnly("SELECT uuid FROM players WHERE customer_id = ? ORDER BY created_at DESC", customerId);
        // Null when no player is linked to the customer.
        return uuid == null ? null : UUID.fromString(uuid);
    }

    /**
     * Commits after reading because autocommit is off, and Postgres would otherwise keep the
     * transaction open; a failed read rolls back so the shared connection stays usable.
     */
    private String readOnly(String sql, String param) throws SQLException {
        try {
            String value = queryString(sql, param);
            connection.commit();
            return value;
        } catch (SQLException e) {
            connection.rollback();
            throw e;
        }
    }

    /** First column of the first row, or null when there is no row. */
    private String queryString(String sql, String param) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            ps.setString(1, param);
            try (ResultSet rs = ps.executeQuery()) {
                // Any further rows are ignored.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    private static String sha256(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Lower-case hex, always 64 characters.
            return HexFormat.of().formatHex(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime ships SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
