/*
 * Each method forwards one view or input call: it takes the concrete widget or object as its first
 * argument and passes every other argument through unchanged. No method keeps state or checks the
 * running API level, so the caller must guard each call; the methods share nothing and can be
 * called in any order.
 */
package androidx.tracing;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewStructure;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.autofill.AutofillId;
import android.view.inputmethod.EditorInfo;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Map;

// Static wrappers around platform view APIs that are newer than the minimum API level.
public final class ViewApiWrappers {
    /**
     * Returns whatever the view reports, which can be null when the view is not attached to a
     * window.
     */
    public static WindowInsets getRootWindowInsets(DrawerLayout view) {
        return view.getRootWindowInsets();
    }

    public static WindowInsets getRootWindowInsets(Snackbar.SnackbarLayout view) {
        return view.getRootWindowInsets();
    }

    /**
     * The constructor expects regions mapped to the views that receive their touches; the raw map
     * is handed over without its types being checked here.
     */
    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static AutofillId getAutofillId(TextInputLayout view) {
        return view.getAutofillId();
    }

    /**
     * Assigns the caller's array reference itself, so later edits to that array show through in
     * the editor info.
     */
    public static void setContentMimeTypes(EditorInfo info, String[] contentMimeTypes) {
        info.contentMimeTypes = contentMimeTypes;
    }

    /**
     * Arguments reach the view in the same order they arrive, so they must match the order the
     * view method expects.
     */
    public static void saveAttributeDataForStyleable(RecyclerView view, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        view.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void saveAttributeDataForStyleable(ViewPager2 view, Context context, int[] styleable, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        view.saveAttributeDataForStyleable(context, styleable, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    public static void setKeyboardNavigationCluster(AppBarLayout view, boolean isCluster) {
        view.setKeyboardNavigationCluster(isCluster);
    }

    /**
     * Both autofill methods pass the flags through untouched.
     */
    public static void onProvideAutofillStructure(TextInputLayout view, ViewStructure viewStructure, int flags) {
        view.onProvideAutofillStructure(viewStructure, flags);
    }

    public static void onProvideAutofillVirtualStructure(TextInputLayout view, ViewStructure viewStructure, int flags) {
        view.onProvideAutofillVirtualStructure(viewStructure, flags);
    }
}
