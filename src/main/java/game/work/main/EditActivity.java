/*
 * Shows a full-screen text-entry form built from the launching Intent's extras: a title, a prompt,
 * an initial text and a maximum length. It fills the layout's views, caps the input length and
 * gives this activity to the OK and Cancel button listeners.
 */
package game.work.main;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class EditActivity extends Activity{
	/**
	 * Keeps the text the form opened with, set in onCreate.
	 */
	String originalText = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The platform requires requestWindowFeature to run before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main); 
		// The extras must be present; the keys read here are the ones MyMidlet.sendEditRequest
		// puts in its Bundle.
		Bundle b =this.getIntent().getExtras();
		String title=b.getString("title");
		String promot = b.getString("staticText");
		String edit= b.getString("edit");
		int untype=b.getInt("untype");
		int charcont=b.getInt("charcont");
		TextView t=(TextView)findViewById(R.id.title);
		t.setText(title);
		TextView promotTxt=(TextView)findViewById(R.id.promot);
		promotTxt.setText(promot);
		EditText input=(EditText) findViewById(R.id.input);
		input.setText(edit); 
	    originalText = edit;
		// The filter limits typed input to charcont characters, e.g. 10 allows at most ten; 0
		// accepts none.
		InputFilter[] filters= {new InputFilter.LengthFilter(charcont)};
		input.setFilters(filters);
		Button ok = (Button) findViewById(R.id.ok);
		ok.setOnClickListener(new OkClickListener(this));
		 
		Button Cancel = (Button) findViewById(R.id.Cancel);
		Cancel.setOnClickListener(new CancelClickListener(this));
	}

}
