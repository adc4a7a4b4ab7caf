/*
 * Issues short-lived one-time codes that each map to a player UUID, kept in a concurrent map.
 * `createCode` first purges expired entries and then draws random codes until it finds an unused
 * one. `consumeCode` normalizes the input, removes the entry and returns the UUID only if it has
 * not expired. `cleanupExpiredCodes` can also be called on its own to bound the map's size.
 */
package com.alvanor.linkingmc;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LinkCodeService {
    /**
     * The 32-character alphabet leaves out I, O, 0 and 1; with 6 characters this gives 32^6 =
     * 1,073,741,824 possible codes.
     */
    private static final char[] CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

    private final SecureRandom random = new SecureRandom();
    private final long ttlSeconds;
    private final Map<String, PendingLink> pendingCodes = new ConcurrentHashMap<>();

    public LinkCodeService(long ttlSeconds) {
        this.ttlSeconds = ttlSeconds;
    }

    public String createCode(UUID playerId) {
        cleanupExpiredCodes();
        String code;
        do {
            code = randomCode();
        } while (pendingCodes.containsKey(code));

        pendingCodes.put(code, new PendingLink(playerId, Instant.now().plusSeconds(ttlSeconds)));
        return code;
    }

    public UUID consumeCode(String rawCode) {
        if (rawCode == null) {
            return null;
        }
        // Input is trimmed and uppercased, so " abc234 " matches "ABC234".
        String code = rawCode.trim().toUpperCase();
        // The entry is removed before the expiry check, so each code works at most once and an
        // expired code is discarded when tried.
        PendingLink link = pendingCodes.remove(code);
        if (link == null || Instant.now().isAfter(link.expiresAt())) {
            return null;
        }
        return link.uuid();
    }

    public void cleanupExpiredCodes() {
        Instant now = Instant.now();
        Iterator<Map.Entry<String, PendingLink>> iterator = pendingCodes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, PendingLink> entry = iterator.next();
            if (now.isAfter(entry.getValue().expiresAt())) {
                iterator.remove();
            }
        }
    }

    private String randomCode() {
        StringBuilder builder = new StringBuilder(6);
        for (int i = 0; i < 6; i++) {
            builder.append(CODE_CHARS[random.nextInt(CODE_CHARS.length)]);
        }
        return builder.toString();
    }

    private record PendingLink(UUID uuid, Instant expiresAt) {
    }
}
