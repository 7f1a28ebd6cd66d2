// Stand-in for the native call engine's audio frame tap (ylLogic binding): keeps the listener.
package ylLogic;

public class AudioFraming {
    private static final AudioFraming sInstance = new AudioFraming();
    private AudioFramingListner mLsnr;

    public static AudioFraming getInstance() {
        return sInstance;
    }

    public void setLsnr(AudioFramingListner lsnr) {
        mLsnr = lsnr;
    }
}
