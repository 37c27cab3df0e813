/*
 * Drives the form survey widgets under Robolectric. One test registers a device with a local
 * content server, answers a two-question form, and checks the posted answers and how long the
 * finished page lasts. The other tests check an email field and that resetting returns to the
 * first question. The server is started once for the class, and the API host is pointed at it
 * through a system property, so every test in the class shares the server's recorded state.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import app.form.widget.TextInputField;
import co.branotec.R;
import co.branotec.StandIn;
import co.branotec.application.MyApplication;
import co.branotec.model.Campaign;
import co.branotec.model.Core;

import java.net.URLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class FormSurveyViewTest {

    private static ContentServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(0, StandIn.DATA);
        // Set before any request is built, so the app sends its calls to this server; it is
        // cleared again when the class ends.
        System.setProperty("api_hostname", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        System.clearProperty("api_hostname");
        server.stop();
    }

    /** Runs the main looper, where Volley delivers, until done holds (at most 10 s). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. Each round first runs the queued main-looper
        // work, so Volley responses posted there get delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The final assert turns a timeout into a test failure instead of a silent pass.
        assertTrue(done.getAsBoolean());
    }

    /** The first view under root of the given type, or showing the given text. */
    static View find(View root, Class<?> type, String text) {
        // The text check casts to TextView, so a non-null text only works with TextView types such
        // as EditText, RadioButton or Button.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) return root;
        // Depth-first through the children in order, so the first match in layout order wins.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void requiredQuestionHoldsNextThenAnswersAreSubmittedAndFinishedPageShowsItsDuration() throws Exception {
        // the device registers first, as the splash screen does, so the submit carries its keys
        URLConnection request = new URL(server.baseUrl() + "/getNewDeviceIDWithCheckingEmbeddedLicense").openConnection();
        request.setDoOutput(true);
        request.getOutputStream().write("mac_address=02:00:00:00:00:0F".getBytes());
        // data.device_id from the registration reply is the code that verifyDeviceID takes next.
        String code = new JSONObject(new String(request.getInputStream().readAllBytes())).getJSONObject("data").getString("device_id");
        MyApplication app = MyApplication.getInstance();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The callback stores the business and token on the application, where the form submit
        // later reads them.
        Core.verifyDeviceID(activity, code, false, (business, player, signagePackage, token, error) -> {
            app.setBusiness(business);
            app.setAccessToken(token);
        });
        await(() -> !app.getAccessToken().isEmpty());
        app.setCurrentCampaign(new Campaign());

        // as TimelineView builds feature 15 from the sample form campaign
        JSONArray questions = new JSONArray("[{uuid:'q0000000-0000-4000-8000-000000000001',type:'text',label:'Your name',required:1},"
                + "{uuid:'q0000000-0000-4000-8000-000000000002',type:'radio',label:'Did you like it?',required:0,values:['Yes','No']}]");
        FormSurveyView form = new FormSurveyView(activity, 1280, 720, "f0000000-0000-4000-8000-000000000001", 30, questions, null, null, 1);
        boolean[] left = {false};
        form.setOnFinishedPageClickListener(() -> left[0] = true);
        activity.setContentView(form);
        Button next = form.findViewById(R.id.btnNext);
        // Next starts disabled because the first question is required and still empty.
        assertFalse(next.isEnabled());

        ((EditText) find(form, EditText.class, null)).setText("Ann");
        // Any typed text satisfies the required question, which enables Next.
        assertTrue(next.isEnabled());
        next.performClick();
        // On the last question Next turns into Submit, so the second click sends the answers.
        assertEquals("Submit", next.getText().toString());
        // The radio question is optional; picking an option adds a second answer to the
        // submission.
        find(form, RadioButton.class, "Yes").performClick();
        next.performClick();

        await(() -> form.findViewById(R.id.imgFinishedPage).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.viewForm).getVisibility());
        // The server records each submitted form. Answers arrive in question order, so index 0 is
        // the text answer and index 1 the radio answer.
        JSONObject sent = new JSONObject(server.stateJson()).getJSONArray("forms").getJSONObject(0);
        assertEquals("f0000000-0000-4000-8000-000000000001", sent.getString("form"));
        assertEquals("Ann", sent.getJSONArray("answers").getJSONObject(0).getString("value"));
        assertEquals("Yes", sent.getJSONArray("answers").getJSONObject(1).getString("value"));

        // the finished page stays for its duration (1 s here), counted from the submit
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time alone does not end the page, so real time must also pass; this
        // is why the test sleeps before idling again.
        assertFalse(left[0]);
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(left[0]);
    }

    @Test
    public void emailFieldWithoutListenerTakesAnUnfinishedAddressAndTheDoneKey() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextInputField field = new TextInputField(activity, 1, "q1", "Your email", "email", 1, "");
        EditText input = (EditText) find(field, EditText.class, null);
        input.setText("ann@");
        // Pressing the Done key with no listener set, on an incomplete address, must neither throw
        // nor change the text.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("ann@", input.getText().toString());
    }

    @Test
    public void resetFormStartsAgainAtTheFirstQuestion() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONArray questions = new JSONArray("[{uuid:'q1',type:'text',label:'One',required:0},"
                + "{uuid:'q2',type:'text',label:'Two',required:0},{uuid:'q3',type:'text',label:'Three',required:0}]");
        // No question is required, so Next is enabled from the start.
        FormSurveyView form = new FormSurveyView(activity, 1280, 720, "f1", 0, questions, null, null, 0);
        activity.setContentView(form);
        Button next = form.findViewById(R.id.btnNext);
        TextView counter = form.findViewById(R.id.lblNumOfAnswer);
        next.performClick();
        // The counter is one-based: one click of Next moves it to the second of three questions.
        assertEquals("2 of 3 questions", counter.getText().toString());

        form.resetForm();
        assertEquals("1 of 3 questions", counter.getText().toString());
        // After resetForm, Next and Back still step from the first question, so the reset also
        // rewinds the position that both buttons use.
        next.performClick();
        assertEquals("2 of 3 questions", counter.getText().toString());
        form.findViewById(R.id.btnBack).performClick();
        assertEquals("1 of 3 questions", counter.getText().toString());
    }
}
