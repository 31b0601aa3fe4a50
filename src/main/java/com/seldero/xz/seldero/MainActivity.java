/*
 * Hosts the Fragment_* pages behind a navigation drawer: selectItem swaps the page in
 * content_frame, checks the drawer row, sets the title and closes the drawer. The drawer toggle's
 * callbacks switch the action bar between mDrawerTitle and the page title, then call
 * invalidateOptionsMenu, which re-runs onPrepareOptionsMenu. The light menu item flips isLightOn,
 * redraws its icon the same way and sends 41 or 42 through SendUtils. Drawer rows past the sixth
 * open a quit dialog instead of a page.
 */
package com.seldero.xz.seldero;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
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

import com.seldero.xz.seldero.part_1_fragment.Fragment_Auto;
import com.seldero.xz.seldero.part_1_fragment.Fragment_Home;
import com.seldero.xz.seldero.part_1_fragment.Fragment_Lunar;
import com.seldero.xz.seldero.part_1_fragment.Fragment_Manual;
import com.seldero.xz.seldero.part_1_fragment.Fragment_Thunder;
import com.seldero.xz.seldero.part_1_fragment.Fragment_Version;
import com.seldero.xz.seldero.util.CommonUtils;
import com.seldero.xz.seldero.util.SendUtils;

/**
 * style 0 的灯光：抽屉切换part_1_fragment里的页面
 */
public class MainActivity extends Activity {
    /**
     * Starts on; it picks both the menu icon and the code sent on the next tap.
     */
    private boolean isLightOn = true;

    private SendUtils mSendUtils;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mDrawerTitle;
    /**
     * The page being shown, used to restore its title when the drawer closes.
     */
    private int mPosition;
    private Menu mMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The drawer toggle draws its indicator in the up position enabled here, while the app
        // icon itself is hidden.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        getActionBar().setBackgroundDrawable(getBaseContext().getResources().getDrawable(R.color.green1));

        mSendUtils = new SendUtils(MainActivity.this);
        // Title shown while the drawer is open, saved before any page sets its own.
        mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mDrawerList.setAdapter(new ArrayAdapter<String>(MainActivity.this,
                R.layout.drawer_listitem, getResources().getStringArray(R.array.drawerList)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        // R.mipmap.action_settings is the indicator image; the open and close strings are its
        // accessibility descriptions.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.mipmap.action_settings, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(title(mPosition));
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };
        // Lets the toggle follow drawer slides and run the callbacks above.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Both CommonUtils flags are reset on every create, before the first page is shown.
        CommonUtils.setdataEnd(MainActivity.this, false);
        CommonUtils.setdataError(MainActivity.this, false);
        // Every create, recreation included, starts on the home page.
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
        // Re-run after each invalidateOptionsMenu, so the icon follows isLightOn.
        mMenu.findItem(R.id.light_on).setIcon(isLightOn ? R.drawable.light_off : R.drawable.light_off_red);
        return super.onPrepareOptionsMenu(mMenu);
    }

    /**
     * 点击Item切换不同的fragment
     */
    public void selectItem(int position) {
        // Stays null for unknown positions, so the current page is kept.
        Fragment fragment = null;
        switch (position) {
            case 0:
                fragment = new Fragment_Home();
                break;
            case 1:
                fragment = new Fragment_Manual();
                break;
            case 2:
                fragment = new Fragment_Auto();
                break;
            case 3:
                fragment = new Fragment_Thunder();
                break;
            case 4:
                fragment = new Fragment_Lunar();
                break;
            case 5:
                fragment = new Fragment_Version();
                break;
            default:
                // Any position from 6 up lands here; the list row and mPosition are still updated
                // below.
                showCloseDialog();
                break;
        }
        if (fragment != null) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.content_frame, fragment);
            transaction.commit();
        }
        mDrawerList.setItemChecked(position, true);
        mPosition = position;
        getActionBar().setTitle(title(position));
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /** The page's title; home's is the light's name, as Fragment_Home stores it when it is built. */
    private CharSequence title(int position) {
        return position == 0 ? CommonUtils.getLightName(this) : getResources().getStringArray(R.array.titleList)[position];
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home tap to open or close the drawer before any other item is
        // checked.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.light_on) {
            isLightOn = !isLightOn;
            invalidateOptionsMenu();
            // Sent after the flip: from the start state, the first tap turns isLightOn false and
            // sends 42.
            mSendUtils.sendData(isLightOn ? 41 : 42);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the indicator to the drawer state restored during onCreate.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * 控制wifi设备断开
     */
    private void showCloseDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle("Tips")
                .setMessage("Do you want to quit?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                        // Turns Wifi off, then ends the whole process rather than just this
                        // activity.
                        wifiManager.setWifiEnabled(false);
                        System.exit(0);
                    }
                })
                .setNegativeButton("cancel", null)
                .setCancelable(false)
                .show();
    }
}
