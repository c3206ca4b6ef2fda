// Stand-in for com.google.firebase.auth.FirebaseAuth (firebase-auth is not served here). It signs in a
// Google credential as the user named by the "email" claim of its ID token (a JWT), with no server check.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email = "";
        try {
            String payload = credential.idToken.split("\\.")[1];
            email = new JSONObject(new String(Base64.getUrlDecoder().decode(payload), StandardCharsets.UTF_8))
                    .optString("email");
        } catch (Exception ignored) {
            // no token, or not a JWT: handled below as a token without email
        }
        if (email.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The ID token names no user."));
        }
        FirebaseUser user = new FirebaseUser(email);
        currentUser = user;
        return Tasks.forResult(() -> user);
    }
}
