// Stand-in for Google Play services GooglePlayServicesRepairableException (declared by PlacePicker; never thrown).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
