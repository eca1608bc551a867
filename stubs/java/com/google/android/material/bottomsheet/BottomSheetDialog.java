// Stand-in for Material Components' BottomSheetDialog: a framework Dialog shown at the bottom of
// the screen, as wide as the screen.
package com.google.android.material.bottomsheet;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

public class BottomSheetDialog extends Dialog {

    public BottomSheetDialog(Context context, int themeResId) {
        super(context, themeResId);
        // Set here as well, so that attributes copied from the window before show() keep it.
        getWindow().setGravity(Gravity.BOTTOM);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, window.getAttributes().height);
    }
}
