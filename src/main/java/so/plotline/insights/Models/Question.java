package so.plotline.insights.Models;

import java.util.List;

/**
 * One question of a study: SINGLE_CHOICE with options, or TEXT.
 */
public class Question {

    public String questionId;
    public String type;
    public String text;
    public List<String> options;

    public Question(String questionId, String type, String text, List<String> options) {
        this.questionId = questionId;
        this.type = type;
        this.text = text;
        this.options = options;
    }
}
