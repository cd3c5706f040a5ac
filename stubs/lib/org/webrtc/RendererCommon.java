/* Stand-in for org.webrtc.RendererCommon: the scaling types of the video renderers. */
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FILL }
}
