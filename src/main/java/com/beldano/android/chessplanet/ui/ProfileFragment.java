/*
 * Edits the player's own profile. loadProfile shows a progress dialog and requests PROFILE_GET.
 * Message 69 then fills the form and the ignore list and dismisses that dialog. The submit button
 * rebuilds a PlayerProfile from every field and sends PROFILE_SET. Requests go through a static
 * CoreClient and dialog callbacks through a static DeferredHandler, both shared by all instances:
 * onResume attaches them to this fragment, and onPause sends id -8 and detaches the handler.
 * Results 101 and 102 remove an ignored login or request a player's finger data, which message 24
 * shows through DialogLauncher.
 */
package com.beldano.android.chessplanet.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.beldano.android.chessplanet.AppSettings;
import com.beldano.android.chessplanet.CoreClient;
import com.beldano.android.chessplanet.R;
import com.beldano.android.chessplanet.ui.dialog.DialogLauncher;
import com.beldano.android.chessplanet.ui.dialog.ProgressDialogFragment;
import com.beldano.android.chessplanet.ui.dialog.WelcomeDialog;
import com.beldano.android.chessplanet.ui.dialog.profile.ChangePasswordDialog;
import com.beldano.android.chessplanet.ui.dialog.profile.IgnoreListDialog;
import com.beldano.android.ui.BaseFragment;
import com.beldano.android.ui.DeferredHandler;
import com.beldano.android.util.NumberUtils;
import com.beldano.c.model.OnlinePlayer;
import com.beldano.c.model.PlayerProfile;
import com.beldano.c.model.TitleLevel;
import com.beldano.protocol.command.Request;
import com.beldano.protocol.command.Request.RequestType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Allows to change user's personal data, e.g. name, location, email, etc.
 */
public class ProfileFragment extends BaseFragment {
    /**
     * Static, so every ProfileFragment instance shares this one client. The id -8 links the finger
     * request, clearPending, attachAndSend and sendCommand on it.
     */
    protected static CoreClient session = new CoreClient();
    /**
     * Handler given to IgnoreListDialog. It is attached in onResume and detached in onPause.
     */
    protected static DeferredHandler dialogHelper = new DeferredHandler();

