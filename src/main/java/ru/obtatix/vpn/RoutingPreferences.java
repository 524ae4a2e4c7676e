/*
 * Validates and normalizes per-account VPN routing rules, resolves a connection to DIRECT or VPN,
 * and guards rule changes with a confirmation digest. Rule normalizes a domain or IP/CIDR value
 * and records its provenance as Source values. Preferences sorts rules by id, rejects conflicting
 * enabled actions and merges rules with equal identity. resolve applies the mode, then the most
 * specific personal rules, then the Automatic base. propose captures canonical text of the current
 * preferences, the base digest and the candidate, and apply returns the candidate only if all
 * three still match, so a proposal must be applied against the same preferences and base it was
 * built from.
 */
package ru.obtatix.vpn;

import java.net.IDN;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

/** Immutable routing preference semantics. */
public final class RoutingPreferences {
  /**
   * The mode strings are written verbatim into canonical text, so changing one changes every
   * proposal digest.
   */
  public static final String AUTO = "auto+personal";
  public static final String PERSONAL = "personal-only";
  public static final String FULL = "full-VPN";

  /**
   * Decimal 0 to 999 without leading zeros, used for both CIDR prefixes and IPv4 octets, so "08"
   * or "1000" are refused before any range check runs.
   */
  private static final Pattern PREFIX_NUMBER = Pattern.compile("0|[1-9][0-9]{0,2}");
  private static final Pattern NUMERIC_HOST = Pattern.compile("[0-9.]+");
  private static final Pattern DOMAIN_LABEL = Pattern.compile("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?");
  private static final Pattern NUMERIC_IPV6 = Pattern.compile("[0-9A-Fa-f:.]+");

  static void require(boolean valid, String message) {
    if (!valid) throw new IllegalArgumentException(message);
  }

  /**
   * Shared gate for string input: rejects null, more than 512 UTF-8 bytes (200 two-byte Cyrillic
   * characters pass, 300 fail) or any ISO control character, and returns the value untrimmed.
   */
  static String text(String value) {
    require(value != null && value.getBytes(StandardCharsets.UTF_8).length <= 512, "Invalid text");
    for (int i = 0; i < value.length(); i++)
      require(!Character.isISOControl(value.charAt(i)), "Control text");
    return value;
  }

  /**
   * Provenance entry whose natural order compares id, then origin, then originId; TreeSet relies
   * on it, so identical triples collapse into one entry.
   */
  public static final class Source implements Comparable<Source> {
    public final String id, origin, originId;

    public Source(String id, String origin, String originId) {
      this.id = text(id);
      this.origin = text(origin);
      this.originId = text(originId == null ? "" : originId);
      require(!id.isEmpty(), "Missing source id");
      require(
          Arrays.asList("manual", "catalog", "migration", "automatic").contains(origin),
          "Invalid origin");
    }

    @Override
    public int compareTo(Source other) {
      int value = id.compareTo(other.id);
      if (value == 0) value = origin.compareTo(other.origin);
      return value == 0 ? originId.compareTo(other.originId) : value;
    }
  }

  /** One normalized match domain with all stable-id provenance that produced it. */
  public static final class Rule {
    public final String id, kind, value, scope, action, origin, originId;
    public final boolean enabled;
    private final byte[] network;
    private final int prefix;
    private final List<Source> sources;

    /** Stable-id-ordered provenance retained even for duplicate matching domains. */
    public List<Source> sources() {
      return sources;
    }

