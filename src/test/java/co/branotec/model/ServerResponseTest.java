/*
 * Builds ServerResponse in three ways: from a server error body, from a Volley error, and from a
 * plain message. It checks the code and detail of each. The two local failures must carry codes
 * outside SERVER_CODES, so they cannot be taken for a server answer.
 */
package co.branotec.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import co.branotec.R;

import com.android.volley.TimeoutError;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerResponseTest {

    /** The codes after which the splash screen stops or clears the cache instead of going offline. */
    private static final List<String> SERVER_CODES = Arrays.asList("0001", "0009", "1001", "2000", "2001");

    @Test
    public void serverErrorKeepsItsCodeAndLocalFailuresMatchNoServerCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A status 0 body takes its code and detail from the error object, unchanged.
        ServerResponse server = new ServerResponse(
                new JSONObject("{\"status\":0,\"error\":{\"code\":\"2000\",\"detail\":\"Unknown device\"}}"));
        assertEquals("2000", server.getCode());
        assertEquals("Unknown device", server.getDetail());

        // A Volley timeout gets the app's localised timeout text as its detail.
        ServerResponse network = new ServerResponse(context, new TimeoutError());
        assertFalse(SERVER_CODES.contains(network.getCode()));
        assertEquals(context.getString(R.string.error_network_timeout), network.getDetail());

        // The single-string constructor uses the message as the detail.
        ServerResponse parse = new ServerResponse(context.getString(R.string.error_json_parse));
        assertFalse(SERVER_CODES.contains(parse.getCode()));
        assertEquals(context.getString(R.string.error_json_parse), parse.getDetail());
    }
}
