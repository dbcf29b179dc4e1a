/*
 * Generic alert fragment whose title, message and button labels are string resource ids carried in
 * its arguments, which the nested Builder fills in. Button clicks and cancellation go to the host
 * activity through Callback, with the stored request code and a result: 1 for positive, 2 for
 * negative, 0 for cancel. If the activity does not implement Callback, results are dropped.
 */
package com.sollenia.android.calendar.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class SimpleDialogFragment extends DialogFragment {
    private Callback callback;
    private int requestCode;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callback) {
            callback = (Callback) activity;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments containing requestCode, which Builder.create() always supplies. A
        // fragment made without arguments would fail here.
        requestCode = getArguments().getInt("requestCode");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle arguments = getArguments();
        // Each part is added only when its key was set in the Builder, so a dialog can leave out
        // the title, the message or either button.
        if (arguments.containsKey("titleId")) {
            builder.setTitle(arguments.getInt("titleId"));
        }
        if (arguments.containsKey("messageId")) {
            builder.setMessage(arguments.getInt("messageId"));
        }
        if (arguments.containsKey("positiveButtonTextId")) {
            builder.setPositiveButton(arguments.getInt("positiveButtonTextId"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyResult(1);
                }
            });
        }
        if (arguments.containsKey("negativeButtonTextId")) {
            builder.setNegativeButton(arguments.getInt("negativeButtonTextId"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyResult(2);
                }
            });
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling, for example with Back, is reported as result 0, separate from the two button
        // results.
        notifyResult(0);
    }

    private void notifyResult(int which) {
        if (callback != null) {
            callback.onResult(requestCode, which);
        }
    }

    public interface Callback {
        void onResult(int requestCode, int which);
    }

    public static class Builder {
        /**
         * The constructor always writes requestCode, so any fragment made by create() has it; the
         * setters add only the keys that onCreateDialog() checks for.
         */
        private Bundle args = new Bundle();

        public Builder(int requestCode) {
            args.putInt("requestCode", requestCode);
        }

        public DialogFragment create() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Each setter stores a resource id under its argument key and returns this, so calls can
         * be chained.
         */
        public Builder setMessage(int messageId) {
            args.putInt("messageId", messageId);
            return this;
        }

        public Builder setTitle(int titleId) {
            args.putInt("titleId", titleId);
            return this;
        }

        public Builder setPositiveButton(int buttonTextId) {
            args.putInt("positiveButtonTextId", buttonTextId);
            return this;
        }

        public Builder setNegativeButton(int buttonTextId) {
            args.putInt("negativeButtonTextId", buttonTextId);
            return this;
        }
    }
}
