/*
 * Side-effect-free checks and transforms for notices: id and path validation, one-line text,
 * localized dates, and the epoch and key matching that decides whether an acknowledgement still
 * applies. Notice is immutable, and read returns a copy with unread cleared. acknowledge returns a
 * new list and counter in an Ack and does not modify its input list.
 */
package ru.obtatix.vpn;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Чистые правила уведомлений. */
final class NotificationRules {
    private NotificationRules() {}

    /**
     * The fields mirror what NewsJobService.parse reads from JSON; the url field is stored as
     * path.
     */
    static final class Notice {
        final String id;
        final String title;
        final String body;
        final String createdAt;
        final String path;
        final boolean unread;
        Notice(String id, String title, String body, String createdAt,
               String path, boolean unread) {
            this.id = id;
            this.title = title;
            this.body = body;
            this.createdAt = createdAt;
            this.path = path;
            this.unread = unread;
        }
        Notice read() {
            return new Notice(id, title, body, createdAt, path, false);
        }
    }

    /**
     * Result of acknowledge: the new list together with the adjusted unread counter.
     */
    static final class Ack {
        final List<Notice> items;
        final int unread;
        Ack(List<Notice> items, int unread) {
            this.items = items;
            this.unread = unread;
        }
    }

    /** Сообщение принадлежит одновременно текущему epoch и ключу. */
    static boolean current(int messageEpoch, String messageKey,
                           int currentEpoch, String currentKey) {
        // A null or empty message key never matches, even when the current key is also empty.
        return messageEpoch == currentEpoch && messageKey != null
                && !messageKey.isEmpty() && messageKey.equals(currentKey);
    }

    /** Подтверждение успешно только при Boolean.TRUE. */
    static boolean ackSuccess(Object onSuccessValue) {
        // Any other value, including Boolean.FALSE, null or the string "true", counts as failure.
        return Boolean.TRUE.equals(onSuccessValue);
    }

    /** Загрузка относится к текущему поколению. */
    static boolean freshFetch(int fetchEpoch, int currentEpoch) {
        return fetchEpoch == currentEpoch;
    }

    /** Разрешены только путь оплаты и пути поддержки. */
    static boolean allowed(String path) {
        // matches requires the whole string to fit. /support/12/ and /panel/support/12/ pass,
        // while /support/12 and /support/x/ do not.
        return path != null && (path.equals("/payments/")
                || path.matches("/(panel/)?support/[0-9]+/"));
    }

    /** Id вида notice:N или support:N:M с положительными числами, не длиннее 80 символов. */
    static boolean validId(String id) {
        if (id == null || id.length() > 80) return false;
        // The limit of -1 keeps trailing empty parts, so "notice:" splits into two parts and then
        // fails the digit check.
        String[] parts = id.split(":", -1);
        if ((parts.length != 2 || !parts[0].equals("notice"))
                && (parts.length != 3 || !parts[0].equals("support"))) return false;
        for (int i = 1; i < parts.length; i++) {
            // At most 18 digits always fit in a long, so parseLong cannot overflow. For example,
            // support:12:3 passes, while notice:0 fails the positive check below.
            if (!parts[i].matches("[0-9]{1,18}")) return false;
            if (Long.parseLong(parts[i]) <= 0) return false;
        }
        return true;
    }

    /** Однострочный текст не длиннее 140 кодовых точек. */
    static String brief(String body) {
        // Any run of whitespace, newlines included, becomes a single space.
        String flat = (body == null ? "" : body).replaceAll("\\s+", " ").trim();
        if (flat.codePointCount(0, flat.length()) <= 140) return flat;
        // 139 code points plus the ellipsis make 140, and offsetByCodePoints never splits a
        // surrogate pair.
        return flat.substring(0, flat.offsetByCodePoints(0, 139)) + "…";
    }

    /** ISO-время с offset'ом в локальном формате заданной зоны; иначе пустая строка. */
    static String date(String raw, Locale locale, ZoneId zone, boolean card) {
        String pattern = "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"
                + "(?:\\.[0-9]{1,9})?(?:Z|[+-][0-9]{2}:[0-9]{2})";
        // The regex requires seconds and an explicit Z or ±hh:mm offset. Local times or zone names
        // return an empty string before parsing.
        if (raw == null || raw.length() > 40 || !raw.matches(pattern)) return "";
        try {
            return OffsetDateTime.parse(raw, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                    .atZoneSameInstant(zone)
                    .format(DateTimeFormatter.ofLocalizedDateTime(
                            card ? FormatStyle.MEDIUM : FormatStyle.SHORT)
                            .withLocale(locale));
        } catch (RuntimeException ignored) {
            return "";
        }
    }

    /** Число непрочитанных в загруженном списке. */
    static int loadedUnread(List<Notice> items) {
        int n = 0;
        for (Notice item : items) if (item.unread) n++;
        return n;
    }

    /** Отмечает запись прочитанной только для текущего epoch и ключа; иначе список и счётчик без изменений. */
    static Ack acknowledge(List<Notice> items, int unread, String id, boolean match,
                           int messageEpoch, String messageKey,
                           int currentEpoch, String currentKey) {
        List<Notice> copy = new ArrayList<>(items);
        if (!match || !current(messageEpoch, messageKey, currentEpoch, currentKey)
                || !validId(id)) return new Ack(copy, unread);
        boolean changed = false;
        for (int i = 0; i < copy.size(); i++) {
            Notice item = copy.get(i);
            if (item.id.equals(id) && item.unread) {
                copy.set(i, item.read());
                changed = true;
            }
        }
        // The counter drops by one even if several unread items share the id, and it never goes
        // below zero.
        return new Ack(copy, changed ? Math.max(0, unread - 1) : unread);
    }
}
