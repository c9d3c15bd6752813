/*
 * Shows a form for changing the account password, where the user types the old password, a new one
 * and a confirmation, and the change button checks them before anything is sent. Only when all
 * checks pass does it record the new password as a temporary setting through AppSettings, send a
 * CHANGE_PASSWORD request through CoreClient and close itself. The cancel button just closes the
 * dialog.
 */
package com.beldano.android.chessplanet.ui.dialog.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.CommonDialog;
import com.beldano.protocol.command.Request;

public class ChangePasswordDialog extends CommonDialog {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        cancelable = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle2(R.string.dialog_profile_change_password);

        View view = inflater.inflate(R.layout.dialog_change_password, container, false);
        final EditText oldPassword = (EditText) view.findViewById(R.id.password_change_old);
        final EditText newPassword = (EditText) view.findViewById(R.id.password_change_new);
        final EditText confirmPassword = (EditText) view.findViewById(R.id.password_change_confirm);

        view.findViewById(R.id.password_change_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        view.findViewById(R.id.password_change_change).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String oldPass = oldPassword.getText().toString();
                String newPass = newPassword.getText().toString();
                String confirm = confirmPassword.getText().toString();
                // The checks run in a fixed order and only the first failure is reported, so an
                // empty new password is rejected even when the old one is also wrong; the old
                // password is compared with the one AppSettings holds, and after any toast the
                // dialog stays open for another try.
                if(newPass.isEmpty()) {
                    Toast.makeText(getActivity(), R.string.field_error_invalid_password, Toast.LENGTH_SHORT).show();
                } else if (! oldPass.equals(AppSettings.getPassword(getActivity()))) {
                    Toast.makeText(getActivity(), R.string.dialog_profile_password_error_old, Toast.LENGTH_SHORT).show();
                } else if (! newPass.equals(confirm)) {
                    Toast.makeText(getActivity(), R.string.field_error_invalid_password_confirm, Toast.LENGTH_SHORT).show();
                } else {
                    // On success the new password is kept as a temporary value before the request
                    // goes out, with the old password carried as the payload and the new one as
                    // the text.
                    AppSettings.setTmpPassword(getActivity(), newPass);
                    CoreClient.sendRequest(getActivity(), Request.create(Request.RequestType.CHANGE_PASSWORD).setPayload(oldPass).setText(newPass));
                    dismiss();
                }
            }
        });
        return view;
    }
}
