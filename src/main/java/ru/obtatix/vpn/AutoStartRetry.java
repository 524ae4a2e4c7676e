/*
 * Within a 40-second window, each round runs check, fetches with at most a 5 s timeout if the
 * network is ready, then waits up to a second in pauses of at most 100 ms, running check between
 * them.
 */
package ru.obtatix.vpn;

import java.io.IOException;

/** Retries the fetch while the network wait lasts; a denial ends it at once. */
final class AutoStartRetry {
	static final long NETWORK_WAIT_MILLIS=40_000;
	interface Attempt<T>{
		long now();
		boolean networkReady();
		void check()throws Exception;
		T fetch(int timeoutMillis)throws Exception;
		void pause(long milliseconds)throws Exception;
	}
	static class DeniedException extends IOException{DeniedException(String message){super(message);}}
	static <T> T await(Attempt<T>attempt)throws Exception{
		long deadline=Math.addExact(attempt.now(),NETWORK_WAIT_MILLIS);
		while(attempt.now()<deadline){
			attempt.check();
			// A value counts only if still before the deadline after the post-fetch check; any
			// other IOException just starts the next round.
			if(attempt.networkReady()){try{T value=attempt.fetch((int)Math.min(5_000,deadline-attempt.now()));attempt.check();if(attempt.now()<deadline)return value;}catch(DeniedException denied){throw denied;}catch(IOException ignored){}}
			long retry=Math.min(deadline,attempt.now()+1_000);while(attempt.now()<retry){attempt.check();attempt.pause(Math.min(100,retry-attempt.now()));}
		}
		// Running check one last time lets its exception take precedence over the timeout error.
		attempt.check();throw new IOException("Автозапуск не дождался интернета. Откройте приложение и нажмите «Подключить».");
	}
}
