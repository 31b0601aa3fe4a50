/*
 * Provides the device settings screen: the light's name, which can be renamed, a fixed message
 * about updates, the version string and a factory reset. Renaming stores the name through
 * CommonUtils. The reset confirmation sends a reset frame, shows a toast and, 5 seconds later,
 * starts WelcomeActivity and ends the process. Cancelling that dialog replaces this fragment with
 * a new home page in the same container.
 */
package com.seldero.xz.seldero.part_1_fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.WelcomeActivity;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.SendUtils;

public class Fragment_Version extends Fragment {
    private Context mContext;
    private View contentView;
    private TextView textName;
    private EditText editText;
    private SendUtils mSendUtils;
    /**
     * Holds the home page created when the reset dialog is cancelled.
     */
    private Fragment fragment = null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getActivity();
        setHasOptionsMenu(true);
        if (mContext == null)
            return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(contentView == null){
            contentView = inflater.inflate(R.layout.fragment_version, null);
            // SendUtils is created once, together with the view; it is used only by the reset
            // dialog.
            mSendUtils = new SendUtils(mContext);
            initViews();
        }
        return contentView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.light_on).setVisible(false);
    }

    private void initViews(){
        textName = (TextView) contentView.findViewById(R.id.textName);
        // Shows the name stored by CommonUtils, which is the one set by showRenameDialog.
        textName.setText(CommonUtils.getLightName(mContext));

        LinearLayout lightName = (LinearLayout) contentView.findViewById(R.id.lightName);
        lightName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRenameDialog();
            }
        });

        LinearLayout checkUpdate = (LinearLayout) contentView.findViewById(R.id.checkUpdate);
        checkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "It's been the latest version.", Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout softVersion = (LinearLayout) contentView.findViewById(R.id.softVersion);
        softVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The version text is fixed in the string and is not read from the package.
                Toast.makeText(mContext, "Current version is V2.06E", Toast.LENGTH_SHORT).show();
            }
        });

        LinearLayout defaultsetting = (LinearLayout) contentView.findViewById(R.id.defaultsetting);
        defaultsetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDefaultDialog();
            }
        });

    }

    /**
     * Protected, so a subclass can return a different page to show after the reset dialog is
     * cancelled.
     */
    protected Fragment homePage() {
        return new Fragment_Home();
    }

    private void showRenameDialog(){
        // A new, empty EditText is created on each opening, so the field never shows the current
        // name.
        editText = new EditText(mContext);
        new AlertDialog.Builder(mContext).setTitle("Please input device name.")
                .setView(editText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = editText.getText().toString();
                // TextUtils.isEmpty is true for null and for a zero-length string, so a name of
                // only spaces is accepted. The dialog closes either way.
                if(!TextUtils.isEmpty(name)){
                    textName.setText(name);
                    // Stored so that the next initViews shows the new name.
                    CommonUtils.setLightName(mContext, name);
                }else{
                    Toast.makeText(mContext, "name can not be null", Toast.LENGTH_SHORT).show();
                }

            }
        }).setNegativeButton("Cancel", null).setCancelable(false).show();
    }

    private void showDefaultDialog(){
        new AlertDialog.Builder(mContext).setMessage("This will delete all settings from your light and reset to factory default.")
                .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Uses the same 0xEE ... 0xA0 framing as the schedule screens, with 0x08
                        // as its second byte and 0x01 in byte 2; all other bytes are zero.
                        byte[] data = new byte[]{
                                (byte) -18, 0x08, 0x01, 0x00, 0x00, 0x00,
                                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, (byte) -96
                        };

                        // Only sent; unlike the schedule frames, nothing is stored locally.
                        mSendUtils.sendData(71, data);
                        // Give the light time to reset, then restart the app; posted, so the UI
                        // thread goes on meanwhile and the toast below shows.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If creating the Intent or starting the activity throws,
                                    // killProcess is skipped and the error is only printed, so the
                                    // app keeps running.
                                    Intent i = new Intent(mContext, WelcomeActivity.class);
                                    // The welcome flow is started before the process is
                                    // killed, so the app comes back up and loads the
                                    // light's data after the reset.
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(i);
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 5000);

                        // Shown right away, before the 5000 ms delay runs out.
                        Toast.makeText(mContext, "Reset", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves this screen, because the home page replaces whatever
                        // is in this page's container. commit() is asynchronous, so the swap
                        // happens on a later pass of the main thread.
                        fragment = homePage();
                        FragmentManager fragmentManager = getFragmentManager();
                        FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
                        // getId() gives the id of the container this fragment was added to, so the
                        // home page takes its place there.
                        mFragmentTransaction.replace(getId(), fragment);
                        mFragmentTransaction.commit();
                    }
                }).setCancelable(false).show();
    }
}
