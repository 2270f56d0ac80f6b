/*
 * Shows the feedback layout, with the shared header set to a back label and an email title and its
 * function button hidden.
 */
package hsl.p2pipcam.activity;

import android.os.Bundle;

import hsl.lugwayhome.R;

/*
 * 意见反馈界面
 */
public class MailFeedbackActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mail_feedback_screen);
		
		initHeaderView();
		hideFunction();
		setBackText(getResources().getString(R.string.back));
		setTitleText(getResources().getString(R.string.email_str));
	}

}
