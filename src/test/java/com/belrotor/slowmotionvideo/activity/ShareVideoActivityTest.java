package com.belrotor.slowmotionvideo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.VideoView;

import com.belrotor.slowmotionvideo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class ShareVideoActivityTest {

    private final File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4");

    private ShareVideoActivity open() throws IOException {
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareVideoActivity.class)
                .putExtra("VideoPath", video.getPath());
        return Robolectric.buildActivity(ShareVideoActivity.class, intent).setup().get();
    }

    @Test
    public void opensFullscreenWithTitleFontAndVideo() throws IOException {
        ShareVideoActivity activity = open();
        TextView title = activity.findViewById(R.id.toolbarTitle);
        assertEquals("Save & Share", title.getText().toString());
        assertEquals(Typeface.create("sans-serif-condensed", Typeface.NORMAL), title.getTypeface());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        VideoView videoView = activity.findViewById(R.id.videoview);
        assertEquals(video.getPath(), shadowOf(videoView).getVideoPath());
    }

    @Test
    public void opensWithoutPathAndPlaysNothing() {
        ShareVideoActivity activity = Robolectric.buildActivity(ShareVideoActivity.class).setup().get();
        assertEquals("Save & Share", ((TextView) activity.findViewById(R.id.toolbarTitle)).getText().toString());
        assertNull(shadowOf((VideoView) activity.findViewById(R.id.videoview)).getVideoPath());
        assertTrue(ShadowLog.getLogsForTag("ShareVideoActivity").get(0).msg.equals("onCreate: null path"));
    }
}
