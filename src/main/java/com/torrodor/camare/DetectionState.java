/*
 * Pairs a hand detector with the preview width and height it was built for.
 */
package com.torrodor.camare;

import com.galnovio.objectdetect.HandDetect;

public class DetectionState {
    int       width;
    int       height;
    HandDetect detector = null;

}
