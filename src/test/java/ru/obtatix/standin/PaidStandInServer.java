package ru.obtatix.standin;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Test code only: the server stand-in with paid access terms, which StandIns(true) starts. Nothing
 * in stubs/ or the app answers paid.
 */
public final class PaidStandInServer extends StandInServer {
    PaidStandInServer() throws Exception {
    }

    public static void main(String[] args) throws Exception {
        serve(new PaidStandInServer(), args);
    }

    @Override
    JSONObject status(Instant now) throws JSONException {
        return new JSONObject().put("can_connect", true).put("customer", new JSONObject().put("id", CUSTOMER_ID)
                .put("access_term", new JSONObject().put("state", "active")
                        .put("expires_at", now.plus(30, ChronoUnit.DAYS).toString())));
    }
}
