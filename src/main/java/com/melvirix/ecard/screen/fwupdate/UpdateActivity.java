/*
 * Downloads an MCU firmware image from the URL in the MCU_URL extra and sends it to the card over
 * Bluetooth LE while showing progress. On API 23 and later the file is queued with
 * DownloadManager, and the receiver registered in onResume reacts to the matching completion
 * broadcast; on older versions an AsyncTask streams the file over HttpURLConnection. Both paths
 * end the same way: localfile points at a file named after the URL's last path segment, the file
 * is turned into chunked transfer packets through the CardManager shared from MainActivity, and a
 * FirmwareUpdateRequest runs on MainActivity.mBluetoothLeService. The request callback hands
 * success or failure to SuccessActivity, and the transport listener drives the progress bar.
 */
package com.melvirix.ecard.screen.fwupdate;

import android.app.DownloadManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melvirix.ecard.R;
import com.melvirix.ecard.util.PrefsHelper;
import com.melvirix.ecard.common.PrefKeys;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.sdk.data.FirmwareFileReader;
import com.melvirix.ecard.sdk.firmware.BleRequest;
import com.melvirix.ecard.sdk.firmware.FirmwareUpdateRequest;
import com.melvirix.ecard.sdk.firmware.ResponseCallback;
import com.melvirix.ecard.sdk.firmware.TransportListener;
import com.melvirix.ecard.sdk.printer.Printer;
import com.melvirix.ecard.sdk.protocol.CardTransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Pattern;

public class UpdateActivity extends AppCompatActivity implements Printer {

    private String TAG = getClass().getSimpleName();

    /**
     * Taken from MainActivity.mBluetoothSandData in onCreate. It normalizes the version params and
     * builds the chunked transfer.
     */
    public CardManager mBluetoothSandData;

    /**
     * Built by loadFirmwareUpdatePackets. Its chunk count sets the progress bar maximum.
     */
    private CardTransfer mFirmwareUpdatePackets;

    public boolean mEnabledLog = true;

    private LinearLayout layout_update_start, layout_update_fail, verification_btn_layout;
    private Button verification_btn;
    private ImageView act_back_btn;
    private TextView act_title;
    private ProgressBar progressbar_init;
    /**
     * Starts as ('0','0','0') and is replaced by the result of CardManager.normalizeParams on each
     * load.
     */
    private CardTransfer.Params mFirmwareVersion;
    private int intMaxSize = 0;
    private String MCU_URL ="";

    private DownloadManager downloadManager;

    /**
     * Id of the queued DownloadManager job. It is -1 until enqueue runs, and the receiver ignores
     * completions carrying any other id.
     */
    private long Download_Id = -1;
    private DownloadManager.Request request;
    private String mMCUFileName;

    /**
     * The request that is currently running. It is cancelled before a new one starts and cleared
     * when the callback ends in a response or an error.
     */
    private BleRequest mCurrentBleRequest;
    private Uri localfile;

