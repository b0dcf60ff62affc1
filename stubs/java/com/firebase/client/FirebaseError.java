// Stand-in for the legacy Firebase Android client FirebaseError. The in-memory database never
// fails, so none is ever made; the listeners' onCancelled just name the type.
package com.firebase.client;

public class FirebaseError {
}
