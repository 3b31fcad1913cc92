/*
 * Checks that the preference screen holds the keys UserPrefData reads, and that the contact form
 * sends mail. The settings test walks the preference tree for its leaf keys and changes two values
 * through the preference objects. It then checks the details HTML and the info list background.
 * The mail test first proves that an empty subject is refused. It then waits on Host.mail for the
 * message and polls the main looper for the result dialog.
 */
package eklo.tvtrwam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import javax.mail.internet.MimeMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndMailTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
	}

	/**
	 * Depth-first walk: a group adds its children's keys in place, so the list keeps the screen's
	 * order and leaves out the categories.
	 */
	private static void keys(PreferenceGroup group, List<String> keys) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			Preference p = group.getPreference(i);
			if (p instanceof PreferenceGroup) keys((PreferenceGroup) p, keys);
			else keys.add(p.getKey());
		}
	}

	@Test
	@SuppressWarnings("deprecation")
	public void settingsScreenHoldsTheKeysThatTheScreensHonour() throws Exception {
		ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class).setup().get();
		List<String> keys = new ArrayList<String>();
		keys(setting.getPreferenceScreen(), keys);
		assertEquals(Arrays.asList("username", "email", "prefFontSize", "prefMaxItemsCount", "prefInfoListRefresh", "prefProgramRefresh",
				"prefShowFullVideoScreen", "prefKeepScreenLists", "prefKeepScreenDetails", "prefNightMode", "shareFullInfo", "closePrevWindow"), keys);

		((ListPreference) setting.findPreference("prefFontSize")).setValue("22");
		((CheckBoxPreference) setting.findPreference("prefNightMode")).setChecked(true);
		// Values set through the preference objects land in the store that UserPrefData reads.
		UserPrefData pref = UserPrefData.getUserSettings(setting);
		assertEquals(22, pref.fontSize);
		assertTrue(pref.nightMode);

		// The main screen is launched first, as for the other screens. The details HTML then
		// carries the new font size.
		Host.launchMain();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityMediaDetails.class)
				.putExtra("title", "T").putExtra("content", "<br>tekst").putExtra("url", "x");
		ActivityMediaDetails details = Robolectric.buildActivity(ActivityMediaDetails.class, intent).setup().get();
		String html = shadowOf((WebView) details.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("font-size:22px"));
		ActivityInfo info = Robolectric.buildActivity(ActivityInfo.class).setup().get();
		// With night mode on, the info list background is opaque black.
		assertEquals(0xff000000, ((ColorDrawable) info.findViewById(R.id.lvInfo).getBackground()).getColor());
	}

	@Test
	public void contactMailNeedsASubjectAndIsSent() throws Exception {
		SendMail send = Robolectric.buildActivity(SendMail.class).setup().get();
		TextView error = (TextView) send.findViewById(R.id.tvErrSendMail);
		// An empty subject shows the error text and opens no dialog.
		send.findViewById(R.id.btnSendMail).performClick();
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Podaj temat wiadomości", error.getText().toString());
		assertTrue(ShadowAlertDialog.getLatestDialog() == null);

		((EditText) send.findViewById(R.id.txtEmail)).setText("sluchacz@mail.example");
		((EditText) send.findViewById(R.id.txtSubject)).setText("Pytanie");
		((EditText) send.findViewById(R.id.txtBody)).setText("Dzień dobry");
		send.findViewById(R.id.btnSendMail).performClick();
		assertEquals(View.GONE, error.getVisibility());
		AudioTest.confirm();

		// The mail is sent off the main thread, so this waits up to 20 s for one message.
		assertTrue(Host.mail.waitForIncomingEmail(20000, 1));
		MimeMessage mail = Host.mail.getReceivedMessages()[0];
		// The subject gets the app's prefix, the sender is the typed address, and the body is
		// followed by device details.
		assertEquals("[Android RM-Trwam] Pytanie", mail.getSubject());
		assertEquals("sluchacz@mail.example", mail.getFrom()[0].toString());
		String body = (String) mail.getContent();
		assertTrue(body.startsWith("Dzień dobry"));
		assertTrue(body.contains("MobileData Info"));

		// The result dialog appears only after sending finishes. The looper is idled every 100 ms,
		// up to 100 times (about 10 s), until the latest dialog's title starts with Mail.
		for (int i = 0; i < 100 && !shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString().startsWith("Mail"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString().startsWith("Mail wys"));
	}
}