    /**
     * The rule's own id, origin and originId form a Source that becomes the whole provenance only
     * when sources is null; a non-null list must hold 1 to 10,000 entries and replaces that Source
     * rather than adding to it.
     */
    public Rule(
        String id,
        String kind,
        String value,
        String scope,
        boolean enabled,
        String action,
        String origin,
        String originId,
        List<Source> sources) {
      this.id = text(id);
      require(!id.isEmpty(), "Missing rule id");
      this.kind = text(kind);
      this.action = text(action);
      require(
          action.equals("DIRECT") || action.equals("VPN"),
          "Invalid action");
      Source source = new Source(id, origin, originId);
      this.origin = source.origin;
      this.originId = source.originId;
      this.enabled = enabled;
      if (kind.equals("domain")) {
        // Domain rules need an explicit scope: full matches only the exact host, suffix also
        // matches its subdomains.
        require(scope.equals("full") || scope.equals("suffix"), "Explicit domain scope required");
        this.value = domain(value);
        this.scope = scope;
        this.network = null;
        this.prefix = -1;
      } else {
        require(kind.equals("ip") || kind.equals("cidr"), "Invalid rule kind");
        String raw = text(value).trim();
        String[] parts = raw.split("/", -1);
        require(parts.length == (kind.equals("ip") ? 1 : 2), "Invalid IP/CIDR");
        byte[] bytes = ip(parts[0]);
        int max = bytes.length * 8;
        int requestedPrefix = max;
        if (parts.length == 2) {
          require(PREFIX_NUMBER.matcher(parts[1]).matches(), "Invalid prefix");
          requestedPrefix = Integer.parseInt(parts[1]);
          // ip() returns 4 bytes for an IPv4-mapped IPv6 literal, so a colon together with a
          // 4-byte result allows prefixes up to 128 before conversion.
          int addressMax = raw.indexOf(':') >= 0 && bytes.length == 4 ? 128 : max;
          require(requestedPrefix <= addressMax, "Invalid prefix");
        }
        // IPv4-mapped IPv6 prefixes are converted to the equivalent IPv4 prefix.
        if (raw.indexOf(':') >= 0 && bytes.length == 4 && parts.length == 2) {
          require(requestedPrefix >= 96 && requestedPrefix <= 128, "Ambiguous mapped prefix");
          requestedPrefix -= 96;
        }
        require(requestedPrefix >= 0 && requestedPrefix <= max, "Invalid prefix");
        for (int i = requestedPrefix; i < max; i++)
          bytes[i / 8] &= (byte) ~(1 << (7 - (i % 8)));
        this.network = bytes;
        this.prefix = requestedPrefix;
        this.scope = "network";
        // Kind ip prints no prefix, yet its prefix is the full width of 32 or 128.
        this.value =
            ipText(bytes)
                + (kind.equals("cidr") ? "/" + requestedPrefix : "");
      }
      // Sorted, de-duplicated copy, so the order of provenance never depends on the caller's list
      // order.
      TreeSet<Source> deterministic = new TreeSet<>();
      if (sources == null) {
        deterministic.add(source);
      } else {
        require(
            !sources.isEmpty() && sources.size() <= 10_000,
            "Invalid provenance");
        deterministic.addAll(sources);
      }
      this.sources = Collections.unmodifiableList(new ArrayList<>(deterministic));
    }

    /**
     * Rebuilds through the full constructor from the already-normalized value, keeping this rule's
     * id and fields; only provenance grows.
     */
    private Rule merge(List<Source> allSources) {
      return new Rule(id, kind, value, scope, enabled, action, origin, originId, allSources);
    }

    String identity() {
      return kind.equals("domain")
          ? "domain|" + scope + "|" + value
          : "network|" + ipText(network) + "/" + prefix;
    }

    /**
     * Domain rules look only at the host and network rules only at the address; suffix example.com
     * matches a.example.com but not badexample.com, because a dot must precede the value.
     */
    boolean match(String host, byte[] address) {
      if (kind.equals("domain"))
        return host != null
            && (host.equals(value) || scope.equals("suffix") && host.endsWith("." + value));
      // Families must match, so an IPv4 rule never matches a 16-byte address; prefix 0 matches
      // every address of its family.
      if (address == null || network.length != address.length) return false;
      for (int i = 0; i < prefix; i++) {
        int bit = 7 - (i % 8);
        if (((network[i / 8] >> bit) & 1) != ((address[i / 8] >> bit) & 1)) return false;
      }
      return true;
    }

