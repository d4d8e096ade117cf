/*
 * Shows the app name, its installed version name, a heading and the credits text in the shared
 * dialog_content layout, with one button that dismisses it. Everything is filled in by the
 * constructor.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

/**
 * Version Dialog
 */
public class VersionDialog extends Dialog {
	
	public VersionDialog(Context context, int theme) {
		super(context, theme);
		// Must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_content);
		
		PackageInfo pinfo;
		try {
			// Reads this app's own package info; if the lookup fails, the version line is left
			// empty.
			pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			((TextView) findViewById(R.id.textVersion)).setText(pinfo.versionName);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			((TextView) findViewById(R.id.textVersion)).setText("");
		}
		
		((TextView) findViewById(R.id.textTitle)).setText(context.getResources().getString(R.string.app_name));
		
		((TextView) findViewById(R.id.title)).setText(R.string.message);
		
		TextView textMessage = ((TextView) findViewById(R.id.message));
		// Credits get 1.2 times the normal line spacing.
		textMessage.setLineSpacing(0f, 1.2f);
		textMessage.setText(R.string.credits);
		
		((Button) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
		
		setTitle(R.string.version_information);
		if (AndroidVersion.showsDialogTitle()) {
		}
	}
}
