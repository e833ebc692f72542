/*
 * onCreate restores the list of cards added so far and shows the swipe guide. Either guide button
 * starts a background thread that feeds microphone samples to the decoder chain. The decoder calls
 * onMRRead on that thread, which posts the track to the main thread. There onTrackRead either
 * opens the next screen or shows an error and keeps listening. The volatile isReading flag is the
 * only state shared between the threads: clearing it ends the reader loop, which then releases the
 * recorder.
 */
package com.melvirix.ecard.screen.addPayment;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.screen.MainActivity;
import com.melvirix.ecard.screen.membership_list.MembershipInfomationActivity;
import com.melvirix.ecard.screen.payment_list.CardInfomationActivity;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.util.EcardUtils;
import com.melvirix.ecard.util.PrefsHelper;
import com.prinotor.crpexport.EdgeIntervalHandler;
import com.prinotor.crpexport.OnReadListener;
import com.prinotor.crpexport.SampleHandler2;
import com.prinotor.crpexport.Track2Decoder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads a card swiped through the audio-jack reader: after the swipe guide, the microphone input
 * (16-bit PCM) goes through the track-2 decoder. A payment card's track becomes a new card, last
 * in the list handed to CardInfomationActivity; a membership card's track goes to
 * MembershipInfomationActivity as its number.
 */
public class AddPaymentCardActivity extends Activity implements OnReadListener {
    /**
     * Used for both the buffer size query and the recorder, so the two always agree.
     */
    private static final int SAMPLE_RATE = 44100;

    private String TAG = getClass().getSimpleName();

    private ArrayList<CardData> mArrCardData;
    private boolean isMembership;
    private String mCardTotalSize;
    private CardManager mBluetoothSandData;
    private CardSwipeGuideCustomDialog mGuideDialog;

    /**
     * EdgeIntervalHandler passes its output to Track2Decoder, which reports finished tracks back
     * to this activity through OnReadListener.
     */
    private final SampleHandler2 mSampleHandler = new EdgeIntervalHandler(new Track2Decoder(this, TAG, 25f));
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the main thread clears it while the reader thread polls it in its loop.
     */
    private volatile boolean isReading = false;

    /**
     * Both guide buttons share this listener, so either one closes the guide and starts listening.
     */
    private View.OnClickListener startListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mGuideDialog.dismiss();
            startReading();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screens_add_payment_card);

        // CardInfomationActivity sends the cards added so far as "AddCardData",
        // MembershipScanTypeActivity as "CardData".
        Intent intent = getIntent();
        // Checked in this order. If both extras are missing, an empty list is used, so the new
        // card becomes the first one.
        mArrCardData = intent.getParcelableArrayListExtra("AddCardData");
        if (mArrCardData == null) {
            mArrCardData = intent.getParcelableArrayListExtra("CardData");
        }
        if (mArrCardData == null) {
            mArrCardData = new ArrayList<>();
        }
        // The flag arrives encoded by PrefsHelper, and it is false when the extra is missing.
        isMembership = PrefsHelper.decodeBoolean(intent.getStringExtra("isMembership"), false);
        mCardTotalSize = intent.getStringExtra("cardTotalSize");

        // Shares MainActivity's CardManager instance, so the add mode set here stays on that
        // shared object.
        mBluetoothSandData = MainActivity.mBluetoothSandData;
        mBluetoothSandData.setAddMode(isMembership);

        ((TextView) findViewById(R.id.act_title)).setText(R.string.screens_add_card_title);
        findViewById(R.id.act_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        EcardUtils utils = new EcardUtils(this);
        // Draws one bullet more than the cards so far and selects the last one, the card being
        // added. For example, with 2 cards there are 3 bullets and index 2 is selected.
        utils.selectBulletIndicator(utils.createAddCardIndicator(
                (FrameLayout) findViewById(R.id.screens_add_card_indicator), mArrCardData.size() + 1), mArrCardData.size(), false);

        mGuideDialog = new CardSwipeGuideCustomDialog(this, startListener, startListener);
        mGuideDialog.show();
    }

    private void startReading() {
        // The size is in bytes. The short array below holds half as many elements, because each
        // 16-bit sample takes two bytes.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        isReading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                short[] samples = new short[bufferSize / 2];
                while (isReading) {
                    int count = audioRecord.read(samples, 0, samples.length);
                    // When handle reports a complete read, the handler is reset so the next swipe
                    // starts from a clean state.
                    if (count > 0 && mSampleHandler.handle(samples, count)) {
                        mSampleHandler.reset();
                    }
                }
                // The recorder is stopped and released on this thread, only after the loop sees
                // isReading false.
                audioRecord.stop();
                audioRecord.release();
            }
        }).start();
    }

    /** Called on the reading thread with the characters between the start and end sentinels. */
    @Override
    public void onMRRead(byte[] data, short length) {
        // Exactly length bytes are taken as US-ASCII; the rest of the array is ignored.
        final String track = new String(data, 0, length, StandardCharsets.US_ASCII);
        // Posted to the main thread because onTrackRead starts activities and shows toasts.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onTrackRead(track);
            }
        });
    }

    private void onTrackRead(String track) {
        // Drops tracks that arrive after a result was already handled or after onDestroy, so only
        // one screen is opened.
        if (!isReading) {
            return;
        }
        Logger.debug(TAG, "onTrackRead length : " + track.length());
        if (isMembership) {
            // Cleared before leaving so the reader loop ends and frees the microphone.
            isReading = false;
            Intent intent = new Intent(this, MembershipInfomationActivity.class);
            intent.putExtra("Barcode_Number", PrefsHelper.encodeString(mBluetoothSandData.frameCommand(track)));
            intent.putExtra("Barcode_type", PrefsHelper.encodeInt(1));
            // A track that is not plain digits carries no usable number; the user types it.
            intent.putExtra("JIS2_type", PrefsHelper.encodeBoolean(!mBluetoothSandData.isNumeric(track)));
            intent.putParcelableArrayListExtra("CardData", mArrCardData);
            intent.putExtra("cardTotalSize", mCardTotalSize);
            startActivity(intent);
            finish();
        } else if (mBluetoothSandData.isValidMembershipNumber(track)) {
            // A payment track: number, '=', expiry YYMM, ...
            isReading = false;
            // Example: for a track "1234…=2506101…", the part after '=' is "2506101…" and its
            // first four characters give yymm "2506".
            String yymm = track.split("=")[1].substring(0, 4);
            CardData card = new CardData();
            card.setCardNumber(mBluetoothSandData.frameCardNumber(track));
            card.setBrand(mBluetoothSandData.getCardType());
            // Rearranges YYMM into MM/YY: "2506" becomes "06/25".
            card.setExpiry(yymm.substring(2, 4) + "/" + yymm.substring(0, 2));
            mArrCardData.add(card);
            Intent intent = new Intent(this, CardInfomationActivity.class);
            intent.putParcelableArrayListExtra("CardData", mArrCardData);
            startActivity(intent);
            finish();
        } else {
            // isReading stays true here, so the thread keeps listening and the user can swipe
            // again.
            EcardUtils.showCustomToast(this, getString(R.string.str_registration_fail_title),
                    getString(R.string.str_registration_fail_msg), getResources().getDrawable(R.drawable.img_errorscopy_2));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the reader loop, which then releases the recorder. The guide is dismissed if it is
        // still up, because a dialog cannot outlive its activity's window.
        isReading = false;
        if (mGuideDialog.isShowing()) {
            mGuideDialog.dismiss();
        }
    }
}
