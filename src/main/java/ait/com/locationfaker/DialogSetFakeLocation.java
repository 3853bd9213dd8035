/*
 * Shows a dialog, anchored to the bottom of the screen, where the user picks how long to fake the
 * location: 10, 20, 30, 60 or 120 minutes, or an unlimited choice stored as 1000. When its view is
 * created it reads the last choice from the "prefs" shared preferences under MINUTE_FAKE and
 * stores 10 if none is there. It then shows the matching option in white and the others in the
 * text_hide color. Tapping an option updates minutes, the highlight and the title. OK or Cancel
 * dismisses the dialog and then reports onSet(minutes) or onClose to the listener set through
 * setFakeListenner, if one is set.
 */
package ait.com.locationfaker;

import ait.com.locationfaker.customview.SetFakeListenner;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

@SuppressWarnings("ALL")
public class DialogSetFakeLocation extends DialogFragment implements View.OnClickListener {
    /**
     * Preference key read in onViewCreated; when it is missing or holds 0, 10 is written under it.
     */
    public static final String MINUTE_FAKE = "minute fake";
    Button btnCancel, btnOK;
    TextView tvTitle, tv10min, tv20min, tv30min, tv1hour, tv2hour, tvUnlimitted;
    private View rootView = null;
    /**
     * Selected duration in minutes, where 1000 stands for the unlimited option; it is 0 until
     * onViewCreated loads the stored value.
     */
    private int minutes = 0;

