// Stand-in for the face liveness SDK (a camera-and-vision device SDK that can't be had here):
// initialize only records its arguments; it checks no licence and lets nothing pass one.
package cn.unitid.liveness;

import android.content.Context;

public class FaceSDKManager {
    private static final FaceSDKManager INSTANCE = new FaceSDKManager();
    private FaceConfig faceConfig = new FaceConfig();
    private String licenseId, licenseFileName;

    public static FaceSDKManager getInstance() { return INSTANCE; }

    public void initialize(Context context, String licenseId, String licenseFileName) {
        this.licenseId = licenseId;
        this.licenseFileName = licenseFileName;
    }

    public FaceConfig getFaceConfig() { return faceConfig; }
    public void setFaceConfig(FaceConfig faceConfig) { this.faceConfig = faceConfig; }
}
