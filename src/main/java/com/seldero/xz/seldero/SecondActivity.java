/*
 * Hosts the plant-light control screen: a navigation drawer whose rows swap fragments into the
 * main container, and an action-bar button that switches the light on or off by sending a code
 * through SendUtils. onCreate builds the drawer and its toggle, then calls selectItem(0) so the
 * home fragment and its title appear first. selectItem handles the fragment swap, the checked
 * drawer row and the title through the overridden setTitle(int). The light state lives in
 * isLightOn and is copied into the menu icon each time the menu is prepared. Position 7 opens a
 * quit dialog that turns Wi-Fi off and ends the process.
 */
package com.seldero.xz.seldero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.seldero.xz.seldero.fragment.KRV_Auto;
import com.seldero.xz.seldero.fragment.KRV_DefaultSetting;
import com.seldero.xz.seldero.fragment.KRV_Lunar;
import com.seldero.xz.seldero.fragment.KRV_Manual;
import com.seldero.xz.seldero.fragment.KRV_Thunder;
import com.seldero.xz.seldero.fragment.KRV_Version;
import com.seldero.xz.seldero.fragment.KRV_home;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.SendUtils;
import com.seldero.xz.seldero.util.WifiUtils;

import java.util.ArrayList;

public class SecondActivity extends Activity {
	private static String TAG = "SecondActivity";
    /**
     * Starts true, so the first menu preparation shows the light_off icon and the first tap on the
     * light button sends the off code.
     */
    private boolean isLightOn = true;

