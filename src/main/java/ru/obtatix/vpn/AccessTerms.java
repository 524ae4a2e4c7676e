/*
 * Parses a server status JSON into an immutable snapshot of one customer's access term. The
 * server-reported time left is turned into a deadline on the caller's own clock, anchored at
 * observedAt. Later queries take a "now" on that same clock and derive remaining time, blocking,
 * the warning window and a countdown text. Any parse or validation failure ends as one IOException
 * with a user-facing message. Static helpers check contact links and turn a rules.yaml URL into
 * its status.json URL.
 */
package ru.obtatix.vpn;

import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;

public final class AccessTerms {
	public final long customerId, observedAt;
	public final boolean enforced, unlimited;
	private final boolean serverCanConnect;
	public final String expiresAt, telegram, whatsapp;
	/**
	 * Deadline in caller-clock millis: Long.MAX_VALUE when unlimited, and exactly observedAt when
	 * the state is "expired".
	 */
	private final long deadline;
	private AccessTerms(long c,long o,boolean e,boolean u,String x,long d,boolean cc,String t,String w){customerId=c;observedAt=o;enforced=e;unlimited=u;expiresAt=x;deadline=d;serverCanConnect=cc;telegram=t;whatsapp=w;}
	public static AccessTerms parse(JSONObject root,long observedAt)throws IOException{
		try{
			// The two flags are type-checked first, so a string or number that getBoolean might
			// coerce is rejected.
			if(observedAt<0||!(root.get("enforced") instanceof Boolean)||!(root.get("can_connect") instanceof Boolean))throw new IllegalArgumentException();
			// expires_at must exist even when null, because a JSON null is what marks the term
			// unlimited.
			Instant now=ServerTimestamp.parse(root.getString("server_now"));JSONObject c=root.getJSONObject("customer"),term=c.getJSONObject("access_term");long id=c.getLong("id");if(id<=0||!term.has("expires_at"))throw new IllegalArgumentException();
			boolean unlimited=term.isNull("expires_at");String expires=unlimited?"":term.getString("expires_at");long deadline;
			// An unlimited term must also say "unlimited". Otherwise, time left is measured
			// between the two server timestamps, so device clock skew does not matter. For
			// example, server_now 10:00, expires 10:30 and observedAt 5000 give a deadline of
			// 5000+1_800_000. A past expiry clamps to 0, and addExact overflow falls into the
			// catch.
			if(unlimited){if(!"unlimited".equals(term.getString("state")))throw new IllegalArgumentException();deadline=Long.MAX_VALUE;}
			else{long remaining=Math.max(0,Duration.between(now,ServerTimestamp.parse(expires)).toMillis());String state=term.getString("state");if(!"active".equals(state)&&!"expired".equals(state))throw new IllegalArgumentException();deadline=Math.addExact(observedAt,"expired".equals(state)?0:remaining);}
			// A bad or missing contact becomes "" instead of failing the whole parse.
			JSONObject c2=root.getJSONObject("contacts");return new AccessTerms(id,observedAt,root.getBoolean("enforced"),unlimited,expires,deadline,root.getBoolean("can_connect"),contact("telegram",c2.optString("telegram")),contact("whatsapp",c2.optString("whatsapp")));
		}catch(Exception ex){throw new IOException("Не удалось проверить срок доступа. Обновите кабинет и повторите подключение.");}
	}
	public long remainingMillis(long now){return unlimited?Long.MAX_VALUE:Math.max(0,deadline-now);}
	/**
	 * Partial seconds round up: 1001 ms gives 2 s and 1000 ms gives 1 s, so zero appears only when
	 * no time is left.
	 */
	public long remainingSeconds(long now){long m=remainingMillis(now);return unlimited?Long.MAX_VALUE:m/1000+(m%1000==0?0:1);}
	/**
	 * Nothing blocks unless enforced; a server refusal blocks even unlimited terms.
	 */
	public boolean blocked(long now){return enforced&&(!serverCanConnect||(!unlimited&&remainingMillis(now)==0));}
	/**
	 * True during the last 30 minutes (1,800,000 ms), but not once the time has reached zero.
	 */
	public boolean warning(long now){return !unlimited&&remainingMillis(now)>0&&remainingMillis(now)<=1_800_000;}
	/**
	 * A renewal changes expiresAt and so yields a new key; unlimited terms give "id:".
	 */
	public String warningKey(){return customerId+":"+expiresAt;}
	/**
	 * Example: 90061 s gives d=1, h=1, m=1, x=1, so a narrow localized one-day measure is followed
	 * by "01:01:01"; the day part is left out when d is 0.
	 */
	public String countdown(long now){if(unlimited)return "Без ограничения срока";long s=remainingSeconds(now);long d=s/86_400,h=s/3600%24,m=s/60%60,x=s%60;String clock=String.format(Locale.ROOT,"%02d:%02d:%02d",h,m,x);return d>0?MeasureFormat.getInstance(Locale.forLanguageTag(AppLanguage.resolved()),MeasureFormat.FormatWidth.NARROW).format(new Measure(d,MeasureUnit.DAY))+" "+clock:clock;}
	/**
	 * Only t.me names of 5 to 32 characters starting with a letter, or wa.me numbers of 8 to 15
	 * digits with no leading zero, pass. Null and anything else give "".
	 */
	public static String contact(String type,String value){if(value==null)return "";if("telegram".equals(type)&&value.matches("https://t\\.me/[A-Za-z][A-Za-z0-9_]{4,31}"))return value;if("whatsapp".equals(type)&&value.matches("https://wa\\.me/[1-9][0-9]{7,14}"))return value;return "";}
	/**
	 * Requires https, a rule host, no explicit port, user info, query or fragment, and the path
	 * /connect/<token>/rules.yaml. The trailing "rules.yaml" is then swapped for "status.json".
	 */
	public static String statusUrl(String source)throws IOException{try{URI u=new URI(source);if(!"https".equals(u.getScheme())||!ServiceDomain.isRuleHost(u.getHost())||u.getPort()!=-1||u.getRawUserInfo()!=null||u.getRawQuery()!=null||u.getRawFragment()!=null||!u.getRawPath().matches("/connect/[A-Za-z0-9_:.-]{20,400}/rules\\.yaml"))throw new IllegalArgumentException();return source.substring(0,source.length()-"rules.yaml".length())+"status.json";}catch(Exception e){throw new IOException("Обновите личный профиль перед подключением.");}}
}
