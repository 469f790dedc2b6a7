// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth; a sign-in service; not served):
// the result of a sign-in; the project reads none of its members.
package com.google.firebase.auth;

/**
 * Empty here; the library's has getUser.
 */
public interface AuthResult {
}
