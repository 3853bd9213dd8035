/*
 * A non-cancelable dialog whose only content is a ProgressBar sized from dimension resources. A
 * static reference to the last dialog shown lets show dismiss the previous dialog before
 * displaying the new one. dismiss and detach clear that reference only when it still points to the
 * same dialog.
 */
package org.telmefen.fbtutorial;

import ait.com.locationfaker.R;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ProgressBar;


public class LoadingDialog extends Dialog {

    private static LoadingDialog PREV_INSTANCE = null;

    public LoadingDialog(Context context) {
        super(context, R.style.CustomProgressDialog);
        init();
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
        init();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cleared on detach so that a dialog that has already left the window is never dismissed
        // later. A newer dialog's reference stays.
        if (PREV_INSTANCE == this)
            PREV_INSTANCE = null;
    }

    @Override
    public void show() {
        // Failures from dismissing the old dialog or showing this one are swallowed, and this
        // dialog is recorded as current even if its own show failed.
        try{
            if(PREV_INSTANCE!=null){
                PREV_INSTANCE.dismiss();
            }
            super.show();
        } catch (Exception e){}
        PREV_INSTANCE = this;
    }
    @Override
    public void dismiss() {
        try{
            super.dismiss();
        } catch (Exception e){}
        // The identity check keeps the reference when an older dialog is dismissed after a newer
        // one replaced it.
        if (PREV_INSTANCE == this)
            PREV_INSTANCE = null;
    }

    private void init() {
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        ProgressBar p = new ProgressBar(getContext());
        // getDimension returns pixels as a float; the cast drops the fraction, so 48.7 px becomes
        // 48.
        int width = (int) getContext().getResources().getDimension(R.dimen.loading_process_width);
        int height = (int) getContext().getResources().getDimension(R.dimen.loading_process_height);
        addContentView(p, new ViewGroup.LayoutParams(width, height));
    }

    public static LoadingDialog createAndShow(Context context) {
        LoadingDialog l = new LoadingDialog(context);
        l.show();
        return l;
    }
}
