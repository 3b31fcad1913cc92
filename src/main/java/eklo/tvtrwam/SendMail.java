/*
 * Activity with a form for sending a message to a fixed recipient. Pressing send checks that the
 * subject is filled and asks for confirmation. It then checks connectivity through MyFun and
 * starts a SendEMail task, whose background step builds the mail from the form fields plus a
 * device report and hands it to MailSender. The task's integer result (1 sent, 2 refused, 3
 * exception) chooses the answer dialog. An exception message caught by the task is shown inline in
 * the error TextView instead of that dialog.
 */
package eklo.tvtrwam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SendMail extends Activity {

	private SharedPreferences prefs;
	private EditText txtEmailFrom;
	private EditText txtSubject;
	private EditText txtBody;
	/**
	 * This activity-level error is set only when onCreate fails, and showAnswerDialog appends it
	 * to the failure dialogs. The task keeps a separate error field of its own that shadows this
	 * one.
	 */
	private String error = "";
	private TextView tvErrSendMail;
	private String emailfrom = "";
	private ProgressDialog pg;

	/**
	 * Probed once when the class loads: any Throwable from the availability check leaves the flag
	 * false, so onCreate skips StrictMode.
	 */
	private static boolean strictModeAvailable;
	static {
		try {
			StrictModeWrapper.checkAvailable();
			strictModeAvailable = true;
		} catch (Throwable ex) {
			strictModeAvailable = false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// StrictMode defaults are turned on only in debuggable builds where the wrapper check
			// passed.
			if (strictModeAvailable) {
				if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
					StrictModeWrapper.enableDefaults();
				}
			}
			super.onCreate(savedInstanceState);
			// requestWindowFeature has to run before setContentView, or the platform throws.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.sendmail);
			
			setVolumeControlStream(AudioManager.STREAM_MUSIC);			
			
			Button btnSendMail = (Button) findViewById(R.id.btnSendMail);
			Button btnHelpOnline = (Button) findViewById(R.id.btnHelpOnline);
			ImageButton btnClose = (ImageButton) findViewById(R.id.btnClose);
			tvErrSendMail = (TextView) findViewById(R.id.tvErrSendMail);

			txtEmailFrom = (EditText) findViewById(R.id.txtEmail);
			txtSubject = (EditText) findViewById(R.id.txtSubject);
			txtBody = (EditText) findViewById(R.id.txtBody);
			txtSubject.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					tvErrSendMail.setVisibility(View.GONE);
				}
			});

			btnSendMail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					sendEmailAlert();
				}
			});

			btnClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					finish();
				}
			});

			LinearLayout llEmail = (LinearLayout) findViewById(R.id.llEmail);

			txtEmailFrom.setText(emailfrom);
			pg = new ProgressDialog(this);
		} catch (Exception e) {
			MyFun.showAlert(this, e.getMessage());
			error = e.getMessage();
		}
	}

	/**
	 * An empty subject stops here with an inline message. An empty body only changes the
	 * confirmation text, and sending goes ahead only from the dialog's positive button.
	 */
	private void sendEmailAlert() {
		final String body = txtBody.getText().toString();
		final String esubj = txtSubject.getText().toString();
		String msg;
		if (esubj == null || esubj.length() <= 0) {
			tvErrSendMail.setText("Podaj temat wiadomości");
			tvErrSendMail.setVisibility(View.VISIBLE);
			return;
		}
		tvErrSendMail.setVisibility(View.GONE);
		if(body!=null && body.length()==0) {
			msg = "Twoja wiadomo\u015b\ufffd jest pusta! Czy chcesz j\ufffd do mnie wys\ufffda\ufffd?";
		} else {
			msg = "Czy chcesz wys\ufffda\ufffd t\ufffd wiadomo\u015b\ufffd?";
		}
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("Wysy\ufffdka maila")
				.setMessage(Html.fromHtml(msg))
				.setPositiveButton("Tak",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										sendingEmail();
									}
								})
				.setNegativeButton("Anuluj", null).show();
	}

	/**
	 * Nothing is sent unless MyFun.isOnline returns true.
	 */
	private void sendingEmail() {
		if (MyFun.isOnline(this, true)) {
			new SendEMail().execute();
		}
	}

	/**
	 * Answer 1 finishes the activity from the dialog button. Answers 2 and 3 keep the form open
	 * behind a retry button that only dismisses the dialog, so the user can press send again.
	 */
	private void showAnswerDialog(int answer) {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		if (answer == 1) {
			ad.setTitle("Mail wys\ufffdany.");
			ad.setMessage("Dzi\ufffdkuj\ufffd za przes\ufffdanie swojej wiadomo\u015bci. Odpowied\ufffd na tego maila otrzymasz najszybciej, jak tylko to b\ufffddzie mo\ufffdliwe.\n\nPozdrawiam\nJan Przyk\u0142adowy");
			ad.setButton("Zamknij", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		} else if (answer == 2) {
			ad.setTitle("Wiadomo\u015b\ufffd NIE WYS\ufffdANA!!!");
			ad.setMessage("Niestety Twoja wiadomo\u015b\ufffd do mnie nie dotar\ufffda.\n\nWyst\ufffdpi\ufffd B\u0142\u0105d\n"
					+ error);
			ad.setButton("Spr\ufffdbuj ponownie",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		} else {
			ad.setTitle("Wyst\ufffdpi\ufffd B\u0142\u0105d!!!");
			ad.setMessage("Wiadomo\u015b\ufffd nie zosta\ufffda wys\ufffdana.\n\nWyst\ufffdpi\ufffd B\u0142\u0105d:\n"
					+ error);
			ad.setButton("Spr\ufffdbuj ponownie",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});
		}
		if (answer == 1) {
			ad.setIcon(android.R.drawable.ic_dialog_info);
		} else {
			ad.setIcon(android.R.drawable.ic_dialog_alert);
		}
		ad.show();
	}
	
	/* Mobile info */
	private String getMobileDataInfo() {
		// Builds a plain-text report of MobileData fields under a separator header. Values that
		// carry an id also print it in brackets, so an orientation value v with id 2 prints as "
		// orientation: v [2]".
		MobileData md = new MobileData();
		md.getAllMobileData(this);
		String s = "\n\n\n=======================================\nMobileData Info:\n=======================================\n";
		s += " appVersion: " + md.appVersion + "\n";
		s += " androidVersion: " + md.androidVersion + "\n";
		s += " resolution: " + md.resolution + "\n";		
		s += " orientation: " + md.orientation + " [" + md.orientationId + "]\n";
		s += " layout: " + md.layout + " [" + md.layoutId + "]\n";
		s += " density: " + md.density + " [" + md.densityId + "]\n";
		s += " width: " + md.width + "\n";
		s += " height: " + md.height + "\n";
		s += " densityDpi: " + md.densityDpi + "\n";
		s += " manufacture: " + md.manufacture + "\n";
		s += " brand: " + md.brand + "\n";
		s += " model: " + md.model + "\n";
		s += " keyboard: " + md.keyboard + "\n";
		s += " keyboardType: " + md.keyboardType + "\n";
		s += " sdinfo: " + md.sdinfo + " [" + md.sd + "]";				

		return s;
	}

	/**
	 * execute() is called without arguments, so params stays empty and every input is read from
	 * the EditText fields.
	 */
	private class SendEMail extends AsyncTask<String, Void, Integer> {
		ProgressDialog pd = null;
		Integer result;
		String error = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = new ProgressDialog(SendMail.this);
			String sendfrom = txtEmailFrom.getText().toString();
			// The progress message names the sender only when one was typed.
			if(sendfrom != null && sendfrom.length() != 0) {
				pd.setMessage("Czekaj, wysy\ufffdam maila od "+sendfrom+"...");
			} else {
				pd.setMessage("Czekaj, wysy\ufffdam maila ...");
			}
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			MailSender sender = new MailSender(); 
			
			/* From: taken from txtEmailFrom, guest address when empty */
			String emailFrom = txtEmailFrom.getText().toString();
			if(emailFrom == null || emailFrom.length() == 0) emailFrom = "gosc@mail.example";
			/* Subject: Android RM-Trwam + subject */
			String emailSubject = "[Android RM-Trwam] " + txtSubject.getText().toString();
			/* Added info */				
			String infoDane = getMobileDataInfo();
			// The device report is appended after the user's text, so it is sent even when the
			// body is empty.
			String emailBody = txtBody.getText().toString() + infoDane;

			sender.setTo(new String[] { "Android-RadioMaryja-TVTrwam <admin@mail.example>" });
			sender.setFrom(emailFrom);
			sender.setSubject(emailSubject);
			sender.setBody(emailBody);
			// send() returning true gives 1 and false gives 2. An exception stores its message and
			// falls through to 3.
			try {
				if (sender.send()) {
					return (1);
				} else {
					return (2);
				}
			} catch (Exception e) {
				error = e.getMessage();
				Log.e("SendEMail", e.getMessage(), e);
			}
			return (3);
		}

		@Override
		protected void onPostExecute(Integer answer) {
			// Runs on the UI thread. Because error here is the task's own field, an exception with
			// a message shows inline and no dialog appears. Results 1, 2, or 3 with a null message
			// reach showAnswerDialog.
			pd.dismiss();
			if (error != null) {
				tvErrSendMail.setText(error);
				tvErrSendMail.setVisibility(View.VISIBLE);
			} else {
				tvErrSendMail.setText("");
				tvErrSendMail.setVisibility(View.GONE);
				showAnswerDialog(answer);
			}
		}
	}
}
