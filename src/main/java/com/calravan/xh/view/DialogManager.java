package com.calravan.xh.view;

import android.app.Dialog;
import android.content.Context;

import com.calravan.xh.R;

public class DialogManager {

    // A dialog whose content is the empty LinearLayout ll_blank, filled by its caller
    public static Dialog blankDialog(Context context) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.dialog_blank);
        return dialog;
    }
}
