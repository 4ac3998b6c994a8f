// Stand-in for the face liveness SDK (a camera-and-vision device SDK that can't be had here):
// the detection settings, kept as given; nothing here detects faces.
package cn.unitid.liveness;

import java.util.List;

/**
 * Holds the detection settings in plain fields behind getters and setters that store and return
 * values as given, with no range checks, and Java's zero, false or null until set.
 */
public class FaceConfig {
    private List<LivenessTypeEnum> livenessTypeList;
    private boolean livenessRandom;
    private float blurnessValue, brightnessValue, notFaceValue, occlusionValue;
    private int cropFaceValue, headPitchValue, headRollValue, headYawValue, minFaceSize, faceDecodeNumberOfThreads;
    private boolean checkFaceQuality;

    public List<LivenessTypeEnum> getLivenessTypeList() { return livenessTypeList; }
    public void setLivenessTypeList(List<LivenessTypeEnum> value) { livenessTypeList = value; }
    public void setLivenessRandom(boolean value) { livenessRandom = value; }
    public float getBlurnessValue() { return blurnessValue; }
    public void setBlurnessValue(float value) { blurnessValue = value; }
    public float getBrightnessValue() { return brightnessValue; }
    public void setBrightnessValue(float value) { brightnessValue = value; }
    public float getNotFaceValue() { return notFaceValue; }
    public void setNotFaceValue(float value) { notFaceValue = value; }
    public float getOcclusionValue() { return occlusionValue; }
    public void setOcclusionValue(float value) { occlusionValue = value; }
    public int getCropFaceValue() { return cropFaceValue; }
    public void setCropFaceValue(int value) { cropFaceValue = value; }
    public int getHeadPitchValue() { return headPitchValue; }
    public void setHeadPitchValue(int value) { headPitchValue = value; }
    public int getHeadRollValue() { return headRollValue; }
    public void setHeadRollValue(int value) { headRollValue = value; }
    public int getHeadYawValue() { return headYawValue; }
    public void setHeadYawValue(int value) { headYawValue = value; }
    public int getMinFaceSize() { return minFaceSize; }
    public void setMinFaceSize(int value) { minFaceSize = value; }
    public int getFaceDecodeNumberOfThreads() { return faceDecodeNumberOfThreads; }
    public void setFaceDecodeNumberOfThreads(int value) { faceDecodeNumberOfThreads = value; }
    public boolean isCheckFaceQuality() { return checkFaceQuality; }
    public void setCheckFaceQuality(boolean value) { checkFaceQuality = value; }
}
