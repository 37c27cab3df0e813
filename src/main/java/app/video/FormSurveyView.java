/*
 * Runs a survey one question per page inside a full-size layout and submits the answers when the
 * user finishes. showQuestion advances currentIndex and builds the input field for that question's
 * type. Each field's listener writes the user's input into answers at the same index, and it also
 * enables or disables Next. Next and Back call showQuestion again; on the last page Next calls
 * submitForm instead. A successful submit switches to the finished image page. timeoutChecker runs
 * once a second on the handler and compares the clock with the application's last-updated time to
 * apply the idle or finished timeout.
 */
package app.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.branotec.R;
import co.branotec.application.MyApplication;
import co.branotec.model.Campaign;
import co.branotec.model.CustomImage;
import co.branotec.model.DownloadObject;
import co.branotec.model.Form;
import co.branotec.model.ServerResponse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.form.FormLauncher;
import app.form.widget.CheckboxField;
import app.form.widget.DropdownField;
import app.form.widget.RadioField;
import app.form.widget.TextInputField;

public class FormSurveyView extends RelativeLayout {

    private Context context;
    private View rootView;
    private String formUuid;
    /**
     * Seconds without a page change before the idle timeout acts; 0 turns it off.
     */
    private int idleSecondsToExit = 0;
    /**
     * Seconds the finished page stays before the listener is told; 0 turns that off.
     */
    private int finishedSecondsToExit = 0;
    /**
     * Question objects read by showQuestion through the keys type, uuid, label, required and
     * values.
     */
    private JSONArray questions = new JSONArray();
    /**
     * Finished-page image for any orientation other than landscape.
     */
    private CustomImage customImage;
    /**
     * Finished-page image for landscape.
     */
    private CustomImage secondCustomImage;

    private LinearLayout questionContainer;
    private TextView counterLabel;
    private Button backButton;
    private Button nextButton;
    private ProgressBar progressBar;
    /**
     * Starts at -1 so the first showQuestion call steps onto question 0.
     */
    private int currentIndex = -1;
    /**
     * One JSON object per visited question, at the question's index. Text, radio and select
     * answers hold a uuid and a string value; checkbox answers hold a uuid and a values array. A
     * slot is added on the first visit and replaced with set after that.
     */
    private List<JsonObject> answers = new ArrayList<JsonObject>();
    private OnFinishedListener listener;
    private ImageView finishedImage;
    private View bottomView;
    private View formView;
    private View separatorView;
    /**
     * Switches timeoutChecker from idle timing to finished timing.
     */
    private boolean finished = false;
    /**
     * Bound to the looper of the thread that builds the view, so timeoutChecker runs on that
     * thread.
     */
    private Handler handler = new Handler();