    /**
     * Ranking within one layer: a domain scores twice its length plus one for full scope, so full
     * example.com scores 23 and beats suffix example.com at 22, while suffix a.example.com scores
     * 26; a network scores its prefix.
     */
    int specificity() {
      return kind.equals("domain") ? value.length() * 2 + (scope.equals("full") ? 1 : 0) : prefix;
    }
  }

  public static final class Preferences {
    public final long revision;
    public final String accountScope;
    public final String mode;
    private final List<Rule> rules;

    public List<Rule> rules() {
      return rules;
    }

    /**
     * Sorting by id first makes the result independent of input order: among rules sharing
     * identity, action and enabled flag, the lowest id stays in the list and the rest only add
     * provenance.
     */
    public Preferences(
        long revision, String accountScope, String mode, List<Rule> inputRules) {
      require(revision >= 0 && revision < Long.MAX_VALUE, "Invalid revision");
      this.revision = revision;
      this.accountScope = text(accountScope);
      require(!accountScope.isEmpty(), "Missing account scope");
      require(Arrays.asList(AUTO, PERSONAL, FULL).contains(mode), "Invalid mode");
      this.mode = mode;
      require(inputRules != null && inputRules.size() <= 10_000, "Invalid rules");
      List<Rule> source = new ArrayList<>(inputRules);
      source.sort(Comparator.comparing((Rule rule) -> rule.id));
      Set<String> ids = new HashSet<>();
      Map<String, String> activeActions = new HashMap<>();
      LinkedHashMap<String, Rule> mergedByIdentity = new LinkedHashMap<>();
      for (Rule rule : source) {
        // Ids must be unique across all inputs, including rules that end up merged.
        require(rule != null && ids.add(rule.id), "Duplicate rule id");
        // Only enabled rules must agree; a disabled rule may carry the opposite action for the
        // same identity.
        if (rule.enabled) {
          String previous = activeActions.put(rule.identity(), rule.action);
          require(
              previous == null || previous.equals(rule.action),
              "Contradictory active scope");
        }
        // Action and enabled are part of the key, so a disabled copy stays a separate rule instead
        // of merging into an enabled one.
        String key = rule.identity() + "|" + rule.action + "|" + rule.enabled;
        Rule existing = mergedByIdentity.get(key);
        if (existing != null) {
          List<Source> combined = new ArrayList<>(existing.sources());
          combined.addAll(rule.sources());
          rule = existing.merge(combined);
        }
        // Replacing an existing key keeps its first position in the LinkedHashMap, so the list
        // stays ordered by each group's lowest id.
        mergedByIdentity.put(key, rule);
      }
      this.rules = Collections.unmodifiableList(new ArrayList<>(mergedByIdentity.values()));
    }

    /**
     * Keeps revision and account scope, which propose requires to be equal between current and
     * next.
     */
    public Preferences with(String nextMode, List<Rule> nextRules) {
      return new Preferences(revision, accountScope, nextMode, nextRules);
    }
  }

  /**
   * Base decision source that resolve consults only in auto+personal mode when no personal rule
   * wins; digest identifies that base in proposals.
   */
  public interface Automatic {
    Decision rawIP(byte[] address);

    Decision domain(String value);

    String digest();
  }

  public static final class Decision {
    public final String action, reason;
    public final List<String> ruleIds;

    /**
     * Rule ids are sorted and de-duplicated.
     */
    Decision(String action, String reason, List<Rule> rules) {
      this.action = action;
      this.reason = reason;
      TreeSet<String> ids = new TreeSet<>();
      for (Rule rule : rules) ids.add(rule.id);
      this.ruleIds = Collections.unmodifiableList(new ArrayList<>(ids));
    }
  }

