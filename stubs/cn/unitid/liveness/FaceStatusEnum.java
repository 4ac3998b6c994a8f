// Stand-in for the face liveness SDK (a camera-and-vision device SDK that can't be had here).
package cn.unitid.liveness;

public enum FaceStatusEnum { OK, Error_DetectTimeout, Error_LivenessTimeout, Error_Timeout }
