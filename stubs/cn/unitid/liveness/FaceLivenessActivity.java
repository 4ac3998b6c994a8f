// Stand-in for the face liveness SDK (a camera-and-vision device SDK that can't be had here):
// the detection screen shows an empty image area and detects nothing. Whoever plays the device
// (a test) delivers the result by calling onLivenessCompletion, e.g. OK with "bestImage0".
package cn.unitid.liveness;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import java.util.HashMap;

public class FaceLivenessActivity extends Activity {
    protected View mImageLayout;
    protected boolean mIsCompletion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImageLayout = new FrameLayout(this);
        setContentView(mImageLayout);
    }

    public void stopPreview() {
    }

    public void onLivenessCompletion(FaceStatusEnum status, String message, HashMap<String, String> base64ImageMap) {
        if (status == FaceStatusEnum.OK) {
            mIsCompletion = true;
        }
    }
}
