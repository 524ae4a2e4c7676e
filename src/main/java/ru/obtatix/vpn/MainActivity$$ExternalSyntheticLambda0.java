/*
 * Holds thirteen values passed to its constructor and, when run, passes all of them in the same
 * order to one static MainActivity method, so the call can be queued as a Runnable.
 */
package ru.obtatix.vpn;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class MainActivity$$ExternalSyntheticLambda0 implements Runnable {
	public final MainActivity f$0;
	public final AtomicBoolean f$1;
	public final int f$2;
	public final String f$3;
	public final JSONObject f$4;
	public final String f$5;
	public final long f$6;
	public final RoutingEditorSource.Binding f$7;
	public final JSONObject f$8;
	public final AccessTerms f$9;
	public final JSONObject f$10;
	public final JSONObject f$11;
	public final Runnable f$12;

	/**
	 * Stores each argument in the field of matching position, f$0 through f$12.
	 */
	public MainActivity$$ExternalSyntheticLambda0(MainActivity activity, AtomicBoolean done, int code, String message, JSONObject response, String token, long requestId, RoutingEditorSource.Binding binding, JSONObject settings, AccessTerms terms, JSONObject config, JSONObject profile, Runnable onFinish) {
		this.f$0 = activity;
		this.f$1 = done;
		this.f$2 = code;
		this.f$3 = message;
		this.f$4 = response;
		this.f$5 = token;
		this.f$6 = requestId;
		this.f$7 = binding;
		this.f$8 = settings;
		this.f$9 = terms;
		this.f$10 = config;
		this.f$11 = profile;
		this.f$12 = onFinish;
	}

	@Override
	public final void run() {
		// Does no work itself; the result depends on the static method it calls, which is not in
		// this file.
		MainActivity.$r8$lambda$rkb7jpAB52FFS1JlSkKgPhwfAq0(f$0, f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10, f$11, f$12);
	}
}
