/*
 * Shows a fragment with two buttons: Send pushes a fixed eight-byte payload through
 * DataModelApi.sendData, and Refresh copies the string saved under "value" in the
 * "BlueToothReturn" preferences into a text view. The view is inflated and wired once in
 * onCreateView, using the context captured in onCreate. A nested handler turns the "DATA" bytes of
 * message 215 into a hex string, logs it, and toasts it when the first byte is not 0x05. The
 * hosting activity must be a DeviceController, which onAttach checks.
 */
package com.seldero.xz.seldero.BlueToothUtils.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.csr.mesh.DataModelApi;
import com.seldero.xz.seldero.BlueToothUtils.DeviceController;
import com.seldero.xz.seldero.R;

/**
 * A fragment, which has Send and refresh buttons.
 */
public class SendDataFragment extends Fragment  {

    private OnFragmentInteractionListener mListener;
    /**
     * Set in onAttach from the host activity.
     */
    private DeviceController mController;

    private Fragment mMainFragment;
    private Context mContext;
    private View contentView;
    private Button mSendBtn;
    private Button mRefresh;
    private String mParam1;
    private String mParam2;
    private TextView mReturnData;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = "SendDataFragment";
    /**
     * Built with Handler's no-argument constructor, so it runs on the looper of the thread that
     * creates the fragment.
     */
    private final Handler mMeshHandler = new MeshHandler();

    /**
     * Packs both strings into the argument bundle under ARG_PARAM1 and ARG_PARAM2, so they are
     * kept when the system re-creates the fragment.
     */
    public static SendDataFragment newInstance(String param1, String param2) {
        SendDataFragment fragment = new SendDataFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SendDataFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as the context for reading preferences in senUIrefresh and for the
        // handler's toasts.
        mContext = this.getActivity();
        mMainFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(contentView == null){
            contentView = inflater.inflate(R.layout.fragment_senddata, container, false);
            initial();
        }
        return contentView;
    }

    private void initial(){
        mSendBtn = (Button) contentView.findViewById(R.id.SendDataBtn);
        mReturnData = (TextView) contentView.findViewById(R.id.showreturntext);
        mRefresh = (Button)contentView.findViewById(R.id.returndatarefresh);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press sends the same eight bytes, with 0 as the first argument and false as
                // the last.
                DataModelApi.sendData(0, new byte[]{(byte)0xFF,0x01,0x0B,0x00,0x0A,0x0C,0x00,(byte)0xA0} , false);
            }
        });
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                senUIrefresh();
            }
        });
    }

    /**
     * Masking stops sign extension: (byte)0xFF gives "ff", not "ffffffff". Padded to two digits,
     * so 0x0A gives "0a".
     */
    public static String byteToHex(byte b) {
        int i=b&0xFF;
        return  String.format("%02x", i);
    }

    /**
     * Shows the string last saved under "value" in the private "BlueToothReturn" preferences; if
     * none is saved, the text view is set to an empty string.
     */
    public void senUIrefresh(){
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                "BlueToothReturn", Context.MODE_PRIVATE);
        String streamdata = sharedPref.getString("value", "");
        mReturnData.setText(streamdata);
    }


    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for any activity that is not a DeviceController, and a new
            // ClassCastException with a clearer message is thrown in its place.
            mController = (DeviceController) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Device Controller callback interface.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    // Handler for mesh data stream messages
    private class MeshHandler extends Handler {
        public MeshHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message code 215 is acted on; every other code is ignored.
            switch (msg.what) {
                case 215:
                    byte[] dataseq = msg.getData().getByteArray("DATA");

                    String result_data = " stream data=";
                    // Appends two hex digits per byte; e.g. bytes 0x05 and 0xA0 give " stream
                    // data=05a0".
                    for(int i=0;i<dataseq.length;i++){
                        result_data = result_data +byteToHex(dataseq[i]);
                    }
                    Log.e(TAG,"return" + result_data);
                    // Every stream is logged, but a toast appears only when the first byte is not
                    // 0x05.
                    if(dataseq[0] != (byte)0x05){
                        Toast.makeText(mContext, "result=" + result_data, Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }
}
