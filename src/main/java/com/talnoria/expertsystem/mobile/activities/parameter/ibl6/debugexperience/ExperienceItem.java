package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugexperience;

/**
 * One entry of the experience list as the web service sends it: question, answer, keywords and
 * the time of the last update, all as text.
 */
public class ExperienceItem {
    private String id;
    private String question;
    private String answer;
    private String keywords;
    private String updatetime;

    public void setId(String id) {
        this.id = id;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getUpdatetime() {
        return updatetime;
    }

    public void setUpdatetime(String updatetime) {
        this.updatetime = updatetime;
    }
}
