// Stand-in for androidx.viewbinding (not served): the type that Pdf-Viewer's generated bindings implement.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
