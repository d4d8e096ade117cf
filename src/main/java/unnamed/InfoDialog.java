/*
 * Shows a fixed information message in the shared dialog_content layout. The version text and
 * secondary heading are hidden, and the only button dismisses the dialog. All setup happens in the
 * constructor, so the dialog can be shown as soon as it is built.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Info Dialog
 */
public class InfoDialog extends Dialog {
	
	public InfoDialog(Context context, int theme) {
		super(context, theme);
		// Must come before setContentView, which would otherwise make the request fail.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_content);
		
		((TextView) findViewById(R.id.textTitle)).setText(R.string.information);
		((TextView) findViewById(R.id.textVersion)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.title)).setVisibility(View.GONE);
		((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
		
		((TextView) findViewById(R.id.message)).setText(R.string.msg_information);
		
		setTitle(R.string.information);
	}
}
