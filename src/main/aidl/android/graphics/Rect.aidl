// The framework's Rect is a parcelable; declared here for aidl, which has no framework.aidl.
package android.graphics;

parcelable Rect;
