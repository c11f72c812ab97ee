/*
 * Shows the end-of-quiz screen: the count of correct answers, the time taken and an HTML result
 * page in a WebView. Its input comes from static state set by the quiz screen (the answer list and
 * quiz JSON in QZ01, the template settings and grade bands in QuizConst) plus the time-taken
 * intent extra. onCreate must run bindResult before calculateScore, because the percentage is
 * derived from the correct-answer counter that bindResult fills. calculateScore must run before
 * loadCustomResult, because it writes totalScore and the Grade array into the shared quiz JSON
 * that loadCustomResult then embeds in the page.
 */
package net.dravafen.papertrell.components.quiz;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;

import net.dravafen.papertrell.baselibrary.PapyrusConst;
import net.dravafen.papertrell.customviews.PTextView;
import net.dravafen.papertrell.utils.DisplayUtils;
import net.dravafen.papertrell.utils.FileUtils;
import net.dravafen.papertrell.utils.TextUtils;
import net.dravafen.papertrell.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuizResult extends Activity {

	private QuizProperties quizProperties;
	private PTextView txtScore, txtTimer;
	private WebView wvResults;
	private ImageView ivquizGrade;
	private LinearLayout llContainer;
	/**
	 * Number of answers marked correct. bindResult fills it and calculateScore reads it, so
	 * nothing may reset it between those calls.
	 */
	private int counter = 0;
	/**
	 * Scale for the percentage score computed in calculateScore.
	 */
	private int totalScoreValue = 100;
	private String jsonQuiz = "";
	/**
	 * Template path used both as the WebView base URL and as the starting point when searching for
	 * grade images. setBaseUrl sets it, so setBaseUrl must run before either use.
	 */
	private String baseUrlXMLPath = null;
	private ArrayList<UserSelectedData> userSelectedDataList;
	private String TotTimeTaken;
	private float obtainedScore;
	/**
	 * Index of the grade band the score falls in. It stays 0 when no band's end percent reaches
	 * the score.
	 */
	private int gradePosition;
	private int totalScore;
	private String scoreText="";
	private Context mContext;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// A restored instance is not supported; close it instead.
		if (savedInstanceState != null) {
			finish();
			return;
		}

		quizProperties = QuizConst.quizCommonProperties;

		setContentView(R.layout.quizanswers);

		DisplayUtils.setScreenConfiguration(this);

		mContext = this;

		userSelectedDataList = QZ01.userSelectedList;

		// The launching intent must carry extras; if getExtras() returns null, this line throws.
		TotTimeTaken = getIntent().getExtras().getString("TotalTaken");

		ivquizGrade = (ImageView) findViewById(R.id.ivquizGrade);
		txtScore = (PTextView) findViewById(R.id.txtScore);
		txtTimer = (PTextView) findViewById(R.id.txtTimer);

		txtTimer.setText(mContext.getResources().getString(R.string.str_timetaken) + TotTimeTaken);


		llContainer = (LinearLayout) findViewById(R.id.llContainer);
		wvResults = (WebView) findViewById(R.id.wvResults);

		configUI();

		setBaseUrl();
		bindResult();

		// A failure while scoring, such as an empty answer list or a non-numeric percent, is only
		// logged here. The result page still loads, possibly without totalScore or Grade entries
		// in the JSON.
		try {

			calculateScore();

		} catch (Exception e) {
			e.printStackTrace();
		}

		wvResults.setBackgroundColor(Color.TRANSPARENT);

		loadCustomResult();
	}

	private void setBaseUrl() {
		if (quizProperties != null)
			baseUrlXMLPath = quizProperties.isDefaultTemplate ? QZ01.xmlUrl : quizProperties.resultTemplate;
		else
			baseUrlXMLPath = QZ01.xmlUrl;
	}

	/*
	 * Custom Result Loading from HTML File
	 */

	private void loadCustomResult() {

		String head, message;

		try {

			// noOfCorrectAnswers holds the raw correct count from bindResult, apart from the
			// percentage totalScore that calculateScore writes.
			QZ01.jsonCurrentQuizData.getJSONObject("Quiz").put("noOfCorrectAnswers", totalScore);
			// If anything here throws, jsonQuiz keeps its empty initial value and the page
			// receives an empty string.
			jsonQuiz = TextUtils.stringByAddingPercentEscapesUsingEncoding(QZ01.jsonCurrentQuizData.toString(), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Declares the quiz data and a star background asset as page globals ahead of the
		// template, so the template's scripts can read them.
		message = "<script type='text/javascript'>var jsonQuizResults="
						+ "\"" + jsonQuiz
						+ "\""
						+ ";"
						+ "var scorebg='file:///android_asset/quiz/result_star.png';"
						+ "</script>";


		String templateString = "";

		// Default templates are read from the app's assets; custom ones are read from the file
		// path resolved by FileUtils.getSDCardPathOf.
		if (quizProperties.isDefaultTemplate) {
			templateString = TextUtils.getStringData(getAssets(),
					quizProperties.resultTemplate);
		}else {
			templateString = TextUtils.getStringData(FileUtils
							.getSDCardPathOf(quizProperties.resultTemplate));
		}

		head = "<html><head>" + message + templateString + "</head></html>";

		wvResults.getSettings().setJavaScriptEnabled(true);

		wvResults.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		// The base URL lets relative references in the template, such as the prefixed grade image
		// paths, resolve against the content folder.
		wvResults.loadDataWithBaseURL(FileUtils.getContentPath(mContext,baseUrlXMLPath), head, "text/html", null,null);

	}

	private void configUI()
	{

		int mainPadding = 0;
		// Tablet and phone layouts differ only in score box size, text sizes and outer margin. The
		// box sizes are layout params, so they are in pixels.
		if(PapyrusConst.IS_TABLET)
		{
			mainPadding = 2;

			float newSize= 38f;
			int progressSize=250;

			txtScore.getLayoutParams().height = progressSize;
			txtScore.getLayoutParams().width = progressSize;
			txtScore.setTextSize(newSize);
			txtTimer.setTextSize(30f);



		}
		else
		{
			mainPadding = 0;

			txtScore.getLayoutParams().height = 200;
			txtScore.getLayoutParams().width = 200;

			txtScore.setTextSize(20f);
			txtTimer.setTextSize(18f);

		}

		((LinearLayout.LayoutParams) findViewById(R.id.rellayoutResult)
				.getLayoutParams()).setMargins(mainPadding, mainPadding,
				mainPadding, mainPadding);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (PapyrusConst.ALLOW_SCREEN_ROTATION) {
		}

	}

	@SuppressWarnings("unused")
	private void calculateScore() throws Exception
	{
		// The multiply runs before the integer division. With 3 questions and 2 correct: 100*2 =
		// 200, and 200/3 = 66; 3 correct give 100. An empty list throws ArithmeticException.
		obtainedScore = totalScoreValue * counter / userSelectedDataList.size();

		Utils.Logd("obtained score" + obtainedScore, "log score");
		Utils.Logd("size of the list" + QuizConst.quizResultsProperties.size(), "log score");

		// The Grade array is attached before it is filled. org.json keeps the same array object,
		// so entries added in the loop appear in the quiz JSON.
		JSONObject Quiz_Object=QZ01.jsonCurrentQuizData.getJSONObject("Quiz");
		Quiz_Object.put("totalScore", obtainedScore);

		JSONArray gradeImageArray=new JSONArray();
		Quiz_Object.put("Grade",gradeImageArray);
		String imageFolder=null;
		boolean is_correctImage_found=false;

		for (int i = 0; i < QuizConst.quizResultsProperties.size(); i++) {
			// Each grade band is read from the first map of its list entry. A missing or
			// non-numeric percent throws and ends the scoring.
			int GradeEndPercent = Integer.parseInt(QuizConst.quizResultsProperties.get(i)
					.get(0).get("GradeEndPercent"));
			String GradeImage = QuizConst.quizResultsProperties.get(i).get(0).get("GradeImage");

			// The relative folder is resolved once, from the first grade image.
			if (imageFolder == null) {
				imageFolder = addDotSlashIfNotExists(GradeImage);
			}

			// Every grade image gets the same prefix, so all of them are looked up in the folder
			// found for the first one.
			GradeImage=imageFolder+GradeImage;

			JSONObject imageObject=new JSONObject();
			imageObject.put("GradeStartPercent",Integer.parseInt(QuizConst.quizResultsProperties.get(i)
					.get(0).get("GradeStartPercent")));
			imageObject.put("GradeImage",GradeImage);
			imageObject.put("GradeEndPercent",GradeEndPercent);

			gradeImageArray.put(imageObject);

			// The first band in list order whose end percent is at least the score wins, and later
			// matches are ignored. For example, ends of 40, 70 and 100 with a score of 66 give
			// position 1.
			if (obtainedScore <= GradeEndPercent) {
				if( is_correctImage_found ==false) {
					gradePosition = i;
					is_correctImage_found=true;
					Utils.Logd("gradePosition" + gradePosition, "log score");
				}
			}

		}

		Utils.Logd("gradePosition" + gradePosition, "log score");
	}

	// Returns the "../" prefix needed to reach the folder holding the image, searching up to five levels.
	private String addDotSlashIfNotExists(String imageName) {
		String content_path = FileUtils.getSDCardPathOf(baseUrlXMLPath);
		String path = "";
		// Each pass drops the last path segment and checks for the image there. For a template at
		// /a/b/c/t.html with the image in /a/b: /a/b/c misses and adds "../", then /a/b hits, so
		// the result is "../". If the path runs out of separators first, substring throws, which
		// ends calculateScore.
		for (int i = 0; i < 5; i++) {
			content_path = content_path.substring(0, content_path.lastIndexOf("/"));

			if (new File(content_path + File.separator + imageName).isFile()){
				break;
			}else {
				path = path + "../";
			}
		}

		return path;
	}

	private void bindResult() {

		// An empty list displays 0 out of 0.
		int quesCount=userSelectedDataList.size();

		for(int count=0;count<quesCount;count++)
		{
			if(userSelectedDataList.get(count).isCorrect)
				counter++;
		}

		totalScore=counter;

		// Html.fromHtml renders the two counts larger than the joining words; 2 correct of 3 reads
		// "2 out of 3".
		scoreText="<big>"+counter+"</big><small> out of </small><big>"+quesCount+"</big>";

		txtScore.setText(Html.fromHtml(scoreText));

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setGradeImage() {
	}
	
}