    private WifiUtils mWifiUtils;
    private SendUtils mSendUtils;
    private String deviceName;
    private IntentFilter wifiIntentFilter;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private String[] mDrawerListTitles;
    private ArrayList<String> mTitleList;
    /**
     * Set in onPrepareOptionsMenu and used by onOptionsItemSelected to swap the icon, so it is
     * only valid once the menu has been prepared at least once.
     */
    private Menu mMenu;
    /**
     * Holds the last fragment chosen by selectItem; a position that reaches the default case
     * leaves the previous value here.
     */
    private Fragment fragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setTitle("Plant Light");
        getActionBar().setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.color.green1));

        wifiIntentFilter = new IntentFilter();
        wifiIntentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);

        mWifiUtils = new WifiUtils(SecondActivity.this);
        mSendUtils = new SendUtils(SecondActivity.this);
        // Both titles start as the activity label. mDrawerTitle keeps it for while the drawer is
        // open, and setTitle(int) replaces mTitle with the page name.
        mTitle = mDrawerTitle = getTitle();
        mDrawerListTitles = getResources().getStringArray(
                R.array.drawerList2);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);
        mDrawerList.setAdapter(new ArrayAdapter<String>(SecondActivity.this,
                R.layout.drawer_listitem, mDrawerListTitles));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        // The toggle switches the action-bar title between the page name and the drawer title, and
        // invalidates the options menu so onPrepareOptionsMenu runs again and redraws the light
        // icon.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.mipmap.action_settings, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {

                getActionBar().setTitle(mTitle);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {

                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };
        // The toggle must exist before it is registered as the drawer listener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Clears both stored CommonUtils flags, so every page opened from this screen starts with
        // them false.
        CommonUtils.setdataEnd(SecondActivity.this, false);
        CommonUtils.setdataError(SecondActivity.this, false);
        // Position 0 loads KRV_home and its title, so the screen has content before the drawer is
        // ever opened.
        selectItem(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.second, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mMenu = menu;
        // True shows light_off and false shows light_off_red, the same icons onOptionsItemSelected
        // sets directly; repeating it here restores the right icon whenever the menu is rebuilt,
        // such as after the drawer opens or closes.
        mMenu.findItem(R.id.light_on).setIcon(isLightOn ? R.drawable.light_off : R.drawable.light_off_red);
        mMenu.findItem(R.id.light_on).setVisible(true);
        return super.onPrepareOptionsMenu(mMenu);
    }

    /**
     * 点击Item切换不同的fragment
     *
     * @param position
     */
    public void selectItem(int position) {
        // Positions 0 to 6 each create a new fragment instance; 7 opens the quit dialog instead of
        // a page.
        switch (position) {
            case 0:
                fragment = new KRV_home();
                break;
            case 1:
                fragment = new KRV_Manual();
                break;
            case 2:
                fragment = new KRV_Auto();
                break;
            case 3:
                fragment = new KRV_Thunder();
                break;
            case 4:
                fragment = new KRV_Lunar();
                break;
            case 5:
                fragment = new KRV_Version();
                break;
            case 6:
                fragment = new KRV_DefaultSetting();
                break;
            case 7:
                // Clearing the field skips the transaction below, so the current page stays behind
                // the dialog while the checked row and the title still move to position 7.
                fragment = null;
                showCloseDialog();
                break;
            default:
                break;
        }
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // replace removes the fragment currently in the container and adds the new one;
            // without addToBackStack, back does not return to the earlier page.
            transaction.replace(R.id.second_activity, fragment);
            transaction.commit();
        }
        mDrawerList.setItemChecked(position, true);

        // Calls the overridden setTitle(int), which treats the value as an index into its title
        // list, not as a resource id.
        setTitle(position);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public void setTitle(int position) {
        // Overrides Activity.setTitle(int), so the argument is a drawer position. The list is
        // rebuilt on every call, so index 0 always reflects the current light name from
        // CommonUtils; for example position 3 gives the thunder string and 7 the app name. A
        // position outside 0 to 7 makes get throw IndexOutOfBoundsException.
        mTitleList = new ArrayList<String>();
        mTitleList.add(CommonUtils.getLightName2(SecondActivity.this));
        mTitleList.add("Manual mode setting");
        mTitleList.add("Auto mode setting");
        mTitleList.add(getResources().getString(R.string.thunder));
        mTitleList.add(getResources().getString(R.string.lunar));
        mTitleList.add("Verson");
        mTitleList.add("DefaultSetting");
        mTitleList.add(getResources().getString(R.string.app_name));
        mTitle = mTitleList.get(position);
        getActionBar().setTitle(mTitle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Read before the toggle handles the item, so the light button knows whether the drawer
        // was open at the moment of the tap.
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        // The toggle consumes the home button and opens or closes the drawer; every other item
        // falls through to the switch.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }


        switch (item.getItemId()) {
            case R.id.light_on:
                // With the drawer open the light button only closes it: no code is sent and
                // isLightOn keeps its value.
                if (drawerOpen) {
                    mDrawerLayout.closeDrawers();
                } else {
                    if (isLightOn) {
                        // 关闭灯

                        isLightOn = false;
                        mMenu.findItem(R.id.light_on).setIcon(R.drawable.light_off_red);
                        // 42 is sent when switching off and 41 when switching on; isLightOn and
                        // the icon change before the send.
                        mSendUtils.sendData(42);
                    } else {
                        // 打开灯光
                        isLightOn = true;
                        mMenu.findItem(R.id.light_on).setIcon(R.drawable.light_off);
                        mSendUtils.sendData(41);
                    }
                }

                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the saved state is restored, so the drawer indicator matches whether the
        // drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the new configuration to the toggle so its indicator is updated.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Non-cancelable prompt whose only button ends the whole process with System.exit(0), not just
     * this activity.
     */
    private void showOpenWifiDialog() {
        new AlertDialog.Builder(SecondActivity.this)
                .setTitle("Tips")
                .setMessage("Please connect the device first!")

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.exit(0);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Sends each drawer row tap to selectItem with that row's position.
     */
    private class DrawerItemClickListener implements
            ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            selectItem(position);
        }

    }

    /**
     * 控制wifi设备断开
     */
    private void showCloseDialog() {
        // Non-cancelable, so a button must be chosen. OK turns Wi-Fi off through WifiManager and
        // then ends the process; cancel only dismisses, leaving the current page shown and row 7
        // checked.
        new AlertDialog.Builder(SecondActivity.this)
                .setTitle("Tips")
                .setMessage("Do you want to quit?")

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        wifiManager.setWifiEnabled(false);
                        System.exit(0);
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

}
