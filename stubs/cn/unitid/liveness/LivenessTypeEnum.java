// Stand-in for the face liveness SDK (a camera-and-vision device SDK that can't be had here).
package cn.unitid.liveness;

public enum LivenessTypeEnum { Eye, Mouth, HeadUp, HeadDown, HeadLeft, HeadRight, HeadLeftOrRight }
