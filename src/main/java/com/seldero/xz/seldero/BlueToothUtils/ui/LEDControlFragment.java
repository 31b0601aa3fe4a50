/*
 * Shows one row per lighting group and lets the user set each group to off, on or timed mode,
 * change its brightness and its begin and end times, rename it, add new groups and choose which
 * lights belong to it. Each row's listeners read the row index back from a hidden text view and
 * use it to index parallel fixed-size arrays that hold the group id, mode, widgets and blink
 * timers. Changes to mode, slider or time build an 8-byte frame and send it to the group id
 * through DataModelApi.sendData. Times, brightness and mode are kept in SharedPreferences files
 * whose names carry the row index. Membership edits go through the hosting activity, which must
 * implement DeviceController and be attached before onCreateView runs; its later replies come back
 * through the listener methods, which hide the shared progress dialog and clear device attention.
 */
package com.seldero.xz.seldero.BlueToothUtils.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.csr.mesh.DataModelApi;
import com.seldero.xz.seldero.BlueToothUtils.DeviceAdapter;
import com.seldero.xz.seldero.BlueToothUtils.DeviceController;
import com.seldero.xz.seldero.BlueToothUtils.DevicesComparator;
import com.seldero.xz.seldero.BlueToothUtils.entities.Device;
import com.seldero.xz.seldero.BlueToothUtils.entities.SingleDevice;
import com.seldero.xz.seldero.BlueToothUtils.listeners.DataListener;
import com.seldero.xz.seldero.BlueToothUtils.listeners.GroupListener;
import com.seldero.xz.seldero.BlueToothUtils.listeners.InfoListener;
import com.seldero.xz.seldero.BlueToothUtils.listeners.RemovedListener;
import com.seldero.xz.seldero.R;
import com.seldero.xz.seldero.util.CommonUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives the controller's group, info, removal and data callbacks for the requests it makes. It
 * is also the GroupListener handed to setDeviceGroups, so a membership change ends in
 * groupsUpdated.
 */