    /**
     * May stay null; onClick checks it before each callback, so the dialog also works with no
     * listener.
     */
    SetFakeListenner listenner;
    SharedPreferences mPrefs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with a null parent, so the layout's root does not take layout
        // params from the container.
        rootView = getActivity().getLayoutInflater().inflate(R.layout.dialog_set_fake_location, null);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // after onViewCreated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // The back key and outside touches do not close the dialog, so the user leaves it through
        // OK or Cancel, and both of those notify the listener.
        getDialog().setCancelable(false);

        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);

        // InitUI runs before minutes is loaded, so its title first shows 0;
        // changeColorFromIndexSaved below rewrites the title with the loaded value.
        InitUI(view);
        mPrefs = getActivity().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        minutes = mPrefs.getInt(MINUTE_FAKE, 0);
        // A stored 0 and a missing key look the same here; both become 10, and commit writes that
        // value synchronously.
        if (minutes == 0) {
            mPrefs.edit().putInt(MINUTE_FAKE, 10).commit();
            minutes = 10;
        }
        changeColorFromIndexSaved(minutes);

    }

    /**
     * The style is set in the constructor so it is in place before the dialog is built.
     */
    public DialogSetFakeLocation() {
        setStyle(R.style.Dialog_No_Border, R.style.Dialog_No_Border);
    }

    public void setFakeListenner(SetFakeListenner listener) {
        this.listenner = listener;
    }

    private void InitUI(View view) {
        btnOK = (Button) view.findViewById(R.id.btnOK);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        tvTitle = (TextView) view.findViewById(R.id.tvTitle);
        tv10min = (TextView) view.findViewById(R.id.tv10min);
        tv20min = (TextView) view.findViewById(R.id.tv20min);
        tv30min = (TextView) view.findViewById(R.id.tv30min);
        tv1hour = (TextView) view.findViewById(R.id.tv1hour);
        tv2hour = (TextView) view.findViewById(R.id.tv2hour);
        tvUnlimitted = (TextView) view.findViewById(R.id.tvUnlimitted);

        btnCancel.setOnClickListener(this);
        btnOK.setOnClickListener(this);
        tv10min.setOnClickListener(this);
        tv20min.setOnClickListener(this);
        tv30min.setOnClickListener(this);
        tv1hour.setOnClickListener(this);
        tv2hour.setOnClickListener(this);
        tvUnlimitted.setOnClickListener(this);

        tvTitle.setText(String.format(getActivity().getString(R.string.fake_location_will_set), minutes));
    }

    /**
     * Dims all six options and then turns the tapped one white, so exactly one option is
     * highlighted after any tap.
     */
    private void changeColorTextView(TextView tvSelect) {
        tv10min.setTextColor(getActivity().getResources().getColor(R.color.text_hide));
        tv20min.setTextColor(getActivity().getResources().getColor(R.color.text_hide));
        tv30min.setTextColor(getActivity().getResources().getColor(R.color.text_hide));
        tv1hour.setTextColor(getActivity().getResources().getColor(R.color.text_hide));
        tv2hour.setTextColor(getActivity().getResources().getColor(R.color.text_hide));
        tvUnlimitted.setTextColor(getActivity().getResources().getColor(R.color.text_hide));

        tvSelect.setTextColor(getActivity().getResources().getColor(android.R.color.white));
    }

    /**
     * Rewrites the title with the given number and highlights the option whose minutes equal it; a
     * value that matches no case, such as 45, falls to default and no option is highlighted.
     */
    private void changeColorFromIndexSaved(int minute) {
        tvTitle.setText(String.format(getActivity().getString(R.string.fake_location_will_set), minute));

        tv10min.setTextColor(getActivity().getResources().getColor(R.color.text_hide));
        tv20min.setTextColor(getActivity().getResources().getColor(R.color.text_hide));
        tv30min.setTextColor(getActivity().getResources().getColor(R.color.text_hide));
        tv1hour.setTextColor(getActivity().getResources().getColor(R.color.text_hide));
        tv2hour.setTextColor(getActivity().getResources().getColor(R.color.text_hide));

        switch (minute) {
            case 10:
                tv10min.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                break;
            case 20:
                tv20min.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                break;
            case 30:
                tv30min.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                break;
            case 60:
                tv1hour.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                break;
            case 120:
                tv2hour.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                break;
            case 1000:
                tvUnlimitted.setTextColor(getActivity().getResources().getColor(android.R.color.white));
                break;
            default:
                break;
        }


    }


    @Override
    public void onClick(View view) {
        // Each timed option sets minutes, moves the highlight and puts the number in the title, so
        // OK always reports the last option tapped.
        switch (view.getId()) {
            case R.id.tv10min:
                minutes = 10;
                changeColorTextView(tv10min);
                tvTitle.setText(String.format(getActivity().getString(R.string.fake_location_will_set), minutes));
                break;
            case R.id.tv20min:
                minutes = 20;
                changeColorTextView(tv20min);
                tvTitle.setText(String.format(getActivity().getString(R.string.fake_location_will_set), minutes));
                break;
            case R.id.tv30min:
                minutes = 30;
                changeColorTextView(tv30min);
                tvTitle.setText(String.format(getActivity().getString(R.string.fake_location_will_set), minutes));
                break;
            case R.id.tv1hour:
                minutes = 60;
                changeColorTextView(tv1hour);
                tvTitle.setText(String.format(getActivity().getString(R.string.fake_location_will_set), minutes));
                break;
            case R.id.tv2hour:
                minutes = 120;
                changeColorTextView(tv2hour);
                tvTitle.setText(String.format(getActivity().getString(R.string.fake_location_will_set), minutes));
                break;
            case R.id.tvUnlimitted:
                // The title shows the unlimited text rather than the number, but 1000 is the value
                // passed to onSet.
                minutes = 1000;
                changeColorTextView(tvUnlimitted);
                tvTitle.setText(String.format(getActivity().getString(R.string.fake_location_will_set), getString(R.string.unlimitted)));
                break;
            case R.id.btnCancel:
                // The selected minutes are discarded; the listener only learns that the dialog
                // closed.
                dismiss();
                if (listenner != null) {
                    listenner.onClose();
                }
                break;
            case R.id.btnOK:
                // If no option was tapped, the value reported is the one loaded from preferences,
                // which is 10 on first use.
                dismiss();
                if (listenner != null) {
                    listenner.onSet(minutes);
                }
                break;
            default:
                break;
        }
    }
}