  /**
   * Checks run in this order: a request host without a verified installation owner goes to VPN in
   * every mode, then full-VPN mode, personal rules, the personal-only default and finally the
   * Automatic base. Both inputs are normalized first, so malformed host or IP text throws instead
   * of falling through.
   */
  public static Decision resolve(
      Preferences preferences,
      Automatic automatic,
      String requestHost,
      String connectingIP,
      boolean findsVerifiedInstallationOwner) {
    String domain = requestHost == null ? null : domain(requestHost);
    byte[] address = connectingIP == null ? null : ip(connectingIP);
    if (domain != null && !findsVerifiedInstallationOwner)
      return new Decision("VPN", "domain-claim-unverified", Collections.emptyList());
    if (preferences.mode.equals(FULL))
      return new Decision("VPN", "full-VPN", Collections.emptyList());
    List<Rule> matches = new ArrayList<>();
    for (Rule rule : preferences.rules())
      if (rule.enabled && rule.match(domain, address)) matches.add(rule);
    List<Rule> winners = new ArrayList<>();
    // Winners come from both layers: the most specific matching domain rules and the most specific
    // matching network rules are collected together.
    for (boolean domainLayer : new boolean[] {true, false}) {
      int best = -1;
      for (Rule rule : matches)
        if (rule.kind.equals("domain") == domainLayer) best = Math.max(best, rule.specificity());
      for (Rule rule : matches)
        if (rule.kind.equals("domain") == domainLayer && rule.specificity() == best)
          winners.add(rule);
    }
    // Any disagreement among winners, including a DIRECT domain winner against a VPN network
    // winner, resolves to VPN.
    if (!winners.isEmpty()) {
      String action = winners.get(0).action;
      for (Rule rule : winners)
        if (!rule.action.equals(action))
          return new Decision("VPN", "personal-conflict", winners);
      return new Decision(action, "personal", winners);
    }
    if (preferences.mode.equals(PERSONAL))
      return new Decision("VPN", "default", Collections.emptyList());
    require(automatic != null, "Automatic base unavailable");
    // With a host present, the Automatic base sees only the domain and the address is ignored;
    // rawIP receives a copy of the address bytes.
    return domain == null
        ? automatic.rawIP(address == null ? null : address.clone())
        : automatic.domain(domain);
  }

  /** Builds revision-0 preferences that keep the merged legacy rules. */
  public static Preferences migrate(
      String accountScope,
      String mode,
      List<Rule> mergedLegacyRules,
      boolean everySourceHadCompleteRules) {
    // The legacy list may be left out only when every source had complete rules; it is kept
    // whenever it is supplied.
    require(everySourceHadCompleteRules || mergedLegacyRules != null, "Complete legacy rules required");
    // A null list becomes an empty rule list.
    return new Preferences(
        0,
        accountScope,
        mode,
        mergedLegacyRules == null ? Collections.emptyList() : mergedLegacyRules);
  }

  /**
   * Binds a candidate to the canonical text of the preferences it came from and to the base
   * digest; affectedDirectIds holds the enabled DIRECT rule ids of the current state, plus an
   * automatic-base marker in auto+personal mode, whenever the candidate differs and the current
   * mode is not full-VPN.
   */
  public static final class Proposal {
    public final Preferences candidate;
    private final String source, base;
    public final String digest;
    public final List<String> affectedDirectIds;

    Proposal(Preferences current, Preferences next, Automatic automatic) {
      // Accepts only same-scope, same-revision candidates, such as those produced by
      // Preferences.with.
      require(
          current.accountScope.equals(next.accountScope)
              && current.revision == next.revision,
          "Scope/revision mismatch");
      candidate = next;
      source = canonical(current);
      // A missing base is recorded as none, and apply must see the same value.
      base = automatic == null ? "none" : text(automatic.digest());
      digest = hash(source + "\n" + base + "\n" + canonical(candidate));
      TreeSet<String> affected = new TreeSet<>();
      if (!source.equals(canonical(candidate)) && !current.mode.equals(FULL)) {
        for (Rule rule : current.rules())
          if (rule.enabled && rule.action.equals("DIRECT")) affected.add(rule.id);
        if (current.mode.equals(AUTO)) affected.add("automatic-base:" + base);
      }
      affectedDirectIds = Collections.unmodifiableList(new ArrayList<>(affected));
    }
  }

