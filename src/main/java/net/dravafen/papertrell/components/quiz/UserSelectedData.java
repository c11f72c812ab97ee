package net.dravafen.papertrell.components.quiz;

/**
 * The answer given to one question.
 */
public class UserSelectedData {

    public boolean isCorrect;
}
