/*
 * Holds one target for GimbalSequencer: pan and tilt angles, which the sequencer folds modulo 360,
 * and a time in seconds, where 0 asks for an absolute move and any other value a timed relative
 * move.
 */
package app.gimbal;

public class PanTiltPose {

    int pan;

    int tilt;

    public void setPan(int pan) {
        this.pan = pan;
    }

    public void setTilt(int tilt) {
        this.tilt = tilt;
    }

    public void setTime(int position) {
        this.time = position;
    }

    int time;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("pan:");
        builder.append(pan);
        builder.append(" tilt:");
        builder.append(tilt);
        builder.append(" time:");
        builder.append(time);
        return builder.toString();
    }


}
