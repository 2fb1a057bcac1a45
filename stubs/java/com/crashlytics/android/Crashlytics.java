// Stand-in for the Crashlytics crash-reporting kit, which no registry serves: a plain stand-in
// that collects nothing.
package com.crashlytics.android;

public class Crashlytics {
}