    /**
     * Last profile passed to fillForm. The submit handler falls back to its birthday fields when
     * the typed date cannot be parsed.
     */
    private PlayerProfile ownInfo;
    private EditText firstNameField, midNameField, lastNameField, birthdateField, cityField, countryField, fideRatingField,
                     publicEmailField, privateEmailField, aboutField, hobbiesField, clubField;
    private CheckBox showNameCheck, showBirthdateCheck, showLocationCheck, showChessTitleCheck;
    private Spinner chessTitleSpinner;
    /**
     * Logins from the last message 69. The ignore-list dialog is built from this list when it is
     * created.
     */
    private final ArrayList<String> ignoreList = new ArrayList<>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_profile;
    }


    @Override
    public DialogFragment createDialog(String tag, Bundle args){
        if("profile_welcome".equals(tag)){
            // 64 is 0x40, the tutorial bit tested in onCreate.
            return WelcomeDialog.newInstance(64, getString(R.string.welcome_tutorial_profile));
        } else if("profile_loading".equals(tag)){
            return new ProgressDialogFragment()
                    .setMessage(getString(R.string.common_loading));
        } else if("profile_change_password".equals(tag)){
            return new ChangePasswordDialog();
        } else if("profile_ignore_list".equals(tag)){
            return IgnoreListDialog.newInstance(ignoreList).setHandler(dialogHelper);
        } else {
            return super.createDialog(tag, args);
        }
    }

    public void loadProfile(){
        // The progress dialog stays until fillForm dismisses it, which happens only when message
        // 69 arrives.
        showDialogByTagNoArgs("profile_loading");
        session.attach(Request.create(RequestType.PROFILE_GET));
    }

    @Override
    protected void onResultReceived(int requester, Bundle data) {
        // The parent sees every result first, and requesters other than 101 and 102 get no further
        // handling here.
        super.onResultReceived(requester, data);
        switch (requester){
            case 101:
                String command = data.getString("login");
                // A null login is skipped. Otherwise the login is sent as the text of an
                // IGNORE_REMOVE request.
                if(command!= null) session.attach(Request.create(RequestType.IGNORE_REMOVE).setText(command));
                break;
            case 102:
                String profile = data.getString("login");
                // Tagged -8, the same id used with session in onCreate, onResume and onPause.
                if(profile != null) session.attach(Request.create(RequestType.PLAYERS_FINGER).setText(profile).setId(-8));
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(android.os.Message msg){
        switch (msg.what){
            case 69:
                PlayerProfile own_info = (PlayerProfile) msg.getData().getSerializable("own_info");
                @SuppressWarnings("unchecked")
                ArrayList<String> ignore_list = (ArrayList<String>) msg.getData().getSerializable("ignore_list");
                // The form is filled before the ignore list is updated. The new logins are copied
                // into the existing list object rather than replacing it.
                fillForm(own_info);
                this.ignoreList.clear();
                this.ignoreList.addAll(ignore_list);
                break;
            case 44:
                Toast.makeText(getContext(), getString(R.string.profile_info_set), Toast.LENGTH_LONG).show();
                break;
            case 70:
                // An arg1 of 0 shows the success toast and copies the temporary password from
                // AppSettings into the stored password. Any other value shows the old-password
                // error and leaves the stored password unchanged.
                if(msg.arg1 == 0){
                    Toast.makeText(getContext(), getString(R.string.dialog_profile_password_success), Toast.LENGTH_SHORT).show();
                    AppSettings.setPassword(getContext(), AppSettings.getTmpPassword(getContext()));
                } else{
                    Toast.makeText(getContext(), getString(R.string.dialog_profile_password_error_old), Toast.LENGTH_SHORT).show();
                }
                break;
            case 24:
                OnlinePlayer info = (OnlinePlayer) msg.getData().getSerializable("finger_data");
                // Both flags come from string comparisons: "add_friend" and "follow_player" give
                // true, and any other value gives false. logon_rights is passed through unchanged.
                boolean add_friend = msg.getData().getString("is_friend").equals("add_friend");
                boolean to_follow = msg.getData().getString("is_followed").equals("follow_player");
                int logon_rights = msg.getData().getInt("logon_rights");
                DialogLauncher.showPlayerProfile(this, info, add_friend, to_follow, logon_rights);
                break;
            default:
                super.onMessage(msg);
        }
    }

    @Override
    protected void onLayoutReady(View view, Bundle savedInstanceState) {
        super.onLayoutReady(view, savedInstanceState);
        firstNameField = (EditText) view.findViewById(R.id.profile_fragment_edittext_first_name);
        midNameField = (EditText) view.findViewById(R.id.profile_fragment_edittext_mid_name);
        lastNameField = (EditText) view.findViewById(R.id.profile_fragment_edittext_last_name);
        showNameCheck = (CheckBox) view.findViewById(R.id.profile_fragment_checkbox_show_name);
        birthdateField = (EditText) view.findViewById(R.id.profile_fragment_edittext_birthdate);
        showBirthdateCheck = (CheckBox) view.findViewById(R.id.profile_fragment_checkbox_show_birthdate);
        cityField = (EditText) view.findViewById(R.id.profile_fragment_edittext_city);
        countryField = (EditText) view.findViewById(R.id.profile_fragment_edittext_country);
        showLocationCheck = (CheckBox) view.findViewById(R.id.profile_fragment_checkbox_show_location);
        chessTitleSpinner = (Spinner) view.findViewById(R.id.profile_fragment_spinner_chess_title);
        showChessTitleCheck = (CheckBox) view.findViewById(R.id.profile_fragment_checkbox_show_chess_title);
        fideRatingField = (EditText) view.findViewById(R.id.profile_fragment_edittext_fide_rating);
        privateEmailField = (EditText) view.findViewById(R.id.profile_fragment_edittext_private_email);
        publicEmailField = (EditText) view.findViewById(R.id.profile_fragment_edittext_public_email);
        aboutField = (EditText) view.findViewById(R.id.profile_fragment_edittext_about);
        hobbiesField = (EditText) view.findViewById(R.id.profile_fragment_edittext_hobbies);
        clubField = (EditText) view.findViewById(R.id.profile_fragment_edittext_club);
        view.findViewById(R.id.profile_fragment_button_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh PlayerProfile is built from the current values of all fields and sent
                // whole, so edited and untouched fields alike are sent.
                PlayerProfile userProfile = new PlayerProfile();

                userProfile.firstName = firstNameField.getText().toString();
                userProfile.secondName = midNameField.getText().toString();
                userProfile.lastName = lastNameField.getText().toString();
                userProfile.nameVisible = showNameCheck.isChecked();

                try {
                    // SimpleDateFormat is lenient by default, so "5.3.1990" parses as 5 March 1990
                    // and "32.01.2000" rolls over to 1 February 2000. Text that fails to parse,
                    // such as an empty field, keeps the birthday and hasBirthday values from
                    // ownInfo.
                    userProfile.birthday = new SimpleDateFormat("dd.MM.yyyy").parse(birthdateField.getText().toString());
                    userProfile.hasBirthday = true;
                } catch (ParseException e) {
                    userProfile.birthday= ownInfo.birthday;
                    userProfile.hasBirthday = ownInfo.hasBirthday;
                    e.printStackTrace();
                }

                userProfile.birthdateVisible = showBirthdateCheck.isChecked();
                userProfile.city = cityField.getText().toString();
                userProfile.country = countryField.getText().toString();
                userProfile.addressVisible = showLocationCheck.isChecked();
                chessTitleSpinner.getSelectedItemPosition();
                // The spinner position indexes TitleLevel.values(), the inverse of fillForm's
                // ordinal() selection, so the spinner rows must follow the enum order.
                userProfile.level = TitleLevel.values()[chessTitleSpinner.getSelectedItemPosition()];
                // Text that is not a number is parsed with 0 passed as the fallback value.
                userProfile.fideRating = NumberUtils.parseIntOrDefault(fideRatingField.getText().toString(), 0);
                userProfile.titlesVisible = showChessTitleCheck.isChecked();
                // The public field maps to email and the private field to email2, the same mapping
                // fillForm uses in the other direction.
                userProfile.email = publicEmailField.getText().toString();
                userProfile.email2 = privateEmailField.getText().toString();
                userProfile.club = clubField.getText().toString();
                userProfile.hobbies = hobbiesField.getText().toString();
                userProfile.details = aboutField.getText().toString();
                session.attach(Request.create(RequestType.PROFILE_SET).setPayload(userProfile));
            }
        });
        view.findViewById(R.id.profile_fragment_button_change_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogByTagNoArgs("profile_change_password");
            }
        });
        view.findViewById(R.id.profile_fragment_button_ignorelist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogByTagNoArgs("profile_ignore_list");
            }
        });
        // The profile is requested only after every view is bound, because the reply is written
        // into these views by fillForm.
        loadProfile();
    }

    protected void fillForm(PlayerProfile own_info) {
        this.ownInfo = own_info;
        firstNameField.setText(own_info.firstName);
        midNameField.setText(own_info.secondName);
        lastNameField.setText(own_info.lastName);
        showNameCheck.setChecked(own_info.nameVisible);
        // Without a birthday the date field is left holding whatever text it already had.
        if(own_info.hasBirthday){
            Calendar birthday = new GregorianCalendar();
            birthday.setTime(own_info.birthday);
            String date = String.valueOf(birthday.get(Calendar.DAY_OF_MONTH));
            // Calendar.MONTH is zero-based, hence the +1. No zero padding is added, so 5 March
            // 1990 becomes "5.3.1990", which the submit parser still accepts.
            String month = String.valueOf(birthday.get(Calendar.MONTH) + 1);
            String year = String.valueOf(birthday.get(Calendar.YEAR));
            birthdateField.setText(date + "." + month + "." + year);
        }
        showBirthdateCheck.setChecked(own_info.birthdateVisible);
        cityField.setText(own_info.city);
        countryField.setText(own_info.country);
        showLocationCheck.setChecked(own_info.addressVisible);
        chessTitleSpinner.setSelection(own_info.level.ordinal());
        fideRatingField.setText(String.valueOf(own_info.fideRating));
        showChessTitleCheck.setChecked(own_info.titlesVisible);
        privateEmailField.setText(own_info.email2);
        publicEmailField.setText(own_info.email);
        clubField.setText(own_info.club);
        hobbiesField.setText(own_info.hobbies);
        aboutField.setText(own_info.details);
        dismissByTag("profile_loading");
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Pending work under id -8 for this fragment is cleared before the tutorial check.
        session.clearPending(-8, this);
        if ((AppSettings.getShowTutorial(getContext()) & 0x40) != 0)
            showDialogByTagNoArgs("profile_welcome");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPause(){
        // Sends work held under id -8 and stops dialog callbacks while paused. onResume reattaches
        // both.
        session.sendCommand(-8);
        dialogHelper.detach();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        session.attachAndSend(-8, this);
        dialogHelper.attach(this);
    }
}
