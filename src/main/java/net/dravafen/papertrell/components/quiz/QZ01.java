/*
 * Runs one quiz from start to result. onCreate calls loadQuiz, then buildUI, then showQuestion,
 * and that order matters: questions must be loaded before the first one is shown. Each press of
 * the button goes to onAnswer, which records the answer and either shows the next question or,
 * after the last one, calls showResult. The static fields here and in QuizConst are reset on each
 * load and stay filled for QuizResult to read.
 */
package net.dravafen.papertrell.components.quiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.dravafen.papertrell.baselibrary.ComponentData;
import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.utils.DataProcessor;
import net.dravafen.papertrell.utils.NavigateToComponent;
import net.dravafen.papertrell.utils.Utils;

/**
 * The quiz component. Its XML holds
 * - ComponentProperties: HeaderText, ResultTemplate, IsDefaultTemplate ("true": asset path);
 * - Questions: one properties block per question with Question, Option1..OptionN and Answer
 *   (number of the correct option);
 * - QuizResults: one properties block per grade (GradeStartPercent, GradeEndPercent, GradeImage,
 *   GradeText), in ascending order.
 * Asks the questions one by one, then opens QuizResult with "TotalTaken" (the time taken).
 */
public class QZ01 extends Activity {

    private static final String TAG = "QZ01";

    /** {"Quiz": {Questions[{Question, CorrectAnswer, UserAnswer, isCorrect}], GradeTexts[]}}. */
    public static JSONObject jsonCurrentQuizData;
    /** One answer per question. */
    public static ArrayList<UserSelectedData> userSelectedList = new ArrayList<UserSelectedData>();
    /** Path of the quiz XML inside the title's content. */
    public static String xmlUrl;

