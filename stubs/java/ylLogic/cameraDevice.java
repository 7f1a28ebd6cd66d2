// Stand-in for the native call engine's camera description (ylLogic binding).
package ylLogic;

public class cameraDevice {
    public String m_strName;
    /** 0 back, 1 front (android.hardware.Camera.CameraInfo facing). */
    public int m_iType;
}
