/*
 * Holds one question-and-answer pair mapped from JSON keys by Gson; the class has no setters, so
 * its values come only from deserialization.
 */
package ru.lanmeno.shtrafy.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Faq implements Serializable {

	private static final long serialVersionUID = 477386097798213834L;

	@SerializedName("question_id")
	private int mId;
	@SerializedName("question")
	private String mQuestion;
	@SerializedName("answer")
	private String mAnswer;

	public int getId() {
		return mId;
	}

	public String getQuestion() {
		return mQuestion;
	}

	public String getAnswer() {
		return mAnswer;
	}

}
