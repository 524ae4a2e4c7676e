/*
 * Static front over one ServiceAttemptHooks whose event callback does nothing. String ids pass
 * through canonical first, so every malformed id maps to "" before capture.
 */
package ru.obtatix.vpn;

import java.util.UUID;

import ru.obtatix.vpn.diagnostics.BetaAttempt;

final class AttemptIdentity {
	private static final ServiceAttemptHooks serviceHooks = new ServiceAttemptHooks((id, phase, network, cause) -> {});

	private AttemptIdentity(){
	}

	static ServiceAttemptHooks.Ref capture(long generation, String id){
		return serviceHooks.capture(generation, canonical(id));
	}
	static boolean everConnected(String id){
		// Asks through a generation-0 capture of the canonical id.
		return serviceHooks.everConnected(capture(0, id));
	}
	static ServiceAttemptHooks.Phase phase(ServiceAttemptHooks.Ref id){
		return serviceHooks.phase(id);
	}
	static void record(ServiceAttemptHooks.Ref id, BetaAttempt.Kind phase, BetaAttempt.Network network, BetaAttempt.Cause cause){
		serviceHooks.record(id, phase, network, cause);
	}
	static void link(ServiceAttemptHooks.Ref serviceId, String profileId){
	}

	static String canonical(String id){
		// Only lowercase, hyphenated UUID text passes; uppercase or braced forms return "".
		if(id == null || !id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"))return "";
		try{
			return UUID.fromString(id).toString();
		}catch(IllegalArgumentException ignored){
			return "";
		}
	}

	static String begin(BetaAttempt.Origin origin){
		return UUID.randomUUID().toString();
	}

	static void record(String id, BetaAttempt.Kind kind, BetaAttempt.Cause cause){
		// Shorthand overload that captures with generation 0 and records the network as UNKNOWN.
		record(capture(0, id), kind, BetaAttempt.Network.UNKNOWN, cause);
	}
}
