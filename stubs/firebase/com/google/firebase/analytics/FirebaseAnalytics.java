// Stand-in for Firebase Analytics (firebase-analytics), which no registry here serves: the app only names the type.
package com.google.firebase.analytics;

public final class FirebaseAnalytics {
    private FirebaseAnalytics() {
    }
}
