/*
 * Signs the user in to Firebase Auth with a Google account through a button on the given activity,
 * and reports the result through OnSignIn. A click runs start(). That method opens a progress
 * dialog, then either reports an existing user at once or opens the Google account picker. The
 * account from that screen is passed to authWithGoogle(), which turns its ID token into a Firebase
 * credential and closes the dialog. isSigned and user hold the signed-in state these steps share.
 */
package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Button;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.NetworkState;

public class ButtonGoogleLogin {
	private static final String TAG = "GOOGLE_LOGIN";
	private final Activity activity;
	private final Context context;
	private final CustomDialog customDialog;
	private final OnSignIn listener;
	/**
	 * Only showDialogProgress() sets this, so it stays null until start() runs while online, and
	 * dismissDialogProgress() checks for that.
	 */
	private ProgressDialog progressDialog;
	private final GoogleSignInClient client;
	private final FirebaseAuth auth;
	private boolean isSigned;
	/**
	 * Request code given to startActivityForResult, so the activity can tell this sign-in result
	 * apart from others.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1001;
	private FirebaseUser user;
	
	public interface OnSignIn {
		void onSigned(Boolean isSigned, String email);
	}
	
	public ButtonGoogleLogin(Activity activity, Context context, OnSignIn listener) {
		this.activity = activity;
		this.context = context;
		this.listener = listener;
		customDialog = new CustomDialog(context);
		
		Button button = activity.findViewById(R.id.buttonGoogle);
		button.setOnClickListener(v -> start());
		// The options ask for an ID token for the web client ID, which authWithGoogle() needs to
		// build the Firebase credential.
		client = GoogleSignIn.getClient(activity, getGoogleSignInOptions());
		auth = FirebaseAuth.getInstance();
		
		// Comprueba si el usuario está logado
		if (auth.getCurrentUser() != null) {
			isSigned = true;
			user = auth.getCurrentUser();
			button.setText(getEmail());
		}
	}
	
	private void dismissDialogProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Falls back to an empty string while no Firebase user has been stored.
	 */
	private String getEmail() {
		if (user != null) {
			return user.getEmail();
		}
		return "";
	}
	
	private GoogleSignInOptions getGoogleSignInOptions() {
		return new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(context.getString(R.string.default_web_client_id))
				.requestEmail()
				.build();
	}
	
	private void showDialogProgress() {
		progressDialog = ProgressDialog.show(
				context,
				context.getString(R.string.message_progress_07),
				context.getString(R.string.message_progress_05)
		);
	}
	
	/**
	 * NOTIFICA AL USUARIO DE LOS ERRORES.
	 */
	public void authWithGoogle(GoogleSignInAccount account) {
		Log.i(TAG, "authWithGoogle()");
		
		if (account != null) {
			AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
			auth.signInWithCredential(credential)
					.addOnCompleteListener(activity, task -> {
						dismissDialogProgress();
						if (task.isSuccessful()) {
							isSigned = true;
							user = auth.getCurrentUser();
							listener.onSigned(true, getEmail());
						} else {
							Exception exception = task.getException();
							// The error dialog appears only when the task carries an exception,
							// but the listener hears of the failure either way.
							if (exception != null) {
								String message = "authWithGoogle(): " + exception.getMessage();
								customDialog.showDialog(
										R.string.message_error_try_again,
										message,
										R.layout.dialog_attention);
							}
							listener.onSigned(false, "");
						}
					});
		} else {
			// A cancelled or failed sign-in closes the progress dialog from start() and tells the
			// listener, as a failed credential does.
			dismissDialogProgress();
			listener.onSigned(false, "");
			customDialog.showDialog(
					R.string.message_error_try_again,
					"account is null",
					R.layout.dialog_attention);
		}
	}
	
	public void start() {
		Log.i(TAG, "start()");
		
		// When offline, only a notice is shown: no progress dialog opens and the listener is not
		// called.
		if (new NetworkState(context).isOnline()) {
			showDialogProgress();
			
			// A user who is already signed in is reported at once, so the progress dialog opens
			// and closes without waiting.
			if (isSigned) {
				listener.onSigned(true, getEmail());
				dismissDialogProgress();
			} else {
				// Muestra la pantalla para indicar el email y contraseña de la cuenta de google
				Intent intent = client.getSignInIntent();
				activity.startActivityForResult(intent, REQUEST_CODE_SIGN_IN);
			}
		} else {
			customDialog.showDialog(
					R.string.message_not_network,
					"",
					R.layout.dialog_attention
			);
		}
	}
}
