/*
 * Shows an animated GIF instruction screen, then moves on to PasswordActivity when the confirm
 * button is tapped. onCreate wires up the views and loads the GIF from resources. It also posts a
 * delayed task that enables the button after TIME_OUT milliseconds. Pressing back instead marks
 * the shared Bluetooth LE service held by MainActivity as closing, disconnects it and finishes
 * every activity in the task.
 */
package com.melvirix.ecard.screen;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvirix.ecard.R;
import com.melvirix.ecard.util.PrefsHelper;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class PasswordGIFActivity extends AppCompatActivity {
    private TextView act_title = null;
    private GifImageView gif_image_view = null;

    private ImageView act_back_btn = null;

    private Button ok_i_got_it_btn = null;

    private boolean isMainActivity = false;
    /**
     * Delay in milliseconds (5000, i.e. 5 s) before the confirm button is set enabled; static, so
     * every instance of this screen shares it.
     */
    private static int TIME_OUT = 5000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_gif);

        // The "MainSkip" extra is read only when the intent carries extras, with false passed as
        // the fallback; otherwise isMainActivity keeps its initial false.
        if(getIntent().getExtras() != null) {
            isMainActivity = PrefsHelper.decodeBoolean(getIntent().getStringExtra("MainSkip"), false);
        }

        act_title = (TextView) findViewById(R.id.act_title);
        act_title.setText(getResources().getString(R.string.str_tap_code));

        gif_image_view = (GifImageView)findViewById(R.id.gif_image_view);

        act_back_btn = (ImageView) findViewById(R.id.act_back_btn);
        // INVISIBLE hides the arrow but keeps its layout space, so the title does not shift.
        act_back_btn.setVisibility(View.INVISIBLE);

        ok_i_got_it_btn = (Button) findViewById(R.id.ok_i_got_it_btn);

        ok_i_got_it_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing after starting PasswordActivity drops this screen from the back stack,
                // so back from PasswordActivity does not return here.
                Intent passactivity = new Intent(PasswordGIFActivity.this, PasswordActivity.class);
                startActivity(passactivity);
                finish();
            }
        });

        // If the GIF resource is missing or cannot be decoded, the exception is printed and the
        // image view stays empty while the rest of the screen still works.
        try {
            GifDrawable gifFile = new GifDrawable(getResources(), R.drawable.bpay);
            gif_image_view.setImageDrawable(gifFile);

        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The Handler is created on the main thread, so run executes on the UI thread once the
        // 5000 ms delay has passed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ok_i_got_it_btn.setEnabled(true);
            }
        }, TIME_OUT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Marks the shared service as closing, then disconnects it, both before finishAffinity
        // closes the task.
        MainActivity.mBluetoothLeService.isCloseRequested = true;
        MainActivity.mBluetoothLeService.disconnectAndCancel();

        // finishAffinity finishes this activity and those below it in the task with the same
        // affinity, so back leaves the app rather than returning to an earlier screen.
        finishAffinity();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
