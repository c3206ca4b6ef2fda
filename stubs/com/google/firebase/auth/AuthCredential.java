// Stand-in for com.google.firebase.auth.AuthCredential (firebase-auth is not served here): carries the ID token.
package com.google.firebase.auth;

public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
