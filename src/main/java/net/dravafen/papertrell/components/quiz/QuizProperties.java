package net.dravafen.papertrell.components.quiz;

/**
 * Settings of the quiz being taken, read from its component XML by QZ01.
 */
public class QuizProperties {

    /** true: resultTemplate is an asset path; false: a path inside the title's content. */
    public boolean isDefaultTemplate;

    /** HTML result template that QuizResult fills with the results. */
    public String resultTemplate;
}