  public static Proposal propose(
      Preferences current, Preferences next, Automatic automatic) {
    return new Proposal(current, next, automatic);
  }

  /**
   * Recomputes canonical text and base digest and rejects the proposal if the current preferences
   * or the base changed since propose, or if the digest no longer matches its parts; a non-empty
   * affected list also needs oneInteraction to be true.
   */
  public static Preferences apply(
      Preferences current, Automatic automatic, Proposal proposal, boolean oneInteraction) {
    String base = automatic == null ? "none" : text(automatic.digest());
    require(
        proposal.source.equals(canonical(current))
            && proposal.base.equals(base)
            && proposal.digest.equals(hash(proposal.source + "\n" + base + "\n" + canonical(proposal.candidate))),
        "Stale confirmation");
    require(proposal.affectedDirectIds.isEmpty() || oneInteraction, "Explicit confirmation required");
    return proposal.candidate;
  }

  /**
   * Writes the format tag 1, then every preference and rule field in list order, closing each rule
   * with end-rule; the output is deterministic because rules and sources are already sorted.
   */
  static String canonical(Preferences preferences) {
    StringBuilder out = new StringBuilder();
    append(out, "1");
    append(out, Long.toString(preferences.revision));
    append(out, preferences.accountScope);
    append(out, preferences.mode);
    for (Rule rule : preferences.rules()) {
      for (String field : new String[] {
        rule.id, rule.kind, rule.value, rule.scope,
        Boolean.toString(rule.enabled), rule.action, rule.origin, rule.originId
      }) append(out, field);
      for (Source source : rule.sources()) {
        append(out, source.id);
        append(out, source.origin);
        append(out, source.originId);
      }
      append(out, "end-rule");
    }
    return out.toString();
  }

  /**
   * Prefixes the UTF-8 byte length, so auto+personal is written as 13:auto+personal and field
   * content can never shift a field boundary.
   */
  static void append(StringBuilder out, String value) {
    out.append(value.getBytes(StandardCharsets.UTF_8).length).append(':').append(value);
  }

