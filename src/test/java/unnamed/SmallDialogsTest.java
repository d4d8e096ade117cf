/*
 * Shows each small dialog class over a plain activity under the Material dialog theme and checks
 * the texts in its views. showsAndCloses does the shared check: the header string in textTitle,
 * the message string in message, and a click on button hiding the dialog.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmallDialogsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final int theme = android.R.style.Theme_Material_Dialog;

    private String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Shows the dialog, checks its header and message, and that its button closes it. */
    private void showsAndCloses(Dialog d, int header, int message) {
        d.show();
        assertTrue(d.isShowing());
        assertEquals(activity.getString(header), text(d, R.id.textTitle));
        assertEquals(activity.getString(message), text(d, R.id.message));
        d.findViewById(R.id.button).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void infoMessageAndNoticeShowTheirTexts() {
        showsAndCloses(new InfoDialog(activity, theme), R.string.information, R.string.msg_information);
        showsAndCloses(new MessageDialog(activity, theme), R.string.note, R.string.msg_message);
        Dialog notice = new NoticeDialog(activity, theme);
        // Read before show(), so the notice's content view must already be in place after
        // construction, with its version line hidden.
        assertEquals(View.GONE, notice.findViewById(R.id.textVersion).getVisibility());
        showsAndCloses(notice, R.string.important, R.string.msg_notice);
    }

    @Test
    public void versionDialogShowsNameVersionAndCredits() {
        Dialog d = new VersionDialog(activity, theme);
        // The version dialog is the one that fills textVersion, here with "1.0", and it also fills
        // title.
        assertEquals("1.0", text(d, R.id.textVersion));
        assertEquals(activity.getString(R.string.message), text(d, R.id.title));
        showsAndCloses(d, R.string.app_name, R.string.credits);
    }
}
