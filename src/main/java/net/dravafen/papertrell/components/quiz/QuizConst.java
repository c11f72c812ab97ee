package net.dravafen.papertrell.components.quiz;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Quiz state that QZ01 fills for QuizResult.
 */
public class QuizConst {

    /** The QuizProperties of the quiz being taken. */
    public static QuizProperties quizCommonProperties;

    /**
     * Grades in ascending order; get(i).get(0) holds GradeStartPercent, GradeEndPercent (int
     * strings) and GradeImage (path relative to the result template's folder).
     */
    public static ArrayList<ArrayList<HashMap<String, String>>> quizResultsProperties = new ArrayList<ArrayList<HashMap<String, String>>>();
}
