/*
 * Shows a confirmation dialog as soon as the fragment's view is first created, and shows nothing
 * else of its own. Choosing Reset sends a fixed 14-byte frame through SendUtils and shows a toast.
 * Five seconds later it opens WelcomeActivity and ends the process. Choosing Cancel swaps this
 * fragment for KRV_home. The dialog cannot be closed any other way, so one of these two paths
 * runs, and the options menu's light_on item stays hidden while this fragment is active.
 */
package com.seldero.xz.seldero.fragment;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.WelcomeActivity;
import com.seldero.xz.seldero.util.SendUtils;

// default setting 页面
public class KRV_DefaultSetting extends Fragment {

    /**
     * Set from getActivity() in onCreate and used as the context for SendUtils, the dialog, the
     * toast and the restart intent.
     */
    private Context mContext;
    private View contentView;
    private SendUtils mSendUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Without this call onPrepareOptionsMenu is never invoked, so light_on would stay visible.
        setHasOptionsMenu(true);
        if (mContext == null) return;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached, so the layout is inflated and the dialog shown only once per
        // fragment instance, even if onCreateView runs again.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.fragment_krvdefaultsetting, null);
            mSendUtils = new SendUtils(mContext);
            showDefaultSettingDialog();
        }
        return contentView;
    }

    private void showDefaultSettingDialog() {
        // setCancelable(false) below means back or an outside tap does not close the dialog, so
        // the user must pick Reset or Cancel.
        new AlertDialog.Builder(mContext)
                .setTitle("Default setting")
                .setMessage("This will delete all settings from your light and reset to factory default.")
                .setPositiveButton("Reset", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // factory reset command frame: 0xee header, 0x08 command, 0xa0 trailer
                        mSendUtils.sendData(71,
                                new byte[]{(byte)0xee, 0x08,
                                (byte)0x01, 0x00, 0x00, 0x00, 0x00, 0  , 0 , 0, 0, 0, 0,(byte)0xa0});


                        // 5 seconds after the reset frame, posted so the UI thread is not held, it
                        // starts the welcome flow, which loads the light's data again, and kills
                        // this process.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Intent intent = new Intent(mContext, WelcomeActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    mContext.startActivity(intent);
                                    // This runs only if startActivity returns normally; an
                                    // exception from either call is caught and printed, and the
                                    // process is then left running.
                                    android.os.Process.killProcess(android.os.Process.myPid());
                                } catch (Exception e) {e.printStackTrace();
                                }
                            }
                        }, 5000);
                        // Shown while the light resets.
                        Toast.makeText(mContext, "Reset",Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Puts a new KRV_home in the second_activity container in place of this
                        // fragment; nothing is sent to the light on this path.
                        Fragment fragment = new KRV_home();
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        fragmentTransaction.replace(R.id.second_activity, fragment);
                        fragmentTransaction.commit();
                    }
                })
                .setCancelable(false)
                .show();

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.light_on).setVisible(false);
    }
}