    public FormSurveyView(Context context, int blockWidth, int blockHeight, String formUuid,
                          int idleSecondsToExit, JSONArray questions, CustomImage image,
                          CustomImage image2, int finishedSecondsToExit) {
        super(context);
        this.context = context;
        this.formUuid = formUuid;
        this.idleSecondsToExit = idleSecondsToExit;
        this.finishedSecondsToExit = finishedSecondsToExit;
        customImage = image;
        secondCustomImage = image2;
        this.questions = questions;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Inflating with this view as root attaches the layout as its children and returns this
        // view, so rootView is this view.
        rootView = ((LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_form_survey, this);
        questionContainer = rootView.findViewById(R.id.viewQuestionContainer);
        counterLabel = rootView.findViewById(R.id.lblNumOfAnswer);
        backButton = rootView.findViewById(R.id.btnBack);
        nextButton = rootView.findViewById(R.id.btnNext);
        progressBar = rootView.findViewById(R.id.progressBar);

        backButton.setOnClickListener(backClick);
        nextButton.setOnClickListener(nextClick);

        bottomView = rootView.findViewById(R.id.viewBottom);
        formView = rootView.findViewById(R.id.viewForm);
        separatorView = rootView.findViewById(R.id.viewSeperate);

        finishedImage = rootView.findViewById(R.id.imgFinishedPage);
        // Stays hidden until showFinished swaps the form out for it.
        finishedImage.setVisibility(GONE);

        // Returning true consumes the down event, which is what lets the matching up event arrive.
        // A release then ends the form at once, without waiting for the finished timeout.
        finishedImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    listener.onFinished();
                }

                return true;
            }
        });

        // Taps on the question area go to FormLauncher; any exception it throws is printed and
        // swallowed, so a tap cannot crash the view.
        questionContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    FormLauncher.onFormTapped(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Draws question 0 straight away, since currentIndex starts at -1.
        showQuestion();

        // First check after one second; the checker then reposts itself each second until a
        // timeout acts or neither timeout applies.
        handler.postDelayed(timeoutChecker, 1000);
    }

    /**
     * Sets finished before any early return, so the finished timeout applies even when no image is
     * configured. Landscape uses the second image.
     */
    private void showFinished() {
        finished = true;
        // The finished timeout counts from here, as the idle timeout counts from the last page.
        MyApplication.getInstance().setLastUpdated(new Date());
        // Hiding the bottom bar, separator and form leaves only the finished image on screen.
        bottomView.setVisibility(GONE);
        separatorView.setVisibility(GONE);
        formView.setVisibility(GONE);
        finishedImage.setVisibility(VISIBLE);

        String imagePath = "";
        Bitmap bitmap;
        BitmapFactory.Options options;

        // Any orientation other than landscape falls to customImage. A missing image returns early
        // and leaves the image view shown but blank.
        if (MyApplication.getInstance().getCurrentCampaign().getOrientation() == Campaign.ORIENTATION_LANDSCAPE) {
            if (secondCustomImage == null)
                return;

            // The cached file name comes from the image's source URL through DownloadObject and is
            // joined to the application's cache folder.
            imagePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, secondCustomImage.getOriginalURL());
            options = new BitmapFactory.Options();
            // ARGB_8888 keeps full colour and alpha. If the file cannot be decoded, decodeFile
            // returns null and the view shows no bitmap.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(imagePath, options);

            finishedImage.setImageBitmap(bitmap);
        } else {
            if (customImage == null)
                return;

            imagePath = MyApplication.getInstance().getCacheFolder() + File.separator + DownloadObject.getLocalPathBySourceURL(context, customImage.getOriginalURL());
            options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeFile(imagePath, options);

            finishedImage.setImageBitmap(bitmap);
        }
    }

    private void showQuestion() {
        MyApplication.getInstance().setLastUpdated(new Date());
        // The index advances only while another question remains, so a call on the last page
        // redraws that page instead of running past the end.
        if (currentIndex + 1 < questions.length())
            currentIndex++;

        // On the first page the back button leaves the form instead of going back; see backClick.
        if (currentIndex == 0)
            backButton.setText("Exit");
        else
            backButton.setText("Back");

        // The label change uses the same index test as nextClick, so Submit is shown exactly when
        // a click submits.
        if (currentIndex == questions.length() - 1)
            nextButton.setText("Submit");
        else
            nextButton.setText("Next");

        // Integer percentage of pages reached. With 4 questions, page 1 gives 1 * 100 / 4 = 25 and
        // page 3 gives 75.
        progressBar.setProgress((currentIndex + 1) * 100 / questions.length());

        JSONObject question = questions.optJSONObject(currentIndex);

        // A required question starts with Next disabled. Each field type below enables it again
        // when a saved answer exists or its listener reports completion.
        if (question.optInt("required") == 1)
            nextButton.setEnabled(false);
        else
            nextButton.setEnabled(true);

        // Text, number, email and textarea share one text field, and the type string is passed on
        // to it.
        if (question.optString("type").equals("text") || question.optString("type").equals("number") || question.optString("type").equals("email") || question.optString("type").equals("textarea")) {
            // A revisited page is pre-filled from its saved string value; a new page starts empty.
            TextInputField textInputField = new TextInputField(context, currentIndex + 1, question.optString("uuid"),
                    question.optString("label"), question.optString("type"), question.optInt("required"), answers.size() > currentIndex ? answers.get(currentIndex).get("value").getAsString() : "");

            JsonObject answer = new JsonObject();
            answer.addProperty("uuid", question.optString("uuid"));

            // add at currentIndex needs answers.size() to equal currentIndex. That holds when
            // pages are visited in order and each one stores an answer. On a revisit the saved
            // answer stays in its slot, and the object built here is not stored.
            if (answers.size() > currentIndex) {
                answer.addProperty("value", answers.get(currentIndex).get("value").getAsString());
            } else {
                answer.addProperty("value", "");
                answers.add(currentIndex, answer);
            }

            // A non-empty saved value enables Next again, even for a required question.
            if (answers.size() > currentIndex && !answers.get(currentIndex).get("value").getAsString().equals("")) {
                nextButton.setEnabled(true);
            }

            // The callbacks fire while this page is shown, so currentIndex still points at this
            // question. The size check skips the store when this index has no slot.
            textInputField.setOnCheckRequiredListener(new TextInputField.TextInputListener() {
                @Override
                public void onValueChanged(boolean complete, String value) {
                    nextButton.setEnabled(complete);

                    if (currentIndex >= answers.size())
                        return;

                    JsonObject answer = new JsonObject();
                    // question is the object captured by this showQuestion call, so the stored
                    // uuid matches the page that raised the event.
                    answer.addProperty("uuid", question.optString("uuid"));
                    answer.addProperty("value", value);

                    answers.set(currentIndex, answer);
                }

                @Override
                public void onEditorDone(boolean complete, String value) {
                    nextButton.setEnabled(complete);

                    if (currentIndex >= answers.size())
                        return;

                    JsonObject answer = new JsonObject();
                    answer.addProperty("uuid", question.optString("uuid"));
                    answer.addProperty("value", value);

                    answers.set(currentIndex, answer);

                    if (complete && !value.equals("")) {
                        if (currentIndex + 1 >= questions.length())
                            return;

                        // performClick runs nextClick, which draws the next question.
                        nextButton.performClick();
                    }
                }
            });

            // Replaces the field left in the container by the previous page.
            questionContainer.removeAllViews();
            questionContainer.addView(textInputField);
        } else if (question.optString("type").equals("checkbox")) {
            // Option labels for the checkboxes; an entry that getString rejects becomes an empty
            // label.
            JSONArray values = question.optJSONArray("values");
            String[] valuesString = new String[values.length()];

            for (int i = 0; i < values.length(); i++) {
                try {
                    valuesString[i] = values.getString(i);
                } catch (JSONException e) {
                    valuesString[i] = "";
                    e.printStackTrace();
                }
            }

            // Ticked values are restored from the saved values array; a first visit starts with
            // none ticked.
            String[] selected = new String[0];
            if (answers.size() > currentIndex) {
                selected = new String[answers.get(currentIndex).getAsJsonArray("values").size()];

                for (int i = 0; i < selected.length; i++) {
                    selected[i] = answers.get(currentIndex).getAsJsonArray("values").get(i).getAsString();
                }
            }

            final CheckboxField checkboxField = new CheckboxField(context, currentIndex + 1, question.optString("uuid"),
                    question.optString("label"), valuesString, question.optInt("required"), selected);

            JsonObject answer = new JsonObject();
            answer.addProperty("uuid", question.optString("uuid"));

            // On a first visit an empty values array is stored as the placeholder for this page.
            if (answers.size() > currentIndex) {
                answer.add("values", answers.get(currentIndex).getAsJsonArray("values"));
            } else {
                answer.add("values", new JsonArray());
                answers.add(currentIndex, answer);
            }

            checkboxField.setOnCheckRequiredListener(new CheckboxField.CheckListener() {
                @Override
                public void onSelectionChanged(boolean complete, JsonArray checkedValues) {
                    nextButton.setEnabled(complete);

                    if (currentIndex >= answers.size())
                        return;

                    JsonObject answer = new JsonObject();
                    answer.addProperty("uuid", question.optString("uuid"));
                    answer.add("values", checkedValues);

                    answers.set(currentIndex, answer);
                }
            });

            // A saved selection with at least one value enables Next again.
            if (answers.size() > currentIndex && answers.get(currentIndex).getAsJsonArray("values").size() > 0) {
                nextButton.setEnabled(true);
            }

            questionContainer.removeAllViews();
            questionContainer.addView(checkboxField);
        } else if (question.optString("type").equals("radio")) {
            // Options are read as for the checkbox; the saved single value preselects one of them.
            JSONArray values = question.optJSONArray("values");
            String[] valuesString = new String[values.length()];

            for (int i = 0; i < values.length(); i++) {
                try {
                    valuesString[i] = values.getString(i);
                } catch (JSONException e) {
                    valuesString[i] = "";
                    e.printStackTrace();
                }
            }

            RadioField radioField = new RadioField(context, currentIndex + 1, question.optString("uuid"),
                    question.optString("label"), valuesString, question.optInt("required"), answers.size() > currentIndex ? answers.get(currentIndex).get("value").getAsString() : "");

            JsonObject answer = new JsonObject();
            answer.addProperty("uuid", question.optString("uuid"));

            if (answers.size() > currentIndex) {
                answer.addProperty("value", answers.get(currentIndex).get("value").getAsString());
            } else {
                answer.addProperty("value", "");
                answers.add(currentIndex, answer);
            }

            radioField.setOnCheckRequiredListener(new RadioField.RadioListener() {
                @Override
                public void onSelectionChanged(boolean complete, String value) {
                    nextButton.setEnabled(complete);

                    if (currentIndex >= answers.size())
                        return;

                    JsonObject answer = new JsonObject();
                    answer.addProperty("uuid", question.optString("uuid"));
                    answer.addProperty("value", value);

                    answers.set(currentIndex, answer);
                }
            });

            // A saved non-empty choice enables Next again.
            if (answers.size() > currentIndex && !answers.get(currentIndex).get("value").getAsString().equals("")) {
                nextButton.setEnabled(true);
            }

            questionContainer.removeAllViews();
            questionContainer.addView(radioField);
        } else if (question.optString("type").equals("select")) {
            JSONArray values = question.optJSONArray("values");
            // The dropdown gets a placeholder at position 0, so question option i sits at position
            // i + 1. For example, values [A, B] become ["-- Choose --", A, B].
            String[] valuesString = new String[values.length() + 1];
            valuesString[0] = "-- Choose --";

            for (int i = 0; i < values.length(); i++) {
                try {
                    valuesString[i + 1] = values.getString(i);
                } catch (JSONException e) {
                    valuesString[i + 1] = "";
                    e.printStackTrace();
                }
            }

            // A revisited page passes its saved value so the dropdown can show the earlier choice.
            DropdownField dropdownField = new DropdownField(context, currentIndex + 1, question.optString("uuid"),
                    question.optString("label"), valuesString, question.optInt("required"), answers.size() > currentIndex ? answers.get(currentIndex).get("value").getAsString() : "");

            JsonObject answer = new JsonObject();
            answer.addProperty("uuid", question.optString("uuid"));

            if (answers.size() > currentIndex) {
                answer.addProperty("value", answers.get(currentIndex).get("value").getAsString());
            } else {
                answer.addProperty("value", "");
                answers.add(currentIndex, answer);
            }

            dropdownField.setOnCheckRequiredListener(new DropdownField.DropdownListener() {
                @Override
                public void onSelectionChanged(boolean complete, String value) {
                    nextButton.setEnabled(complete);

                    if (currentIndex >= answers.size())
                        return;

                    JsonObject answer = new JsonObject();
                    answer.addProperty("uuid", question.optString("uuid"));
                    answer.addProperty("value", value);

                    answers.set(currentIndex, answer);
                }
            });

            // A saved non-empty choice enables Next again.
            if (answers.size() > currentIndex && !answers.get(currentIndex).get("value").getAsString().equals("")) {
                nextButton.setEnabled(true);
            }

            questionContainer.removeAllViews();
            questionContainer.addView(dropdownField);
        }

        // For example, the second of five questions reads "2 of 5 questions".
        counterLabel.setText(String.format("%d of %d questions", currentIndex + 1, questions.length()));
    }

    private void submitForm() {
        // Sends every stored answer in question order. A null response counts as success and shows
        // the finished page. Any other response opens a dialog with its detail, and the user stays
        // on the last page with all answers kept.
        Form.submit(context, formUuid, answers, true, new Form.OnSubmitResponseListener() {
            @Override
            public void onEvent(ServerResponse res) {
                if (res == null) {
                    showFinished();
                } else {
                    // The dialog can only be closed with OK, which does nothing else, so the user
                    // can change answers and submit again.
                    new AlertDialog.Builder(context)
                            .setTitle("Invalid Form")
                            .setMessage(res.getDetail())
                            .setPositiveButton("OK", null)
                            .setCancelable(false)
                            .show();
                }
            }
        });
    }

    /**
     * Submitting does not move currentIndex, so after a rejected submit the same click retries it.
     */
    private OnClickListener nextClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentIndex == questions.length() - 1)
                submitForm();
            else
                showQuestion();
        }
    };

    /**
     * On the first page Back asks whether to leave the form; on any other page it redraws the
     * previous question.
     */
    private OnClickListener backClick = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (currentIndex == 0) {
                new AlertDialog.Builder(context)
                        .setTitle("Do you want to exit this form?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // When popLinkCampaign returns null, a second dialog offers to
                                // leave the app. OK clears the current campaign and moves the task
                                // to the back instead of finishing it.
                                Campaign parentCampaign = MyApplication.getInstance().popLinkCampaign();
                                if (parentCampaign == null) {
                                    new AlertDialog.Builder(context)
                                            .setTitle(R.string.exit_app)
                                            .setMessage(R.string.exit_app_confirmation)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    MyApplication.getInstance().setCurrentCampaign(null);
                                                    ((Activity) context).moveTaskToBack(true);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, null)
                                            .show();
                                }
                                else {
                                    // Otherwise the popped campaign becomes current. The same
                                    // activity class is started with CLEAR_TOP, and this instance
                                    // finishes.
                                    MyApplication.getInstance().setCurrentCampaign(parentCampaign);
                                    // Both branches cast context to Activity, so this view must be
                                    // built with an Activity context.
                                    Intent intent = new Intent(context, ((Activity) context).getClass());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    context.startActivity(intent);
                                    ((Activity) context).finish();
                                }
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            } else {
                // showQuestion() moves one step forward, so go back two
                currentIndex = currentIndex - 2;
                // For example, from index 3 currentIndex becomes 1, and showQuestion steps it to 2
                // and restores that page's saved answer.
                showQuestion();
            }
        }
    };

    /**
     * A timeout of 0 disables it. Elapsed time is measured from the application's last-updated
     * time, which each page shown and each tap on the form set. Math.abs keeps the difference
     * positive if that time lies ahead of the clock.
     */
    private Runnable timeoutChecker = new Runnable() {
        @Override
        public void run() {
            // Before the form finishes, the checker keeps polling while either timeout is set, so
            // a form with only a finished timeout is still watched.
            if (finished) {
                if (finishedSecondsToExit == 0)
                    return;
            } else {
                if (idleSecondsToExit == 0 && finishedSecondsToExit == 0)
                    return;
            }

            long diff = Math.abs(new Date().getTime() - MyApplication.getInstance().getLastUpdated().getTime());
            // toSeconds truncates, so 1999 ms counts as 1 second.
            long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(diff);

            if (finished) {
                // At or past the finished timeout, the listener is told and the checker stops
                // reposting. Without a listener it just stops.
                if (diffInSeconds >= finishedSecondsToExit) {
                    if (listener != null)
                        listener.onFinished();
                } else {
                    // Checked again in one second.
                    handler.postDelayed(this, 1000);
                }
            } else {
                // When the idle timeout is exceeded, the activity's back action runs, but only if
                // the application holds linked campaigns. With none, the checker stops and the
                // form stays open.
                if (idleSecondsToExit > 0 && diffInSeconds >= idleSecondsToExit) {
                    if (MyApplication.getInstance().getLinkCampaigns().size() == 0)
                        return;

                    ((Activity) context).onBackPressed();
                } else {
                    // Checked again in one second.
                    handler.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Clears the answers, goes back to the first question and stops the timeout checker. finished
     * is left as it is.
     */
    public void resetForm() {
        answers = new ArrayList<JsonObject>();
        questionContainer.removeAllViews();
        // The answers are kept by question index, so the form starts again at the first question.
        currentIndex = -1;
        // showQuestion also refreshes the application's last-updated time, which restarts idle
        // timing.
        showQuestion();

        if (handler != null)
            handler.removeCallbacks(timeoutChecker);
    }

    /**
     * The listener is called when the finished image is released, and when the finished timeout
     * passes while a listener is set.
     */
    public void setOnFinishedPageClickListener(OnFinishedListener listener) {
        this.listener = listener;
    }

    public interface OnFinishedListener {
        void onFinished();
    }
}