public class LEDControlFragment extends Fragment implements GroupListener,
	InfoListener, RemovedListener, DataListener {

    public static final String TAG = "LEDControlFragment";

    // Device Controller Interface
    private DeviceController mController = null;
    private DeviceAdapter mDeviceListAdapter;
    private Spinner mDeviceSpinner = null;

    private HSVCircle mColorWheel = null;
    private Switch mPowerSwitch = null;
    private SeekBar mBrightSlider = null;
    private TextView markid;
    private int flag = 0;
    // Context of the application
    private Context mContext = null;

    private View contentView;
    private LinearLayout mContainGroupLayout;
    private TextView mGroupNameTxv;
    /**
     * Number of non-default groups, which is also how many rows should exist; newGroup raises it
     * before adding a row.
     */
    private int groupNumber;
    /**
     * Index the next addView call takes; it advances only after that row's arrays are filled.
     */
    private int rowCount = 0;
    /**
     * Maps a row index to the mesh id of that row's group; a row index of 50 or more would throw
     * ArrayIndexOutOfBoundsException here and in every other per-row array.
     */
    private int[] mgroupsId = new int[50];
    // progress dialog
    private ProgressDialog mProgress = null;
    /**
     * Id of the device whose attention is currently on, or 0 when none is, so
     * disableDeviceAttention knows what to switch off.
     */
    private int mAttentionId;


    /**
     * Set to 1 in onCreate and onStart and to 0 in onStop; the blink handlers change nothing while
     * it is 0.
     */
    private int fragmnetFlag = 0;
    /**
     * Always this fragment, kept so the anonymous dialog code can pass it to setDeviceGroups as
     * the GroupListener.
     */
    private Fragment mMainFragment;

    // Bluetooth lib related variables
    private boolean mEnableEvents = true;
    private boolean mEnablePowerSwitchEvent = true;
    private Device mSelectedDevice = null;
    private int mDeviceId;
    public ArrayList<Integer> groupMembership = new ArrayList<Integer>();

    /**
     * Fetched again and sorted with DevicesComparator before every index-based read, so a position
     * in this list matches a position in the dialog lists.
     */
    private List<Device> lights;
    /**
     * Names and check states backing the membership dialog, sized once in loadDevices from the
     * light count at that time.
     */
    private String[] mLightName;
    private boolean[] mLigthsState;

    /**
     * True while a row is on or in timer mode; the time picker sends only when this is set and the
     * row is in timer mode.
     */
    private boolean[] isChecked = new boolean[50];
    /**
     * Current mode of each row, written by the switch listeners and saved under
     * "BlueToothGroupState" plus the row index.
     */
    private int[] groupSwitch_state = new int[50] ;

    /**
     * Pairs a device id with a list of group ids for a pending membership update.
     */
    private class GroupList {
	public GroupList( int deviceId )
	{
	    this.deviceId = deviceId;
	}
	public int deviceId;
	public ArrayList<Integer> groupMembership = new ArrayList<Integer>();
    }

    /**
     * Pending membership updates, drained from index 0 by updateLight, one at a time.
     */
    private SparseArray<GroupList> mModifiedGroups = new SparseArray<GroupList>();
    /**
     * Entry that sendGroupUpdate compares against the current membership.
     */
    private GroupList mEditGroupList = null;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
	super.onCreate(savedInstanceState);
	// The attaching activity is the context used for preferences, inflating and dialogs.
	mContext = getActivity();

	fragmnetFlag = 1;
	mMainFragment = this;

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState )
    {

	// The view tree is built only once; later calls return the cached tree, so rows are not added
	// a second time.
	if (contentView == null) {
	    contentView = inflater.inflate( R.layout.bluetooth_led_control_fragment,container, false );

	    // Single progress dialog reused by showProgress and hideProgress for every request.
	    mProgress = new ProgressDialog(getActivity());
	    initial();

	    // Runs after initial() because addView needs mContainGroupLayout and
	    // linearLayoutSwitchWeight to be set.
	    loadDevices();
	}


	return contentView;

    }

    /**
     * Looks up the group container, wires the add button to newGroup, and computes the layout
     * weight addView uses for narrow screens.
     */
    void initial() {

	mContainGroupLayout = (LinearLayout) contentView.findViewById(R.id.contain_groupLayout);

	textBtnadd = (TextView)contentView.findViewById(R.id.BTgroupAdd);
	textBtnadd.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		newGroup();
		contentView.invalidate();
	    }
	});

	// derive the switch layout weight from the screen width in dp
	WindowManager wm = getActivity().getWindowManager();
	// Pixel width divided by density gives the width in dp; for example, 1080 px at density 3.0
	// gives 360 dp.
	int width = wm.getDefaultDisplay().getWidth();
	DisplayMetrics metric = new DisplayMetrics();
	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
	float density = metric.density;
	// A 360 dp screen gives (360 - 320) / 100 = 0.4, and a 320 dp screen gives 0; addView narrows
	// the time layouts when the result is below 0.1.
	linearLayoutSwitchWeight = (width / density - 320.0f) / 100.0f;

    }
    /**
     * Stays 1 until initial() runs, which keeps the wide layout.
     */
    private float linearLayoutSwitchWeight = 1;
    private TextView textBtnadd;

    /**
     * Posts message Id to handler[Id] every 300 ms, starting after 1 ms; handler[Id] must already
     * exist, otherwise the timer thread fails on its first tick.
     */
    public void startFlicker(final int Id){

	timer[Id] = new Timer();
	final TimerTask task = new TimerTask() {

	    @Override
	    public void run() {
		handler[Id].sendEmptyMessage( Id);

	    }
	};
	timer[Id].schedule(task, 1, 300);
    }

    /**
     * One blink timer, handler and task per row; a cancelled Timer cannot schedule again, so each
     * new blink gets a new Timer.
     */
    private Timer[] timer = new Timer[50];
    private Handler[] handler = new Handler[50];
    private TimerTask[] task = new TimerTask[50];
    /**
     * Blink phase per row: each tick flips it, and the timer icon is drawn only on the ticks that
     * clear it.
     */
    private boolean[] change = new boolean[50];

    /**
     * Per-row widget references filled by addView at the row's index, so any method given a row
     * index can reach that row's views.
     */
    private String[] mGroupName = new String[50];
    private TextView[] mGroupNameTextView = new TextView[50];
    private TextView[] mGroupSettingTextView = new TextView[50];
    private RadioButton[] mGroupSwitch_off = new RadioButton[50];
    private RadioButton[] mGroupSwitch_on = new RadioButton[50];
    private RadioButton[] mGroupSwitch_timer = new RadioButton[50];
    private TextView[] mBeginTime =  new TextView[50];
    private TextView[] mEndTime =  new TextView[50];
    private NumSeekbar[] mGroupSeekBar = new NumSeekbar[50];

    /**
     * Bounds must be set because setCompoundDrawables draws the drawable at the bounds it is
     * given; this puts the off icon at the button's left.
     */
    private void settingDrawingLeft(RadioButton btn){

	Drawable img_off = getResources().getDrawable(R.drawable.bluetooth_switchbutton_off);
	img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
	btn.setCompoundDrawables(img_off,null,null,null);
    }
    /**
     * Removes all four compound drawables of the button; the drawable loaded here is not attached.
     */
    private void clearDrawingLeft(RadioButton btn){

	Drawable img_off = getResources().getDrawable(R.drawable.bluetooth_switchbutton_off);
	img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
	btn.setCompoundDrawables(null,null,null,null);
    }
    /**
     * Puts the timer icon at the right of the button, with its bounds set from its minimum size.
     */
    private void settingDrawingRight(RadioButton btn){
	Drawable img_off = getResources().getDrawable(R.drawable.bluetooth_switchbutton_timer);
	img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
	btn.setCompoundDrawables(null,null,img_off,null);
    }
    /**
     * Removes all compound drawables, which hides the timer icon during the off phase of the
     * blink.
     */
    private void clearDrawingRight(RadioButton btn){
	Drawable img_off = getResources().getDrawable(R.drawable.bluetooth_switchbutton_timer);
	img_off.setBounds(0, 0, img_off.getMinimumWidth(), img_off.getMinimumHeight());
	btn.setCompoundDrawables(null,null,null,null);
    }




    /**
     * Redraws row Id for groupSwitch_state[Id] and makes the group the controller's selected
     * device. If bytes is longer than 2, it overwrites the first 8 bytes with the frame for that
     * mode and sends it to the group, so callers that send must pass at least 8 bytes.
     */
    private void applyGroupSwitch(final int Id,  byte[] bytes){

	System.out.println("ssssssssssssssssss" +groupSwitch_state[Id]);
	if(groupSwitch_state[Id] == 1){
	    isChecked[Id] = true;
	    // Stopping the blink timer here is what stops the timer icon from toggling when the row
	    // leaves timer mode.
	    if(timer[Id] != null) {
		timer[Id].cancel();
	    }
	    mGroupSwitch_on[Id].setBackgroundResource(R.drawable.bluetooth_switchbutton_on);
	    clearDrawingLeft(mGroupSwitch_off[Id]);
	    clearDrawingRight(mGroupSwitch_timer[Id]);
	    // Changing the thumb drawable needs invalidate() for the seek bar to redraw.
	    mGroupSeekBar[Id].setThumb(getResources().getDrawable(R.drawable.seerbar_thumb));
	    mGroupSeekBar[Id].invalidate();

	}
	else if(groupSwitch_state[Id] == 0){
	    isChecked[Id] = false;
	    if(timer[Id] != null) {
		timer[Id].cancel();
	    }
	    // A background of 0 removes the on highlight.
	    mGroupSwitch_on[Id].setBackgroundResource(0);
	    settingDrawingLeft(mGroupSwitch_off[Id]);
	    clearDrawingRight(mGroupSwitch_timer[Id]);

	    mGroupSeekBar[Id].setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_off));

	}
	else if(groupSwitch_state[Id] == 2){
	    isChecked[Id] = true;

	    // blink the timer icon while the timer mode is active
	    handler[Id] = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
		    // A tick that arrives while the fragment is stopped changes nothing, so the blink
		    // freezes until onStart sets the flag again.
		    if(fragmnetFlag == 1){
			if(change[Id]){
			    change[Id] = false;
			    mGroupSwitch_on[Id].setBackgroundResource(0);
			    clearDrawingLeft(mGroupSwitch_off[Id]);
			    settingDrawingRight(mGroupSwitch_timer[Id]);

			}
			else{
			    change[Id] = true;
			    mGroupSwitch_on[Id].setBackgroundResource(0);
			    clearDrawingLeft(mGroupSwitch_off[Id]);
			    clearDrawingRight(mGroupSwitch_timer[Id]);

			}
		    }
		}
	    };
	    // A new Timer is created because the old one may have been cancelled and could not take
	    // the task.
	    timer[Id] = new Timer();
	    task[Id] = new TimerTask() {
		@Override
		public void run() {
		    handler[Id].sendEmptyMessage( Id);
		}
	    };
	    // The first tick comes after 1 ms and then one every 300 ms; the icon is shown on one tick
	    // and hidden on the next, so a full blink takes 600 ms.
	    timer[Id].schedule(task[Id],1,300);


	    mGroupSeekBar[Id].setThumb(getResources().getDrawable(R.drawable.seerbar_thumb));
	    mGroupSeekBar[Id].invalidate();

	}

	// The group becomes the controller's selected device even on restore calls that send nothing.
	mController.setSelectedDeviceId(mgroupsId[Id]);

	if(bytes.length > 2){
	    // When the row has nothing saved, the times default to 07:30 and 14:30.
	    SharedPreferences sharedPreferences = mContext.getSharedPreferences("BlueToothData"+Id, Context.MODE_PRIVATE);
	    int beginHour = sharedPreferences. getInt("Bit3", 7);
	    int beginMinute = sharedPreferences.getInt("Bit4", 30);
	    int progress = sharedPreferences.getInt("Bit5", 50);
	    int endHour = sharedPreferences.getInt("Bit6", 14);
	    int endMinute = sharedPreferences.getInt("Bit7", 30);

	    // Off mode sends the times with brightness 0, on mode sends the brightness with zero
	    // times, and timer mode sends both. For example, in timer mode with 07:30–14:30 stored and
	    // the slider at 60, bytes 2 to 6 are 7, 30, 50, 14, 30.
	    if(groupSwitch_state[Id] == 0){
		bytes[0] = (byte)0xff;
		bytes[1] = 0x01;
		bytes[2] = (byte)beginHour;
		bytes[3] = (byte)beginMinute;
		bytes[4] = 0;
		bytes[5] = (byte)endHour;
		bytes[6] = (byte)endMinute;
		bytes[7] = (byte)0xA0;
	    }
	    else if(groupSwitch_state[Id] == 1){
		bytes[0] = (byte)0xff;
		bytes[1] = 0x01;
		bytes[2] = 0;
		bytes[3] = 0;
		// The slider runs 10 to 110 after clamping, so the brightness byte lies between 0 and 100;
		// a slider at 85 sends 75.
		bytes[4] = (byte)(mGroupSeekBar[Id].getProgress() - 10);
		bytes[5] = 0;
		bytes[6] = 0;
		bytes[7] = (byte)0xA0;
	    }
	    else if(groupSwitch_state[Id] == 2){

		bytes[0] = (byte)0xff;
		bytes[1] = 0x01;
		bytes[2] = (byte)beginHour;
		bytes[3] = (byte)beginMinute;
		bytes[4] = (byte)(mGroupSeekBar[Id].getProgress() - 10);
		bytes[5] = (byte)endHour;
		bytes[6] = (byte)endMinute;
		bytes[7] = (byte)0xA0;

	    }
	    Log.e("LEDControlFragment", "now group is" + mgroupsId[Id] + "Send str===" + bytes[2] + ":" + bytes[3] + ",percent:" + bytes[4] + "end:" + bytes[5] + ":" + bytes[6]);
	    // The frame goes to the group's mesh id, not to a single light.
	    DataModelApi.sendData(mgroupsId[Id], bytes,false);

	    Log.e("LEDControlFragment", "DATA=" + bytes[0]+ bytes[1]+ bytes[2]+ bytes[3]+ bytes[4]+ bytes[5]+ bytes[6]);
	}



    }

    /**
     * Adjusts isChecked, the blink timer and the thumb for a row without sending anything. Mode 2
     * and mode 0 cancel any timer. Mode 1 starts a 300 ms timer whose handler only flips
     * change[Id] and does not redraw.
     */
    private void applyGroupSwitchInitial(final int Id) {
	if (groupSwitch_state[Id] == 2) {
	    isChecked[Id] = true;
	    if (timer[Id] != null) {
		timer[Id].cancel();
	    }
	    mGroupSeekBar[Id].setThumb(getResources().getDrawable(R.drawable.seerbar_thumb));
	} else if (groupSwitch_state[Id] == 0) {
	    isChecked[Id] = false;
	    if (timer[Id] != null) {
		timer[Id].cancel();
	    }
	    mGroupSeekBar[Id].setThumb(getResources().getDrawable(R.drawable.seekbar_thumb_off));

	} else if (groupSwitch_state[Id] == 1) {
	    // Built on the calling thread, so dispatchMessage runs on that thread's Looper and not on
	    // the timer thread.
	    handler[Id] = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
		    if (fragmnetFlag == 1) {
			if (change[Id]) {
			    change[Id] = false;

			} else {
			    change[Id] = true;

			}
		    }
		}
	    };
	    timer[Id] = new Timer();
	    task[Id] = new TimerTask() {
		@Override
		public void run() {
		    handler[Id].sendEmptyMessage(Id);
		}
	    };
	    timer[Id].schedule(task[Id], 1, 300);
	    mGroupSeekBar[Id].setThumb(getResources().getDrawable(R.drawable.seerbar_thumb));
	}
    }

    /**
     * Opens a checklist of every light for the group at row groupId. setChoiceState fills the
     * check states first, each tap sends the new membership for that one light at once, and "Done"
     * only closes the dialog.
     */
    private void showGroupSetting(final int groupId) {

	setChoiceState(groupId);
	new AlertDialog.Builder( mContext ).setTitle(""+mGroupName[groupId])
		.setIcon( android.R.drawable.ic_dialog_info )
		.setMultiChoiceItems( mLightName, mLigthsState,
			new DialogInterface.OnMultiChoiceClickListener() {
			    @Override
			    public void onClick( DialogInterface dialogInterface, int index, boolean state )
			    {

                                // index is the light's position in the dialog list built from
                                // mLightName, so lights is sorted the same way before it is read.
                                mLigthsState[index] = state;
                                // A check adds the group to that light's membership list and an
                                // uncheck removes it; both then send the list through bindGroup.
                                if( mLigthsState[index] )
                                {
                                    //if it is checked
                                    lights = mController.getDevices(20);
                                    Collections.sort(lights, new DevicesComparator());
                                    // The cast needs every entry to be a SingleDevice, otherwise
                                    // it throws ClassCastException.
                                    ArrayList<Integer> groups = (ArrayList<Integer>)((SingleDevice)lights.get(index)).getGroupMembership();

                                    // The check avoids a duplicate entry when the light is already
                                    // in the group.
                                    if( !groups.contains( mgroupsId[groupId]))
                                    {
                                        groups.add(mgroupsId[groupId]);
                                    }
                                    bindGroup(groups, index);

                                }
				else if( !mLigthsState[index] ) {

                                    lights = mController.getDevices(20);
                                    Collections.sort(lights, new DevicesComparator());

				    // update the  groups object.
				    ArrayList<Integer> groups =(ArrayList<Integer>)((SingleDevice)lights.get(index)).getGroupMembership();
				    // When the group is absent, the list is sent unchanged.
				    if( groups.contains( mgroupsId[groupId] ) )
				    {
					for( int k = 0; k < groups.size(); ++k )
					{
					    Integer group = groups.get(k);
					    // Integer compared with int unboxes, so this compares group ids by value.
					    if( group == mgroupsId[groupId] )
					    {
						// remove(int) removes by position, and the break stops after the first
						// match.
						groups.remove(k);
						break;
					    }
					}
				    }

				    bindGroup(groups, index);

                                }
			    }
			} )
			.setNegativeButton("Done", null)
			.show();
   }



    /**
     * Renames the group at row Id through the controller's setDeviceName using the group's mesh
     * id, then updates the cached name and the label.
     */
    private void modifyName(final int Id){
	AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
	builder.setTitle( getActivity().getString( R.string.enter_new_name ) );

	// Set up the input
	final EditText input = new EditText( getActivity() );
	input.setInputType( InputType.TYPE_CLASS_TEXT );
	// The name is limited to 20 characters.
	input.setFilters( new InputFilter[] { new InputFilter.LengthFilter(20) } );
	builder.setView( input );

	builder.setPositiveButton( getActivity().getString( R.string.ok ), new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick( DialogInterface dialog, int which )
	    {
		String newName = input.getText().toString();
		mController.setDeviceName( mgroupsId[Id], newName );
		mGroupName[Id] = newName;
		mGroupNameTextView[Id].setText(newName);

	    }
	} );
	builder.setNegativeButton( getActivity().getString( R.string.cancel ) ,
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick( DialogInterface dialog, int which ) {
			dialog.cancel();
		    }
		} );
	final AlertDialog dialog = builder.show();
	// The dialog's buttons exist only after show(), so OK can be disabled only here; until
	// something is typed, an empty name cannot be confirmed.
	dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( false );

	input.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged( CharSequence s, int start, int before, int count )
	    {
	    }

	    @Override
	    public void beforeTextChanged( CharSequence s, int start, int count, int after )
	    {
	    }

	    @Override
	    public void afterTextChanged( Editable editable )
	    {
		// Checked after every edit, so deleting all the text disables OK again.
		if( editable.length() <= 0 )
		{
		    dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( false );
		}
		else
		{
		    dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( true );
		}
	    }
	} );

    }

    /**
     * Fills mLigthsState for the group at row Id, marking each light in sorted order as checked
     * when its membership values contain the group's mesh id.
     */
    private void setChoiceState( int Id )
    {
	int groupId = mgroupsId[Id];
	// check the lights
	lights = mController.getDevices(20);
	Collections.sort(lights, new DevicesComparator());

	// i counts positions in the sorted list, so the state at i belongs to the light named at
	// mLightName[i].
	int i=0;
	for( Device d : lights ) {
	    SingleDevice dev = (SingleDevice) d;
	    if( dev.getGroupMembershipValues().contains( groupId ) )
	    {
		// contain group
		
		if( dev instanceof SingleDevice )
		{
		    mLigthsState[i++] = true;
		}
		
	    }
	    else
	    {

		mLigthsState[i++] = false;
	    }

	}


	for(int j = 0; j<lights.size(); j++){
	    Log.e( "LEDControlFragment", (""+mLightName[j]+":"+mLigthsState[j]) );
	}
    }

    /**
     * Sends groups as the new membership of the light at position item in the freshly sorted list,
     * with a progress dialog shown and that light's attention on until groupsUpdated answers.
     */
    private void bindGroup(  ArrayList<Integer> groups, int item )
    {
        lights = mController.getDevices(20);
        Collections.sort(lights, new DevicesComparator());

        for(int i = 0; i<lights.size(); i++){
            Log.e( "LEDControlFragment", "the light state="+mLigthsState[i]);
        }

	{


	    // dataGroupReceived stops this timeout; otherwise the controller's UITimeout callback
	    // hides the progress dialog.
	    mController.startUITimeOut();
	    showProgress( getActivity().getString( R.string.group_update ) );
	    // The light is marked with attention so the user can see which one is being changed;
	    // resetUI turns it off after the reply.
	    enableDeviceAttention( lights.get(item).getDeviceId());
	    // The device must be selected before setDeviceGroups is called, because setDeviceGroups
	    // applies to the selected device.
	    mController.setSelectedDeviceId(lights.get(item).getDeviceId());
	    Log.e( "LEDControlFragment", "" + (lights.get(item).getDeviceId()) );

	    // set new group membership
	    mController.setDeviceGroups(groups, (GroupListener)mMainFragment );

	    Log.e( "LEDControlFragment", "" + groups );
	}


    }

    /**
     * Checks whether the first light's current membership matches mEditGroupList, and if not sends
     * a membership list holding only group 1 to deviceId. It returns whether it sent anything.
     */
    private boolean sendGroupUpdate( int deviceId)
    {
	Log.e( "LEDControlFragment", "check is change on group" );
	boolean groupsChanged = false;
	// Reads the first light of the last-fetched lights list, whatever deviceId is.
	List<Integer> existingGroupMembership = ((SingleDevice)lights.get(0)).getGroupMembership();
	int matching = 0;
	for( int groupId : existingGroupMembership )
	{
	    if( mEditGroupList.groupMembership.contains( groupId ) )

	    {
		++matching;
	    }
	}
	// For example, existing [1,3] against edit [1,3,5] gives 2 matches out of 3, which counts as
	// changed; existing [1,3] against edit [1] gives 1 out of 1, which counts as unchanged.
	groupsChanged = (matching != mEditGroupList.groupMembership.size());





	if( groupsChanged)
	{
	    showProgress( getActivity().getString( R.string.group_update ) );

	    // we need to set the select device id as first step
	    mController.setSelectedDeviceId( deviceId );

	    Log.e( "LEDControlFragment", "" + deviceId );

	    // set new group membership
	    groupMembership = new ArrayList<Integer>();
	    groupMembership.add(1);
	    mController.setDeviceGroups(groupMembership, (GroupListener)mMainFragment );

	    Log.e( "LEDControlFragment", "" + groupMembership );
	    Log.e( "LEDControlFragment", ""+mMainFragment.toString() );

	    return true;
	}
	return false;
    }

    /**
     * Takes pending entries from index 0 until one leads to a send or none are left. It returns
     * true when a request is now in flight, so groupsUpdated keeps the progress dialog open.
     */
    private boolean updateLight(){

	boolean groupsUpdate = false;

	if( mModifiedGroups.size() > 0 )
	{
	    do
	    {
		Log.e( "LEDControlFragment", mModifiedGroups.size()+"mModified.size()" );

		// Each entry is removed before its update is sent, so an entry whose send fails is not
		// tried again.
		mEditGroupList = mModifiedGroups.valueAt( 0 );
		int deviceId = mEditGroupList.deviceId ;
	        Log.e( "LEDControlFragment", "the id is " + deviceId);
		mModifiedGroups.removeAt(0);
		groupsUpdate = sendGroupUpdate( deviceId );
	    }
	    while( groupsUpdate == false && mModifiedGroups.size() > 0 );
	}
	// When nothing was pending it stays false.
	return groupsUpdate;
    }

    /**
     * Needs mController to be set. It stores the id and name of every non-default group in row
     * order, builds one row per group, and caches the light names that back the membership dialog.
     */
    private void loadDevices() {
	// load the groups
	List<Device> groups = mController.getGroups();

	{
	    Log.e( "LEDControlFragment", "groups size=" + groups.size() );
	    // For example, 4 groups including the default give 3 rows; this assumes getGroups returns
	    // the default group exactly once.
	    groupNumber = groups.size() - 1; // exclude the default group
	    int i = 0;
	    for(Device dev : groups) {
		// Group id 0 is skipped and i advances only for groups that are kept, so slots 0 to
		// groupNumber-1 fill without gaps.
		if(dev.getDeviceId() == 0)
		{
		    // skip the default group
		}
		else
		{
			mgroupsId[i] = dev.getDeviceId();
		    Log.e( "LEDControlFragment", "id" + mgroupsId[i] );
			mGroupName[i] = dev.getName();
		    Log.e( "LEDControlFragment", "name" + mGroupName[i] );
		    i++;

		}
	    }
	}



        // Each addView call takes rowCount as its index, so rows 0 to groupNumber-1 line up with
        // the slots filled above.
        for (int i = 0; i < (groupNumber); i++) {

            addView();
        }



            lights = mController.getDevices(20);

        Collections.sort(lights, new DevicesComparator());

        for( Device dev : lights)
        {
            Log.e( "LEDControlFragment", "device name=" + dev.getName() );
            // Only logs; when the loop ends, mDeviceId holds the id of the last light in sorted
            // order.
            mDeviceId = dev.getDeviceId();
            Log.e( "LEDControlFragment", mDeviceId + "" );
        }

        {
	    // The names follow the sort order, which is the order the dialog and every later index
	    // lookup use.
	    mLightName = new String[lights.size()];
	    mLigthsState = new boolean[lights.size()];
	    for( int i = 0; i < lights.size(); ++i )
	    {
		mLightName[i] = lights.get(i).getName();
	    }
	}


    }

    private View mtimeview;
    private TimePicker timePicker;
    private ArrayList<View> editViews = new ArrayList<View>();
    private ArrayList<LinearLayout> mLayoutViews = new ArrayList<LinearLayout>();
    /**
     * Inflates one group row at index rowCount, restores its saved times, brightness and mode, and
     * wires its listeners. Every listener reads the row index from the hidden mark instead of
     * using rowCount, which has moved on by the time it runs.
     */
    private void addView(){

	// create new view
	View view = LayoutInflater.from(mContext).inflate(R.layout.bluetooth_led_group, null);
	// On narrow screens each time layout gets a width of 0 and a weight of 2.2, so weight sets its
	// width.
	if(linearLayoutSwitchWeight < 0.1 ){
	    View beginTimeLayout = view.findViewById(R.id.beginTimeLayout);
	    beginTimeLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -8, 2.2f));

	    View endTimeLayout = view.findViewById(R.id.endTimeLayout);
	    endTimeLayout.setLayoutParams(new LinearLayout.LayoutParams(0, -8, 2.2f));
	}
	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT,
		ViewGroup.LayoutParams.MATCH_PARENT
	);
	// Rows are added in order, so child i of the container is row i.
	mContainGroupLayout.addView(view, params);
	// Collected so the loop below can set margins on every row.
	mLayoutViews.add((LinearLayout)view.findViewById(R.id.layout1));


	final TextView groupName = (TextView) view.findViewById(R.id.groupName);
	final TextView markgroupId = (TextView)view.findViewById(R.id.markId);
	final TextView groupSetting = (TextView) view.findViewById(R.id.btnSettingGroup);
	final SwitchGroup groupSwitch = (SwitchGroup)view.findViewById(R.id.groupSwitch);
	final TextView groupPercent = (TextView)view.findViewById(R.id.mSeekbarPercent);
	final NumSeekbar groupSeekBar = (NumSeekbar)view.findViewById(R.id.groupSeekbar2);
	final TextView beginTime = (TextView)view.findViewById(R.id.beginTime);
	final TextView endTime = (TextView)view.findViewById(R.id.endTime);
	final TextView beginTimelogo = (TextView)view.findViewById(R.id.benginTimeLogo);
	final TextView endTimelogo = (TextView)view.findViewById(R.id.endTimeLogo);
	final RadioButton groupSwitch_off = (RadioButton)view.findViewById(R.id.groupSwitch_off);
	final RadioButton groupSwitch_on = (RadioButton)view.findViewById(R.id.groupSwitch_on);
	final RadioButton groupSwitch_timer = (RadioButton)view.findViewById(R.id.groupSwitch_timer);


	// the hidden mark holds the group index for the listeners
	markgroupId.setText(rowCount + "");
	groupName.setText("" + mGroupName[rowCount]);

	mGroupNameTextView[rowCount] = groupName;
	mGroupSettingTextView[rowCount] = groupSetting;
	mGroupSwitch_off[rowCount] = groupSwitch_off;
	mGroupSwitch_on[rowCount] = groupSwitch_on;
	mGroupSwitch_timer[rowCount] = groupSwitch_timer;
	mGroupSeekBar[rowCount] = groupSeekBar;
	mBeginTime[rowCount] = beginTime;
	mEndTime[rowCount] = endTime;


	// The same per-row file that the slider and the time picker read and write.
	SharedPreferences sharedPreferences= mContext.getSharedPreferences("BlueToothData"+rowCount, Context.MODE_PRIVATE);
	int beginHour = sharedPreferences. getInt("Bit3", 7);
	int beginMinute = sharedPreferences.getInt("Bit4", 30);
	// The slider holds the stored brightness plus 10; a fresh row with the default 50 shows the
	// slider at 60 and the label "60%".
	int progress = sharedPreferences.getInt("Bit5", 50) + 10;
	int endHour = sharedPreferences.getInt("Bit6", 14);
	int endMinute = sharedPreferences.getInt("Bit7", 30);

	SharedPreferences sharedPreferencesSwitch = mContext.getSharedPreferences("BlueToothGroupState"+rowCount, Context.MODE_PRIVATE);

	// Mode 0 is off, 1 on, 2 timer; a row with nothing stored starts off. applyGroupSwitch below
	// redraws the row in the restored mode.
	groupSwitch_state[rowCount] = sharedPreferencesSwitch.getInt("Bit1", 0);

	// The seek bar must be set before applyGroupSwitch, because the on and timer frames read its
	// progress.
	groupSeekBar.setProgress(progress);
	beginTime.setText(new DecimalFormat("00").format(beginHour)+":"+new DecimalFormat("00").format(beginMinute));
	endTime.setText(new DecimalFormat("00").format(endHour)+":"+new DecimalFormat("00").format(endMinute));
	groupPercent.setText(progress+"%");
	// Two bytes is below applyGroupSwitch's send threshold, so restoring a row never transmits.
	byte[] initialBytes = new byte[2];
	applyGroupSwitch(rowCount, initialBytes);

	// Incremented only after the arrays at this index are filled and the row is redrawn, since
	// both use rowCount.
	rowCount+=1;

	// Applied to every row each time a row is added, including rows that already had margins.
	for(int m = 0; m<mLayoutViews.size(); m++)
	{
	    LinearLayout.LayoutParams lp3=(LinearLayout.LayoutParams)mLayoutViews.get(m).getLayoutParams();
	    lp3.setMargins(20,4,20,4);
	}

	groupName.setOnLongClickListener(new View.OnLongClickListener(){

	    @Override
	    public boolean onLongClick(View v) {

		// Parsed at click time so the rename targets this row's group.
		int Id = Integer.parseInt(markgroupId.getText().toString());
		modifyName(Id);

		return true;
	    }
	});

	groupSetting.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		int Id = Integer.parseInt(markgroupId.getText().toString());
		showGroupSetting(Id);
	    }
	});






	groupSwitch_off.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {

		int Id = Integer.parseInt(markgroupId.getText().toString());
		final byte[] bytes = new byte[8];
		// The mode is set before applyGroupSwitch because that method chooses the drawing and the
		// frame from groupSwitch_state.
		groupSwitch_state[Id] = 0;

		bytes[0] = (byte)0xff;
		bytes[1] = 0x01;
		bytes[2] = (byte)beginHour;
		bytes[3] = (byte)beginMinute;
		bytes[4] = 0;
		bytes[5] = (byte)endHour;
		bytes[6] = (byte)endMinute;
		bytes[7] = (byte)0xA0;
		// applyGroupSwitch rebuilds this frame from the stored times, so the values captured when the
		// row was built are replaced before sending.
		applyGroupSwitch(Id,bytes);


		// The mode goes into the first two bytes and is saved under the file name that addView
		// reads back with key "Bit1".
		byte[] swithByte = new byte[14];
		swithByte[0] = (byte)groupSwitch_state[Id];
		swithByte[1] = (byte)groupSwitch_state[Id];
		CommonUtils.saveData(mContext, swithByte,"BlueToothGroupState"+Id);

	    }
	});



	groupSwitch_on.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {

		int Id = Integer.parseInt(markgroupId.getText().toString());
		final byte[] bytes = new byte[8];
		groupSwitch_state[Id] = 1;

		bytes[0] = (byte)0xff;
		bytes[1] = 0x01;
		bytes[2] = 0;
		bytes[3] = 0;
		// groupSeekBar belongs to this row, so the brightness comes from the slider next to the
		// button that was tapped.
		bytes[4] = (byte)(groupSeekBar.getProgress() - 10);
		bytes[5] = 0;
		bytes[6] = 0;
		bytes[7] = (byte)0xA0;
		applyGroupSwitch(Id, bytes);

		byte[] swithByte = new byte[14];
		swithByte[0] = (byte)groupSwitch_state[Id];
		swithByte[1] = (byte)groupSwitch_state[Id];
		CommonUtils.saveData(mContext, swithByte,"BlueToothGroupState"+Id);


	    }
	});

	groupSwitch_timer.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		int Id = Integer.parseInt(markgroupId.getText().toString());
		final byte[] bytes = new byte[8];

		// Tapping the timer button while already in timer mode does nothing, so the blink timer is
		// not started again and nothing is resent.
		if( groupSwitch_state[Id] != 2){
		    groupSwitch_state[Id] = 2;

		    bytes[0] = (byte) 0xff;
		    bytes[1] = 0x01;
		    bytes[2] = (byte) beginHour;
		    bytes[3] = (byte) beginMinute;
		    bytes[4] = (byte) (groupSeekBar.getProgress() - 10);
		    bytes[5] = (byte) endHour;
		    bytes[6] = (byte) endMinute;
		    bytes[7] = (byte) 0xA0;

		    applyGroupSwitch(Id, bytes);

		    byte[] swithByte = new byte[14];
		    swithByte[0] = (byte) groupSwitch_state[Id];
		    swithByte[1] = (byte) groupSwitch_state[Id];
		    CommonUtils.saveData(mContext, swithByte, "BlueToothGroupState" + Id);
		}

	    }
	});


	// cycle the group through off, on and timer mode
	groupSwitch.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		int Id = Integer.parseInt(markgroupId.getText().toString());
		final byte[] bytes = new byte[8];

		// The mode cycles 0 → 1 → 2 → 0, so tapping from timer mode turns the row off.
		groupSwitch_state[Id] = (groupSwitch_state[Id] + 1) % 3 ;
		if(groupSwitch_state[Id] == 0){
		    bytes[0] = (byte)0xff;
		    bytes[1] = 0x01;
		    bytes[2] = (byte)beginHour;
		    bytes[3] = (byte)beginMinute;
		    bytes[4] = 0;
		    bytes[5] = (byte)endHour;
		    bytes[6] = (byte)endMinute;
		    bytes[7] = (byte)0xA0;
		}
		else if(groupSwitch_state[Id] == 1){
		    bytes[0] = (byte)0xff;
		    bytes[1] = 0x01;
		    bytes[2] = 0;
		    bytes[3] = 0;
		    bytes[4] = (byte)(groupSeekBar.getProgress() - 10);
		    bytes[5] = 0;
		    bytes[6] = 0;
		    bytes[7] = (byte)0xA0;
		}
		else if(groupSwitch_state[Id] == 2){
		    bytes[0] = (byte)0xff;
		    bytes[1] = 0x01;
		    bytes[2] = (byte)beginHour;
		    bytes[3] = (byte)beginMinute;
		    bytes[4] = (byte)(groupSeekBar.getProgress() - 10);
		    bytes[5] = (byte)endHour;
		    bytes[6] = (byte)endMinute;
		    bytes[7] = (byte)0xA0;
		}
		// applyGroupSwitch replaces this frame with one built from the stored times before
		// sending.
		applyGroupSwitch(Id , bytes);


		byte[] swithByte = new byte[14];
		swithByte[0] = (byte)groupSwitch_state[Id];
		swithByte[1] = (byte)groupSwitch_state[Id];
		CommonUtils.saveData(mContext, swithByte,"BlueToothGroupState"+Id);

	    }
	});



	// Only the release of the slider saves and sends; dragging sends nothing.
	groupSeekBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
	{
	    @Override
	    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	    {
	    }

	    @Override
	    public void onStartTrackingTouch(SeekBar seekBar) {
	    }

	    @Override
	    public void onStopTrackingTouch( SeekBar seekBar ) {

		// Clamps the slider to 10–110 so the brightness byte stays between 0 and 100; releasing at
		// 5 moves it to 10 and sends 0.
		if(groupSeekBar.getProgress()>=110)
		{
		    groupSeekBar.setProgress(110);
		}
		if(groupSeekBar.getProgress()<=10)
		{
		    groupSeekBar.setProgress(10);
		}

		int Id = Integer.parseInt(markgroupId.getText().toString());

		SharedPreferences sharedPreferences= mContext.getSharedPreferences("BlueToothData"+Id, Context.MODE_PRIVATE);
		int beginHour = sharedPreferences. getInt("Bit3", 7);
		int beginMinute = sharedPreferences.getInt("Bit4", 30);
		int progress = sharedPreferences.getInt("Bit5", 50);
		int endHour = sharedPreferences.getInt("Bit6", 14);
		int endMinute = sharedPreferences.getInt("Bit7", 30);

		// Saves the stored times together with the new brightness, which is the slider minus 10,
		// into the row's file.
		byte[] groupData = new byte[14];

		groupData[0] = (byte) 0xFF;
		groupData[1] = (byte) 0x01;
		groupData[2] = (byte) beginHour;
		groupData[3] = (byte) beginMinute;
		groupData[4] = (byte) (groupSeekBar.getProgress() - 10);
		groupData[5] = (byte) endHour;
		groupData[6] = (byte) endMinute;
		groupData[7] = (byte) 0xA0;

		CommonUtils.saveData(mContext, groupData, "BlueToothData" + Id);

		byte[] bytes = new byte[8];
		bytes[0] = (byte) 0xff;
		bytes[1] = 0x01;
		bytes[2] = (byte) beginHour;
		bytes[3] = (byte) beginMinute;
		bytes[4] = (byte) (groupSeekBar.getProgress() - 10);
		bytes[5] = (byte) endHour;
		bytes[6] = (byte) endMinute;
		bytes[7] = (byte) 0xA0;


		// Timer mode resends the times with the brightness and on mode sends the brightness alone;
		// in off mode the change is only saved.
		if(groupSwitch_state[Id] == 2){

		    DataModelApi.sendData(mgroupsId[Id], bytes, false);
		    Log.e("LEDControlFragment", "now group is" + mgroupsId[Id] + "Send str===" + bytes[2] + ":" + bytes[3] + ",percent:" + bytes[4] + "end:" + bytes[5] + ":" + bytes[6]);
		}

		else if(groupSwitch_state[Id] == 1){

		    // In on mode the times go out as zero, matching the on frame built in applyGroupSwitch.
		    byte[] bytes1 = new byte[8];


		    bytes1[0] = (byte)0xff;
		    bytes1[1] = 0x01;
		    bytes1[2] = 0;
		    bytes1[3] = 0;
		    bytes1[4] = (byte)(groupSeekBar.getProgress() - 10);
		    bytes1[5] = 0;
		    bytes1[6] = 0;
		    bytes1[7] = (byte)0xA0;
		    DataModelApi.sendData(mgroupsId[Id], bytes1,false);
		    Log.e("LEDControlFragment", "now group is" + mgroupsId[Id] + "Send str===" + bytes[2] + ":" + bytes[3] + ",percent:" + bytes[4] + "end:" + bytes[5] + ":" + bytes[6]);
		}




	    }
	} );



	// The begin-time icon opens the picker in mode 0 for this row.
	beginTimelogo.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {


		int Id = Integer.parseInt(markgroupId.getText().toString());


		showTimePickerDialog(0,Id);

	    }
	});

	endTimelogo.setOnClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {


		int Id = Integer.parseInt(markgroupId.getText().toString());

		// Mode 1 edits the end time.
		showTimePickerDialog(1,Id);

	    }
	});


	// Keeps every row's root view in the order it was built.
	editViews.add(view);


    }

    /**
     * Asks for a name, creates a group through the controller, stores its id and name in the next
     * free slot and builds its row. OK stays disabled while the name is empty.
     */
    private void newGroup()
    {
	AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
	builder.setTitle( getActivity().getString( R.string.enter_group_name ) );

// Set up the input
	final EditText input = new EditText( getActivity() );
	input.setInputType( InputType.TYPE_CLASS_TEXT );
	// Names are limited to 20 characters, as in modifyName.
	input.setFilters( new InputFilter[] { new InputFilter.LengthFilter(20) } );
	builder.setView( input );

// Set up the buttons
	builder.setPositiveButton( getActivity().getString( R.string.ok ), new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick( DialogInterface dialog, int which )
	    {
		String newName = input.getText().toString();
		// The returned Device supplies the id that this row will address; the group list fetched
		// next is only logged.
		Device newGroup = mController.addLightGroup(newName);

		// load the groups
		List<Device> groups = mController.getGroups();

		{
		    Log.e( "LEDControlFragment", "groups size=" + groups.size() );
		    // Incremented first, so the new group lands in slot groupNumber-1, the index addView
		    // takes from rowCount as long as both counts agree.
		    groupNumber=groupNumber+1;
		    Log.e( "LEDControlFragment", "groups size="+groupNumber );
		    mgroupsId[groupNumber-1] = newGroup.getDeviceId();
		    mGroupName[groupNumber-1] = newGroup.getName();
		}
		// addView takes its index from rowCount, so this row appears only in the slot filled above
		// when rowCount equals groupNumber-1.
		addView();

	    }
	} );
	builder.setNegativeButton( getActivity().getString( R.string.cancel ) ,
		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick( DialogInterface dialog, int which ) {
			dialog.cancel();
		    }
		} );

	final AlertDialog dialog = builder.show();
	// As in modifyName, disabling works only after show(); an empty group name cannot be
	// confirmed.
	dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( false );

	input.addTextChangedListener( new TextWatcher() {

	    @Override
	    public void onTextChanged( CharSequence s, int start, int before, int count )
	    {
	    }

	    @Override
	    public void beforeTextChanged( CharSequence s, int start, int count, int after )
	    {
	    }

	    @Override
	    public void afterTextChanged( Editable editable )
	    {
		if( editable.length() <= 0 )
		{
		    dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( false );
		}
		else
		{
		    dialog.getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( true );
		}
	    }
	} );
    }

    @Override
    public void onAttach( Activity activity )
    {
	super.onAttach(activity);

	// This makes sure that the container activity has implemented
	// the callback interface. If not, it throws an exception
	try {

	    // The cast fails with ClassCastException when the activity does not implement
	    // DeviceController, and the exception is rethrown with a clearer message.
	    mController = (DeviceController) activity;
	} catch (ClassCastException e) {
	    throw new ClassCastException(activity.toString()
		    + " must implement Device Controller callback interface.");
	}
    }

    /**
     * Lets the blink handlers redraw again after the fragment comes back to the foreground.
     */
    @Override
    public void onStart() {
	fragmnetFlag = 1;
	super.onStart();
    }

    @Override
    public void onDestroy() {
	// Ends the blink timers of rows left in timer mode, so their threads stop with the fragment.
	for (Timer t : timer) {
	    if (t != null) {
		t.cancel();
	    }
	}
	super.onDestroy();
    }

    /**
     * Freezes the blink while the fragment is not visible; the timers keep running.
     */
    @Override
    public void onStop() {
	fragmnetFlag = 0;
	super.onStop();
    }

    @Override
    public void onResume() {

	super.onResume();
    }

    /**
     * Reply to a setDeviceGroups request. After a success it sends the next pending update if
     * there is one. A failure, or having nothing left to send, shows the message, turns attention
     * off and hides the progress dialog.
     */
    @Override
    public void groupsUpdated( int deviceId, boolean success, String msg )
    {
	boolean lastUpdate = false;
	if( success )
	{
	    // When updateLight sends another request, the dialog stays open for that request's reply.
	    if( !(mModifiedGroups.size() == 0) ) // further group updates are pending
	    {
		boolean groupsUpdate = updateLight(); // send the next pending update
		if( groupsUpdate == false )
		{
		    // nothing more to update
		    lastUpdate = true;
		}
	    }
	    else
	    {
		lastUpdate = true;
	    }
	}
	else
	{
	    // update failed
	    lastUpdate = true;
	}

	if( lastUpdate )
	{
	    // The toast appears only when the controller supplies a message.
	    if( !(msg == null) )
	    {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	    }

	    // Attention is turned off before the dialog closes, so the marked light stops as the
	    // operation ends.
	    resetUI();
	    hideProgress();
	}
	else
	{
	    // Progress box will persist until last updated received.
	}

    }

    /**
     * Reuses the single dialog from onCreateView; because it cannot be cancelled, it stays until a
     * reply, a timeout or hideProgress closes it.
     */
    private void showProgress( String message)
    {
	mProgress.setMessage(message);
	mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	mProgress.setIndeterminate(true);
	// The user cannot dismiss it, so one of the callbacks must close it.
	mProgress.setCancelable( false );
	mProgress.show();
    }

    /**
     * Called from every reply callback, including ones for requests this fragment did not make.
     */
    private void hideProgress()
    {
	mProgress.dismiss();
    }

    /**
     * Only turns device attention off.
     */
    private void resetUI()
    {
	disableDeviceAttention();
    }

    /**
     * Ids of 0 or less are ignored, so mAttentionId stays 0, which means no attention is on.
     */
    private void enableDeviceAttention( int deviceId )
    {
	if( deviceId > 0 )
	{
	    mAttentionId = deviceId;
	    mController.setSelectedDeviceId( deviceId );
	    mController.setAttentionEnabled(true);
	}
    }

    /**
     * Does nothing when no attention was turned on; otherwise it reselects that device, turns its
     * attention off and clears the id.
     */
    private void disableDeviceAttention()
    {
	if( mAttentionId > 0 )
	{
	    mController.setSelectedDeviceId(mAttentionId);
	    mController.setAttentionEnabled( false );
	    // Clearing the id keeps a second call from turning attention off twice.
	    mAttentionId = 0;
	}
    }

    /**
     * Edits the begin time (type 0) or the end time (type 1) of row Id. OK saves the new time with
     * the other stored values and the current slider, updates the label, and sends a frame only
     * when the row is in timer mode.
     */
    private void showTimePickerDialog(final int type, final int Id) {


	mtimeview = LayoutInflater.from(mContext).inflate(R.layout.activity_timepicker, null);
	timePicker = (TimePicker) mtimeview.findViewById(R.id.timePicker);
	// 24-hour mode keeps the hour between 0 and 23, so it fits in one frame byte.
	timePicker.setIs24HourView(true);

	// The picker starts at the saved time, or at 07:30 or 14:30 when the row has nothing saved.
	SharedPreferences sharedPreferences= mContext.getSharedPreferences("BlueToothData"+Id, Context.MODE_PRIVATE);
	int beginHour = sharedPreferences. getInt("Bit3", 7);
	int beginMinute = sharedPreferences.getInt("Bit4", 30);
	int progress = sharedPreferences.getInt("Bit5", 50);
	int endHour = sharedPreferences.getInt("Bit6", 14);
	int endMinute = sharedPreferences.getInt("Bit7", 30);
	if(type == 0){
	    timePicker.setCurrentHour(beginHour);
	    timePicker.setCurrentMinute(beginMinute);
	}
	else{
	    timePicker.setCurrentHour(endHour);
	    timePicker.setCurrentMinute(endMinute);
	}

	// Cancelling is turned off, so only OK or cancel closes the dialog and an edit is never half
	// applied.
	new AlertDialog.Builder(mContext).setTitle("TimePicker").setView(mtimeview)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int arg1) {

			if(type == 0){
			    int hour = timePicker.getCurrentHour();
			    int minute = timePicker.getCurrentMinute();

			    String str = CommonUtils.getTime(hour,minute);
			    Log.d("LEDControlFragment", "Send str===" + str);

			    SharedPreferences sharedPreferences= mContext.getSharedPreferences("BlueToothData"+Id, Context.MODE_PRIVATE);
			    int beginHour = hour;
			    int beginMinute = minute;
			    int progress = sharedPreferences.getInt("Bit5", 50);
			    int endHour = sharedPreferences.getInt("Bit6", 14);
			    int endMinute = sharedPreferences.getInt("Bit7", 30);


			    // A 14-byte record with the new begin time and the saved end time, written to the
			    // row's file.
			    byte[] bytes = new byte[14];

			    bytes[0] = (byte)0xFF;
			    bytes[1] = 0x01;
			    bytes[2] = (byte)hour;
			    bytes[3] = (byte)minute;
			    // The brightness comes from the slider as it is now, not from the stored value.
			    bytes[4] = (byte)(mGroupSeekBar[Id].getProgress() - 10);
			    bytes[5] = (byte)endHour;
			    bytes[6] = (byte)endMinute;
			    bytes[7] = (byte)0xA0;

			    CommonUtils.saveData(mContext, bytes,"BlueToothData"+Id);

			    Log.e("LEDControlFragment", "Send str===" + bytes[2] +":" + bytes[3]+",percent:"+bytes[4]+ "end:"+bytes[5]+":" +bytes[6]);
			    mBeginTime[Id].setText(new DecimalFormat("00").format(hour)+":"+new DecimalFormat("00").format(minute));

			    // isChecked is true in modes 1 and 2, and the inner check narrows sending to timer
			    // mode; in other modes the new time is only saved and shown.
			    if(isChecked[Id]){

				final byte[] bytes2 = new byte[8];

				bytes2[0] = (byte)0xff;
				bytes2[1] = 0x01;
				bytes2[2] = (byte)beginHour;
				bytes2[3] = (byte)beginMinute;
				bytes2[4] = (byte)(mGroupSeekBar[Id].getProgress() - 10);
				bytes2[5] = (byte)endHour;
				bytes2[6] = (byte)endMinute;
				bytes2[7] = (byte)0xA0;

				if(groupSwitch_state[Id] == 2){
				    DataModelApi.sendData(mgroupsId[Id], bytes2,false);
				    Log.e("LEDControlFragment", "Data is Send");
				}
			    }

			}
			else{
			    // This branch mirrors the begin-time branch, but keeps the saved begin time and
			    // puts the picked time into bytes 5 and 6.
			    int hour = timePicker.getCurrentHour();
			    int minute = timePicker.getCurrentMinute();



			    SharedPreferences sharedPreferences= mContext.getSharedPreferences("BlueToothData"+Id, Context.MODE_PRIVATE);
			    int beginHour = sharedPreferences. getInt("Bit3", 7);
			    int beginMinute = sharedPreferences.getInt("Bit4", 30);
			    int progress = sharedPreferences.getInt("Bit5", 50);
			    int endHour = hour;
			    int endMinute = minute;

			    // Saved before the label and the send, so the slider and later picker calls read
			    // the new end time.
			    byte[] bytes = new byte[14];

			    bytes[0] = (byte)0xFF;
			    bytes[1] = 0x01;
			    bytes[2] = (byte)beginHour;
			    bytes[3] = (byte)beginMinute;
			    bytes[4] = (byte)(mGroupSeekBar[Id].getProgress() - 10);
			    bytes[5] = (byte)hour;
			    bytes[6] = (byte)minute;
			    bytes[7] = (byte)0xA0;

			    CommonUtils.saveData(mContext, bytes, "BlueToothData" + Id);

			    String str = CommonUtils.getTime(hour,minute);

			    Log.e("LEDControlFragment", "Send str===" + bytes[2] +":" + bytes[3]+",percent:"+bytes[4]+ "end:"+bytes[5]+":" +bytes[6]);
			    mEndTime[Id].setText(new DecimalFormat("00").format(hour) + ":" + new DecimalFormat("00").format(minute));

			    // Sends only in timer mode, as in the begin-time branch.
			    if(isChecked[Id]){

				final byte[] bytes2 = new byte[8];

				bytes2[0] = (byte)0xff;
				bytes2[1] = 0x01;
				bytes2[2] = (byte)beginHour;
				bytes2[3] = (byte)beginMinute;
				bytes2[4] = (byte)(mGroupSeekBar[Id].getProgress() - 10);
				bytes2[5] = (byte)endHour;
				bytes2[6] = (byte)endMinute;
				bytes2[7] = (byte)0xA0;

				if(groupSwitch_state[Id] == 2){
				    DataModelApi.sendData(mgroupsId[Id], bytes2,false);
				    Log.e("LEDControlFragment", "Data is Send");
				}
			    }

			}

			// Closes the picker once the time has been saved and, in timer mode, sent.
			dialog.dismiss();

			return;

		    }
		})
		.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int arg1) {
			dialog.dismiss();
		    }
		}).setCancelable(false).show();
    }






    /**
     * Any data reply only closes the progress dialog; the payload is not read.
     */
    @Override
    public void dataReceived( int deviceId, byte[] data )
    {
	{
	    // Dismiss the UI progress box since response received.
	    hideProgress();
	}
    }



    /**
     * Closes the progress dialog and tells the user that the controller's UI timeout has expired.
     */
    @Override
    public void UITimeout() {
	hideProgress();
	Toast.makeText( getActivity(), "The operation has timed out", Toast.LENGTH_SHORT ).show();
    }

    /**
     * A group data reply ends the wait, so this stops the UI timeout that bindGroup started as
     * well as closing the progress dialog.
     */
    @Override
    public void dataGroupReceived(int deviceId) {


	hideProgress();
	mController.stopUITimeOut();
    }


    /**
     * The version values are not used; the reply only closes the progress dialog.
     */
    @Override
    public void onFirmwareVersion(int deviceId, int major, int minor, boolean success) {
	// Dismiss the UI progress box since response received.
	hideProgress();
    }

    @Override
    public void onDeviceInfoReceived(byte[] vid, byte[] pid, byte[] version,
	    int batteryPercent, int batteryState, int deviceId, boolean success) {
	// Dismiss the UI progress box since response received.
	hideProgress();
    }

    /**
     * A failed configuration closes the dialog without a toast.
     */
    @Override
    public void onDeviceConfigReceived(boolean success) {
	// Dismiss the UI progress box since response received.
	hideProgress();
	if(success){
	    Toast.makeText( getActivity(), "Device configuration updated.", Toast.LENGTH_SHORT ).show();
	}
    }



    /**
     * Device removal needs no action on this screen.
     */
    @Override
    public void onDeviceRemoved(int deviceId, boolean success) {

    }



}
