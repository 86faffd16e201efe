/*
 * Lets the user enter an auth code, register it through RegisterManager, and keep a copy of the
 * resulting auth code file so the field can be prefilled next time. Both the login button and the
 * keyboard action run the same empty check and then call register. On success the auth code file
 * from Reg is copied to the working directory, and the hosting activity is told, if it implements
 * RegisterResultCallback. The field is filled from that copy when the view is built, and again
 * after the storage permission request succeeds.
 */
package com.rentevio.smartclass.teaapp;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.rentevio.common.utils.FileUtil;
import com.rentevio.reg.Reg;
import com.rentevio.smartclass.BaseFragment;
import com.rentevio.smartclass.RegisterManager;

import java.io.File;

public class RegisterFragment extends BaseFragment {
    private EditText editText;
    /**
     * Local copy of the auth code in the app working directory, written after a successful
     * registration and read back by initEditTextContent to prefill the field.
     */
    private final File acFile = new File(App.getWorkingDirectory(), ".ac.dat");

    public RegisterFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        editText = view.findViewById(R.id.editText);

        view.findViewById(R.id.login).setOnClickListener(v -> {
            String code = editText.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                editText.setError(getString(R.string.toast_invalid_auth_code));
            } else {
                register(v, code);
            }
        });

        // Returning true consumes every editor action, empty or not, so the keyboard action never
        // falls through to default handling.
        editText.setOnEditorActionListener((v, actionId, event) -> {
            String code = editText.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                editText.setError(getString(R.string.toast_invalid_auth_code));
            } else {
                register(v, code);
            }
            return true;
        });

        view.findViewById(R.id.back).setOnClickListener(v -> back());

        initEditTextContent();

        return view;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only results for request code 5 are handled here; other codes pass through to the
        // superclass alone.
        if (requestCode == 5) {
            for (int i = 0; i < grantResults.length; i++) {
                // A single denied WRITE_EXTERNAL_STORAGE entry is enough to close the activity,
                // and the return skips reloading the field.
                if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(editText.getContext(), R.string.controller__toast_write_permission_denied, Toast.LENGTH_SHORT).show();
                    back();
                    return;
                }
            }
            // Reached when nothing was denied, including an empty result array, so the saved code
            // is read again now that storage may be reachable.
            initEditTextContent();
        }
    }

    /**
     * If the backup file cannot be read (file2Bytes returns null) the field is left as it is;
     * otherwise its bytes are decoded with the platform charset.
     */
    private void initEditTextContent() {
        byte[] data = FileUtil.file2Bytes(acFile);
        if (data != null) {
            String code = new String(data);
            // The update is posted to the EditText so it runs after the view is laid out, which
            // lets focus and the select-all take effect and lets the user type over the old code
            // at once.
            editText.post(() -> {
                editText.setText(code);
                editText.requestFocus();
                editText.selectAll();
            });
        }
    }

    private void back() {
        FragmentActivity fa = getActivity();
        if (fa != null) {
            fa.finish();
        }
    }

    private void register(final View view, String code) {
        RegisterManager.getInstance(null).register(code, new RegisterManager.Callback() {
            @Override
            public void onSuccess() {
                // The callback may arrive off the main thread, so the toast, the file copy and the
                // activity notification are all posted to the button's view.
                view.post(() -> {
                    Context context = view.getContext();
                    Toast.makeText(context, R.string.toast_register_successfully, Toast.LENGTH_LONG).show();

                    // The copy only happens if Reg produced an auth code file, and only if the
                    // backup directory exists or can be created; a failed copy still reports
                    // success.
                    File acFile = Reg.getAuthCodeFile(context);
                    if (acFile.exists()) {
                        File bakFile = RegisterFragment.this.acFile;
                        File bakDir = bakFile.getParentFile();
                        if (bakDir != null) {
                            if (bakDir.exists() || bakDir.mkdirs()) {
                                FileUtil.copyFileTo(acFile, bakFile);
                            }
                        }
                    }

                    notifyRegisterSuccess();
                });
            }

            @Override
            public void onFail(RegisterManager.Error error) {
                view.post(() -> {
                    // Failures only show the error message; the field keeps its text so the user
                    // can correct it and retry.
                    Toast.makeText(view.getContext(), error.getMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * Hosts that do not implement RegisterResultCallback, or a fragment already detached
     * (getActivity returns null), get no notification.
     */
    private void notifyRegisterSuccess() {
        FragmentActivity activity = getActivity();
        if (activity instanceof RegisterResultCallback) {
            ((RegisterResultCallback) activity).onRegisterSuccess();
        }
    }

    interface RegisterResultCallback {
        void onRegisterSuccess();
    }
}
