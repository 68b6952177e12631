/*
 * Shows one experience entry, setting the question and answer views from the "question" and
 * "answer" string extras that DebugExperience.showDetail puts in the launching intent.
 */
package com.talnoria.expertsystem.mobile.activities.parameter.ibl6.debugexperience;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.talnoria.expertsystem.mobile.R;
import com.talnoria.expertsystem.mobile.base.BaseActivity;

public class DebugExperienceDetail extends BaseActivity {
	private TextView tv_question;
	private TextView tv_answer;
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_experience_detail);
		
		tv_question = (TextView)findViewById(R.id.tv_question);
		tv_answer = (TextView)findViewById(R.id.tv_answer);
		
		Intent intent = getIntent();
		// Either extra is null if the launching intent lacks it.
		String question = intent.getStringExtra("question");
		String answer = intent.getStringExtra("answer");
		
		tv_question.setText(question);
		tv_answer.setText(answer);
	}
}
