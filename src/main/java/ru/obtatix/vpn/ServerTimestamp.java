package ru.obtatix.vpn;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

/** Reads the panel's ISO-8601 timestamps, which carry seconds and an offset or Z. */
final class ServerTimestamp {
    private ServerTimestamp() {
    }

    /** Throws for null, a missing offset or an impossible date. */
    static Instant parse(String value) {
        if (value == null || value.length() > 40) throw new IllegalArgumentException("timestamp");
        return OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant();
    }
}
