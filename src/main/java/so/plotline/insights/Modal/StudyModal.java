/*
 * Builds a study dialog in code and walks it through its questions: show() records the modal as
 * current and renders question 0, and each answer is appended to a JSON array before the next
 * question is rendered. The last answer sends them all to the server, and the dialog then shows
 * the thank-you text with a Close button or closes at once. Every way of closing marks the study
 * as no longer shown and clears the static current, but only while it still points at this modal.
 */
package so.plotline.insights.Modal;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.Question;
import so.plotline.insights.Network.ApiClient;
import so.plotline.insights.Plotline;

/**
 * A study shown as a dialog built in code: one question at a time, then the answers go to the
 * server and the thank-you text shows when asked for.
 */
public class StudyModal {

    /**
     * The modal most recently shown and not yet closed; ActivityCallback.dismissStudy closes it.
     */
    public static StudyModal current = null;

    public Dialog dialog;
    private final LinearLayout layout;
    private final String studyId;
    private final List<Question> questions;
    private final boolean showThankYouScreen;
    private final String thankYouText;
    private final boolean hidePlotline;
    private final JSONArray answers = new JSONArray();

    private StudyModal(Activity activity, String studyId, List<Question> questions, boolean showThankYouScreen, String thankYouText, boolean hidePlotline) {
        this.studyId = studyId;
        this.questions = questions;
        this.showThankYouScreen = showThankYouScreen;
        this.thankYouText = thankYouText;
        this.hidePlotline = hidePlotline;
        dialog = new Dialog(activity);
        layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        dialog.setContentView(layout);
        // Closing in any way ends the study
        dialog.setOnDismissListener(d -> closed());
    }

    public static StudyModal create(Activity activity, String studyId, List<Question> questions, boolean showThankYouScreen, String thankYouText, boolean hidePlotline) {
        return new StudyModal(activity, studyId, questions, showThankYouScreen, thankYouText, hidePlotline);
    }

    public void show() {
        current = this;
        showQuestion(0);
        dialog.show();
    }

    /**
     * Closes the dialog and ends the study at once; the dismiss listener runs only later.
     */
    public void dismiss() {
        dialog.dismiss();
        // closed() runs again later from the dismiss listener; it only clears the shown flag and
        // current, so the second run changes nothing.
        closed();
    }

    private void closed() {
        Plotline.getInstance().setStudyShown(false);
        // Keeps an older modal that is closing from clearing a newer one that became current.
        if (current == this) current = null;
    }

    private void showQuestion(int index) {
        layout.removeAllViews();
        Question question = questions.get(index);
        addText(question.text);
        if (question.type.equals("SINGLE_CHOICE")) {
            for (String option : question.options) {
                // One button per option; tapping it records that option as the answer and moves
                // on.
                addButton(option).setOnClickListener(v -> answer(index, option));
            }
        } else {
            EditText input = new EditText(layout.getContext());
            layout.addView(input);
            // The text is read when Next is tapped, so an empty field submits an empty string.
            addButton("Next").setOnClickListener(v -> answer(index, input.getText().toString()));
        }
        if (!hidePlotline) addText("Powered by insights");
    }

    private void answer(int index, String answer) {
        try {
            answers.put(new JSONObject().put("questionId", questions.get(index).questionId).put("answer", answer));
        } catch (JSONException e) {
            DebugHelper.logException(e);
        }
        // E.g. with three questions, the answers at indices 0 and 1 show the next question, and
        // the answer at 2 submits.
        if (index + 1 < questions.size()) {
            showQuestion(index + 1);
            return;
        }
        ApiClient.submitStudyResponse(studyId, answers, null);
        if (showThankYouScreen) {
            layout.removeAllViews();
            addText(thankYouText);
            addButton("Close").setOnClickListener(v -> dismiss());
        } else {
            dismiss();
        }
    }

    private void addText(String text) {
        TextView view = new TextView(layout.getContext());
        view.setText(text);
        layout.addView(view);
    }

    private Button addButton(String text) {
        Button button = new Button(layout.getContext());
        button.setText(text);
        layout.addView(button);
        return button;
    }
}