    /**
     * One property map per question, in XML order, each holding Question, Option1..N and Answer.
     */
    private ArrayList<HashMap<String, String>> questions;
    /**
     * This same array instance is placed in jsonCurrentQuizData, so answers appended later appear
     * there without rebuilding it.
     */
    private JSONArray jsonQuestions = new JSONArray();
    /**
     * Index of the question on screen. It also equals the number of answers recorded so far.
     */
    private int currentQuestion = 0;
    private long startTime;
    private TextView tvProgress;
    private TextView tvQuestion;
    private RadioGroup rgOptions;
    private Button btnNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance has lost its state; close it instead.
        if (savedInstanceState != null) {
            finish();
            return;
        }
        ComponentData componentData = PapyrusConst.CURRENT_COMPONENT_DATA;
        String headerText = loadQuiz(componentData);
        buildUI(headerText);
        // elapsedRealtime is monotonic, so changes to the wall clock do not distort the time
        // taken.
        startTime = SystemClock.elapsedRealtime();
        showQuestion();
    }

    /**
     * Reads the quiz and resets the shared quiz state. Returns the header text.
     */
    private String loadQuiz(ComponentData componentData) {
        // Replacing the shared lists stops a second quiz from carrying over the previous quiz's
        // answers or grades.
        userSelectedList = new ArrayList<UserSelectedData>();
        QuizConst.quizResultsProperties = new ArrayList<ArrayList<HashMap<String, String>>>();
        xmlUrl = NavigateToComponent.COMPONENTS_FOLDER + "/" + componentData.getInstanceID() + ".xml";

        // Takes the first ComponentProperties block, so the XML needs at least one.
        HashMap<String, String> properties = DataProcessor.parseProperties("/sections/section[@name='ComponentProperties']/properties", componentData).get(0);
        QuizProperties quizProperties = new QuizProperties();
        // parseBoolean gives true only for "true", ignoring case. Anything else, including a
        // missing key, is false.
        quizProperties.isDefaultTemplate = Boolean.parseBoolean(Utils.getKeyValue(properties, "IsDefaultTemplate", "false"));
        quizProperties.resultTemplate = Utils.getKeyValue(properties, "ResultTemplate", "");
        QuizConst.quizCommonProperties = quizProperties;

        questions = DataProcessor.parseProperties("/sections/section[@name='Questions']/properties", componentData);

        JSONArray gradeTexts = new JSONArray();
        // Each grade is wrapped in a one-element list to match the get(i).get(0) layout of
        // QuizConst. gradeTexts keeps the same index order as the grades.
        for (HashMap<String, String> grade : DataProcessor.parseProperties("/sections/section[@name='QuizResults']/properties", componentData)) {
            ArrayList<HashMap<String, String>> gradeEntry = new ArrayList<HashMap<String, String>>();
            gradeEntry.add(grade);
            QuizConst.quizResultsProperties.add(gradeEntry);
            gradeTexts.put(Utils.getKeyValue(grade, "GradeText", ""));
        }

        jsonCurrentQuizData = new JSONObject();
        try {
            JSONObject quiz = new JSONObject();
            quiz.put("Questions", jsonQuestions);
            quiz.put("GradeTexts", gradeTexts);
            jsonCurrentQuizData.put("Quiz", quiz);
        } catch (JSONException e) {
            Log.e(TAG, "loadQuiz " + e);
        }
        return Utils.getKeyValue(properties, "HeaderText", "");
    }

    private void buildUI(String headerText) {
        // Turns 16dp into pixels. At density 2.0 it is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);

        TextView tvHeader = new TextView(this);
        tvHeader.setTextSize(22);
        tvHeader.setText(headerText);
        root.addView(tvHeader);

        tvProgress = new TextView(this);
        root.addView(tvProgress);

        tvQuestion = new TextView(this);
        tvQuestion.setTextSize(18);
        tvQuestion.setPadding(0, pad, 0, pad);
        root.addView(tvQuestion);

        rgOptions = new RadioGroup(this);
        root.addView(rgOptions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        btnNext = new Button(this);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAnswer();
            }
        });
        root.addView(btnNext);

        // The ScrollView keeps long questions or many options reachable.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(root);
        setContentView(scrollView);
    }

    /**
     * Stops at the first missing number. Keys Option1, Option2, Option4 give only two options.
     */
    private ArrayList<String> getOptions(HashMap<String, String> question) {
        ArrayList<String> options = new ArrayList<String>();
        for (int i = 1; question.containsKey("Option" + i); i++)
            options.add(question.get("Option" + i));
        return options;
    }

    private void showQuestion() {
        // Needs at least one question, since the first call reads index 0.
        HashMap<String, String> question = questions.get(currentQuestion);
        tvProgress.setText(getString(R.string.comp_qz01_progress, currentQuestion + 1, questions.size()));
        tvQuestion.setText(Utils.getKeyValue(question, "Question", ""));
        rgOptions.removeAllViews();
        // The old buttons are removed and the check cleared, so the previous question's choice
        // cannot carry over.
        rgOptions.clearCheck();
        ArrayList<String> options = getOptions(question);
        for (int i = 0; i < options.size(); i++) {
            RadioButton rbOption = new RadioButton(this);
            // Button ids run from 1 to N, so the checked id equals the option number that Answer
            // uses. RadioGroup reports -1 for nothing checked.
            rbOption.setId(i + 1);
            rbOption.setText(options.get(i));
            rgOptions.addView(rbOption);
        }
        // On the last question the button shows the finish label instead of next.
        btnNext.setText(currentQuestion == questions.size() - 1 ? R.string.comp_qz01_finish : R.string.comp_qz01_next);
    }

    private void onAnswer() {
        int selected = rgOptions.getCheckedRadioButtonId();
        if (selected == -1) {
            Toast.makeText(this, R.string.comp_qz01_choose, Toast.LENGTH_SHORT).show();
            return;
        }
        HashMap<String, String> question = questions.get(currentQuestion);
        ArrayList<String> options = getOptions(question);
        // Answer must be a 1-based option number. parseInt throws if it is missing or not numeric.
        int answer = Integer.parseInt(question.get("Answer"));
        UserSelectedData userSelectedData = new UserSelectedData();
        userSelectedData.isCorrect = (selected == answer);
        userSelectedList.add(userSelectedData);

        try {
            JSONObject jsonQuestion = new JSONObject();
            jsonQuestion.put("Question", Utils.getKeyValue(question, "Question", ""));
            // Both lookups subtract 1 because the ids are 1-based. Answer must lie within 1..N or
            // get throws.
            jsonQuestion.put("CorrectAnswer", options.get(answer - 1));
            jsonQuestion.put("UserAnswer", options.get(selected - 1));
            jsonQuestion.put("isCorrect", userSelectedData.isCorrect);
            jsonQuestions.put(jsonQuestion);
        } catch (JSONException e) {
            Log.e(TAG, "onAnswer " + e);
        }

        currentQuestion++;
        if (currentQuestion < questions.size()) {
            showQuestion();
        } else {
            showResult();
        }
    }

    private void showResult() {
        // Whole seconds are split into minutes and seconds. 125 s gives "02:05", and 3725 s gives
        // "62:05" because minutes are not capped at 60.
        long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
        String totalTaken = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        Intent intent = new Intent(this, QuizResult.class);
        intent.putExtra("TotalTaken", totalTaken);
        startActivity(intent);
        // Finishing means back from the result does not return to a completed quiz.
        finish();
    }
}
