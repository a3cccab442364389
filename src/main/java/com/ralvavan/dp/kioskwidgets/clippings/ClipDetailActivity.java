/*
 * Activity that shows one ClippingClip: onCreate reads the clip from the intent, uses its name as
 * the title and gives its file's absolute path to an AsyncImageView. The button's handler sends
 * the clip back and closes the screen.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ralvavan.dp.kioskwidgets.R;
import com.ralvavan.utils.widgets.AsyncImageView;

/**
 * Shows a clip (extra "ExClippingClip") whole. Its button goes back to the issue: the screen ends
 * with result 2 and the clip under "GoToReader", for its starter to open the reader at the clip.
 */
public class ClipDetailActivity extends Activity {

    private ClippingClip clipping;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.afdpkw_clip_detail);

        // The extra is required: without it the clip is null and the next line cannot run.
        clipping = (ClippingClip) getIntent().getSerializableExtra("ExClippingClip");
        setTitle(clipping.getName());
        ((AsyncImageView) findViewById(R.id.afdpkw_clip_detail_image)).setUrl(clipping.getFile().getAbsolutePath());

        findViewById(R.id.afdpkw_clip_detail_go_to_reader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToReader();
            }
        });
    }

    private void goToReader() {
        Intent data = new Intent();
        data.putExtra("GoToReader", clipping);
        // setResult comes before finish so that the starter receives the code and the clip.
        setResult(2, data);
        finish();
    }
}