  /**
   * Returns lowercase hex SHA-256, always 64 characters.
   */
  static String hash(String value) {
    try {
      MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      byte[] bytes = messageDigest.digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder result = new StringBuilder();
      for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 255));
      return result.toString();
    } catch (Exception error) {
      throw new IllegalStateException(error);
    }
  }

  /** Stable, non-secret local model scope for an authenticated account and device. */
  public static String stableScope(long customerID, String installationID) {
    // Requires a positive customer id and a UUID in lowercase canonical form: the round trip
    // through UUID rejects other spellings such as uppercase, malformed text makes UUID.fromString
    // throw, and the nil UUID is refused.
    require(customerID > 0, "Authenticated customer required");
    require(
        installationID != null
            && UUID.fromString(installationID).toString().equals(installationID)
            && !installationID.equals("00000000-0000-0000-0000-000000000000"),
        "Installation UUID required");
    return "customer:" + customerID + "/device:" + installationID;
  }

  /**
   * Accepts a bare host or an http or https URL without user info and returns the lowercase ASCII
   * host.
   */
  public static String domain(String raw) {
    String value = text(raw).trim();
    try {
      if (value.contains("://")) {
        URI uri = new URI(value);
        require(
            (uri.getScheme().equals("http") || uri.getScheme().equals("https"))
                && uri.getRawUserInfo() == null,
            "Invalid URL");
        // When URI leaves the host null, the raw authority is used instead and is refused if it
        // holds a port or user info.
        value = uri.getHost();
        if (value == null) {
          value = uri.getRawAuthority();
          require(value != null && !value.contains(":") && !value.contains("@"), "Invalid IDN URL");
        }
      }
      while (value.endsWith(".")) value = value.substring(0, value.length() - 1);
      require(value.indexOf(':') < 0 && !NUMERIC_HOST.matcher(value).matches(), "Use IP rule");
      String ascii = IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
      require(ascii.length() > 0 && ascii.length() <= 253, "Invalid hostname");
      // split with -1 keeps empty labels, and the label pattern needs at least one character, so
      // a..b fails.
      for (String label : ascii.split("\\.", -1))
        require(
            label.length() <= 63 && DOMAIN_LABEL.matcher(label).matches(),
            "Invalid hostname");
      return ascii;
    } catch (IllegalArgumentException error) {
      throw error;
    } catch (Exception error) {
      throw new IllegalArgumentException("Invalid domain", error);
    }
  }

  /**
   * Returns 4 bytes for IPv4 and 16 for IPv6, or 4 for an IPv4-mapped IPv6 literal, which Rule
   * then treats as IPv4.
   */
  public static byte[] ip(String raw) {
    String value = text(raw);
    require(value.indexOf('%') < 0, "Scoped IP unsupported");
    if (value.indexOf(':') < 0) {
      String[] parts = value.split("\\.", -1);
      require(parts.length == 4, "Use dotted IPv4");
      byte[] out = new byte[4];
      for (int i = 0; i < 4; i++) {
        require(PREFIX_NUMBER.matcher(parts[i]).matches(), "Invalid IPv4");
        int number = Integer.parseInt(parts[i]);
        require(number <= 255, "Invalid IPv4");
        out[i] = (byte) number;
      }
      return out;
    }
    // Only hex digits, colons and dots reach InetAddress, so it receives a literal rather than a
    // host name.
    require(NUMERIC_IPV6.matcher(value).matches() && value.contains(":"), "Numeric IPv6 required");
    try {
      byte[] out = InetAddress.getByName(value).getAddress();
      require(out.length == 16 || out.length == 4, "Invalid IPv6");
      return out;
    } catch (Exception error) {
      throw new IllegalArgumentException("Invalid IPv6", error);
    }
  }

  /**
   * Prints IPv6 groups in lowercase hex without leading zeros.
   */
  static String ipText(byte[] bytes) {
    if (bytes.length == 4) {
      return (bytes[0] & 255)
          + "."
          + (bytes[1] & 255)
          + "."
          + (bytes[2] & 255)
          + "."
          + (bytes[3] & 255);
    }
    int[] groups = new int[8];
    for (int i = 0; i < 8; i++)
      groups[i] = ((bytes[i * 2] & 255) << 8) | (bytes[i * 2 + 1] & 255);
    // Longest run of at least two zero groups is compressed to "::".
    int bestStart = -1, bestLength = 1;
    // Strict greater-than keeps the first of equally long runs: 2001:db8:0:0:1:0:0:1 prints as
    // 2001:db8::1:0:0:1.
    for (int i = 0; i < 8; ) {
      if (groups[i] != 0) {
        i++;
        continue;
      }
      int start = i;
      while (i < 8 && groups[i] == 0) i++;
      if (i - start > bestLength) {
        bestStart = start;
        bestLength = i - start;
      }
    }
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < 8; i++) {
      if (i == bestStart) {
        out.append("::");
        i += bestLength - 1;
        continue;
      }
      // A separator is added only when the output doesn't already end in a colon, so nothing
      // doubles after ::, and all-zero input prints as ::.
      if (out.length() > 0 && out.charAt(out.length() - 1) != ':') out.append(':');
      out.append(Integer.toHexString(groups[i]));
    }
    return out.toString();
  }
}