    /**
     * Receives every DownloadManager completion while the activity is resumed; the id check limits
     * it to this activity's job.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    && intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == Download_Id){
                Logger.debug(TAG ,"MCU DOWNLOAD_COMPLETE");

                // Opens the file in the app's public MCU_BLE folder under the name taken from the
                // URL's last path segment.
                File newFile = new File(Environment.getExternalStoragePublicDirectory(
                        "/Android/data/"+ PrefKeys.PACKAGE_NAME)+
                        "/MCU_BLE/"+ mMCUFileName);

                localfile = Uri.fromFile(newFile);

                // loadFirmwareUpdatePackets runs again inside requestFirmwareUpdate, and its
                // result is checked there.
                loadFirmwareUpdatePackets();
                requestFirmwareUpdate();

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_bpay);

        // Without extras MCU_URL stays empty, and the check below then skips the download, so no
        // transfer starts.
        if(getIntent().getExtras() != null){
            Intent intent = getIntent();
            MCU_URL = PrefsHelper.decodeString(intent.getStringExtra("MCU_URL"));
            Logger.debug(TAG ,"MCU_URL : "+MCU_URL);
        }

        act_title = (TextView)findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_updateing_bpay));

        layout_update_start = (LinearLayout)findViewById(R.id.layout_update_start);
        layout_update_fail = (LinearLayout)findViewById(R.id.layout_update_fail);
        verification_btn_layout = (LinearLayout)findViewById(R.id.verification_btn_layout);

        verification_btn = (Button)findViewById(R.id.verification_btn);
        verification_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UpdateActivity.this, OtaUpdateActivity.class);
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, MainActivity.mBluetoothLeService.getBluetoothDevice());
                startActivity(intent);
                finish();
            }
        });
        act_back_btn = (ImageView)findViewById(R.id.act_back_btn);
        act_back_btn.setVisibility(View.INVISIBLE);
        // The download and device-selection controls in this layout are hidden, because this
        // screen starts the download itself.
        findViewById(R.id.start_download).setVisibility(View.GONE);
        findViewById(R.id.selected_ble_device).setVisibility(View.GONE);

        mFirmwareVersion = new CardTransfer.Params('0', '0', '0');
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        progressbar_init = (ProgressBar) findViewById(R.id.progressbar_init);

        /**
         * MCU Download
         */
        if(!"".equals(MCU_URL)){
            MCUDownload(MCU_URL);
        }
    }

    /**
     * Reads the whole firmware file from localfile through the content resolver, normalizes the
     * version params and builds the transfer. It returns false if the read throws, leaving any
     * earlier packets in place, and true otherwise. Example: a file split into 120 chunks sets the
     * progress bar maximum to 120.
     */
    private boolean loadFirmwareUpdatePackets() {

        byte[] packet;

        try {
            packet = FirmwareFileReader.readFromUri(getContentResolver(), localfile);
        } catch (Exception e) {
            Logger.error(TAG, "Failed load firmware data : " + e);
            return false;
        }

        mFirmwareVersion = mBluetoothSandData.normalizeParams(mFirmwareVersion);

        mFirmwareUpdatePackets = mBluetoothSandData.buildFirmwareTransfer(packet, mFirmwareVersion);
        progressbar_init.setMax(mFirmwareUpdatePackets.chunks.size());
        Logger.debug(TAG, "Failed load firmware intMaxSize11 : " + mFirmwareUpdatePackets.chunks.size());
        Logger.debug(TAG, "Failed load firmware intMaxSize : " + intMaxSize);
        return true;

    }

    private void updateFailVisible(){

        layout_update_start.setVisibility(View.GONE);
        layout_update_fail.setVisibility(View.VISIBLE);
        verification_btn_layout.setVisibility(View.VISIBLE);
    }

    /**
     * Starts the transfer. It needs MainActivity's service; without it, it only logs and returns.
     * If loading fails, it opens SuccessActivity with UPDATE_SUCCESS set to false.
     */
    private void requestFirmwareUpdate() {
        BluetoothLeService service = MainActivity.mBluetoothLeService;
        if (service == null) {
            Logger.error(TAG, "ERROR, requestFirmwareUpdate: service == null!!!");
            Logger.error(TAG, "wait bluetooth service");
            return;
        }

        // Only one request runs at a time, so any earlier request is cancelled first.
        if (mCurrentBleRequest != null)
            mCurrentBleRequest.cancel();

        if (!loadFirmwareUpdatePackets()) {
            Logger.error(TAG, "ERROR, requestFirmwareUpdate: loadFirmwareUpdatePackets() returns FALSE!!!");

            Intent intent = new Intent(UpdateActivity.this, SuccessActivity.class);
            intent.putExtra("MCU_FW_UPDATE", PrefsHelper.encodeBoolean(true));
            intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(false));
            startActivity(intent);
            finish();

            return;
        }


        // onSuccess deletes the downloaded files, closes the connection and reports success.
        // onError shows the error code in a toast and reports failure. Both open SuccessActivity
        // with MCU_FW_UPDATE set to true.
        ResponseCallback<String> callback = new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                Logger.info(TAG, "F/W Update Success: " + response);

                mCurrentBleRequest = null;
            }

            @Override
            public void onSuccess() {
                Logger.info(TAG, "F/W Update onSuccess onSuccess : ");

                try{

                    // Each child file is deleted first because File.delete removes only empty
                    // directories; the folder itself is deleted last.
                    File dir = new File (Environment.getExternalStoragePublicDirectory("/Android/data/"+ PrefKeys.PACKAGE_NAME) +
                            "/MCU_BLE/");

                    File[] childFileList = dir.listFiles();
                    for (File childFile : childFileList) {
                        childFile.delete(); //하위 파일
                    }
                    dir.delete();

                    // The connection is torn down before the result screen opens.
                    BluetoothLeService.disconnectAndCancel();
                    MainActivity.mBluetoothLeService.closeGatt();

                    Intent intent = new Intent(UpdateActivity.this, SuccessActivity.class);
                    intent.putExtra("MCU_FW_UPDATE", PrefsHelper.encodeBoolean(true));
                    intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(true));
                    startActivity(intent);
                    finish();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int error) {
                Logger.error(TAG, "ERROR, FirmwareUpdateRequest, onError: error = " + error);
                Toast.makeText(UpdateActivity.this, "F/W Update Error " + error, Toast.LENGTH_LONG).show();
                mCurrentBleRequest = null;

                Intent intent = new Intent(UpdateActivity.this, SuccessActivity.class);
                intent.putExtra("MCU_FW_UPDATE", PrefsHelper.encodeBoolean(true));
                intent.putExtra("UPDATE_SUCCESS", PrefsHelper.encodeBoolean(false));
                startActivity(intent);
                finish();

            }
        };

        FirmwareUpdateRequest request = new FirmwareUpdateRequest(mFirmwareUpdatePackets, callback);

        // A transport message made only of digits is read as a position on the bar, whose maximum
        // is the chunk count; any other message is only logged. Example: "37" sets progress to 37,
        // "0" is skipped by the positive check, and "done" fails the pattern.
        request.setListener(new TransportListener() {
            @Override
            public void onTransport(String transport) {
                Logger.error(TAG, "onTransport ### : " + transport);

                String patternStr = "^[0-9]*$";
                if (Pattern.matches(patternStr, transport)) {
                    int progress = Integer.valueOf(transport).intValue();
                    if(progress >0){
                        progressbar_init.setProgress(progress);
                    }
                }
            }
        });
        request.setVerbose(mEnabledLog);
        // High priority is requested on the service before the request starts sending.
        service.requestHighPriority();
        request.start(service);

        // The request is kept so that a later call can cancel it.
        mCurrentBleRequest = request;
        mCurrentBleRequest.setVerbose(false);
    }


    /**
     * Printer output is discarded.
     */
    @Override
    public void print(String message) {
    }

    public BluetoothLeService getBluetoothService() {
        return null;
    }

    // Back key pass
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                return false;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Unregisters the receiver that onResume registered. The two calls must stay paired, and a
     * completion broadcast sent while the activity is paused is not seen here.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(downloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(downloadReceiver, filter);
    }

    /**
     * Chooses the download path by API level. From API 23 up, DownloadManager is used over Wi-Fi
     * or mobile data and the broadcast is awaited; older versions fetch the file directly with
     * ImageDownload. The file name is the last path segment of the URL: a URL ending in
     * /fw/mcu_v2.bin gives mcu_v2.bin. Exceptions, such as a URL with no path segments, are
     * printed and nothing further starts.
     */
    private void MCUDownload(String NEW_URL) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try{
                Uri uri = Uri.parse(NEW_URL); // 다운로드 할 URL
                if(downloadManager == null){
                    downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                }

                request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                List<String> pathSegmentsList = uri.getPathSegments(); // 파일 이름 추출
                File npath = Environment.getExternalStoragePublicDirectory(PrefKeys.DOWNLOAD_DIR);
                // The public download folder is created before DownloadManager is told to write
                // into it.
                npath.mkdirs();
                request.setDestinationInExternalPublicDir(PrefKeys.DOWNLOAD_DIR, pathSegmentsList.get(pathSegmentsList.size()-1));

                mMCUFileName = pathSegmentsList.get(pathSegmentsList.size()-1);
                Download_Id =downloadManager.enqueue(request); // 다운로드 요청;

                Logger.debug(TAG ,"MCUDownload mMCUFileName : "+mMCUFileName);

            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            try{
                Uri uri = Uri.parse(NEW_URL); // 다운로드 할 URL
                if(downloadManager == null){
                    downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
                }

                request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);

                List<String> pathSegmentsList = uri.getPathSegments(); // 파일 이름 추출
                mMCUFileName = pathSegmentsList.get(pathSegmentsList.size()-1);

                Logger.debug(TAG ,"MCUDownload mMCUFileName : "+mMCUFileName);

                new ImageDownload().execute(NEW_URL);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Streams the URL into DOWNLOAD_DIR in 1024-byte reads on a background thread. onPostExecute
     * then runs on the main thread to load the file and send it.
     */
    private class ImageDownload extends AsyncTask<String, Integer, String> {
        String savePath = Environment.getExternalStoragePublicDirectory(PrefKeys.DOWNLOAD_DIR).getPath();
        private String fileName;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... urls) {

            File folder = new File(savePath);
            if(!folder.exists()){
                folder.mkdirs();
            }

            int count;
            String filePath = "";
            try {
                String fileUrl = urls[0];

                filePath = savePath + "/" + mMCUFileName;


                URL url = new URL(fileUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();

                // getResponseCode performs the request. A status of 400 or above makes
                // getInputStream throw, which lands in the catch below.
                conn.getResponseCode();

                File newfile = new File(filePath);
                InputStream is = conn.getInputStream();
                OutputStream output = new FileOutputStream(newfile);

                byte data[] = new byte[1024];

                // read returns -1 at the end of the stream, which ends the loop.
                while ((count = is.read(data)) > 0) {
                    output.write(data, 0, count);
                }
                output.close();
                is.close();
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                // A failed download leaves no file, so the load in onPostExecute fails and shows the failure screen.
                new File(filePath).delete();
            }
            return null;
        }

        /**
         * Runs on the main thread, so it can update the progress bar. It rebuilds the path from
         * DOWNLOAD_DIR and the same file name that doInBackground wrote to, then starts the
         * transfer.
         */
        protected void onPostExecute(String string) {

            Logger.debug(TAG ,"onPostExecute : ");

            File newFile = new File(Environment.getExternalStoragePublicDirectory(PrefKeys.DOWNLOAD_DIR)+
                    "/"+mMCUFileName);

                localfile = Uri.fromFile(newFile);

                loadFirmwareUpdatePackets();
                requestFirmwareUpdate();

            super.onPostExecute(string);
    }
}
}
