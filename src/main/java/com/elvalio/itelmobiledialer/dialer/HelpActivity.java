/*
 * Shows the help layout and fills its background image view through the shared Glide loader, using
 * the file name held in a string resource.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.os.Bundle;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.GlideImageLoader;
import com.elvalio.mobiledialer.moittry_ltd.call_desh_20133.R;

public class HelpActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        ImageView view = (ImageView) findViewById(R.id.background_image_view);

        // setContentView must run before this so the image view exists to load into.
        GlideImageLoader.getInstance(this).loadBackground(this, view, getString(R.string.background_file_name));
    }

    @Override
    protected void onResume() {
        // No extra work on resume beyond the base activity's.
        super.onResume();
    }
}
