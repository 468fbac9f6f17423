/*
 * Scales a bitmap to a size derived from the screen and the current orientation, returning null
 * when the input is null. With type 1 the result keeps the image's own aspect ratio and fits it to
 * two thirds of a screen side, adjusted by the picWidth/picHeight ratio. Any other type ignores
 * the image's proportions and takes the screen width (portrait) or height (landscape) less a small
 * margin as width, with a 9:16 height scaled by the same ratio.
 */
package com.elvirix.travel;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;

public class BitMapUtils {

    public static Bitmap getInstance(Bitmap b, Activity activity, int deviceWidth, int deviceHeight, int picWidth, int picHeight, int type) {
        Bitmap rs = null;
        if (b != null) {
            final Double imgWidth = Double.valueOf (b.getWidth());
            final Double imgHeight = Double.valueOf (b.getHeight());
            // Above 1 means wider than tall; this picks between the land and port bounds below.
            final Double imgRatio = imgWidth/imgHeight;

            Double bitmapWidth = 0.0;
            Double bitmapHeight = 0.0;

            // type이 1이면 이미지 비율을 맞춰준다
            if (type == 1){
                // picHeight must not be 0.
                final Double picDivider = Double.valueOf ((double) picWidth/picHeight);
                // 스크린 모드가 Portrait이면,
                Double portHeight = 0.0;
                Double portWidth = 0.0;
                Double landHeight = 0.0;
                Double landWidth = 0.0;

                // Both orientations use two thirds of a screen side. In portrait the wide-image
                // bound comes from the width and the tall-image bound from the height; in
                // landscape both come from the height. Example, portrait 1080x1920 with picWidth 4
                // and picHeight 3 (ratio 1.33): landWidth 720, landHeight 960, portHeight 1280,
                // portWidth about 1707.
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    landWidth = (Double.valueOf(deviceWidth) * 2 / 3);
                    landHeight = landWidth * picDivider;
                    portHeight = Double.valueOf(deviceHeight) * 2 / 3;
                    portWidth = (portHeight * picDivider);
                } else {
                    landWidth  = (Double.valueOf(deviceHeight) * 2 / 3);
                    landHeight = landWidth * picDivider;
                    portHeight = Double.valueOf(deviceHeight) * 2 / 3;
                    portWidth = (portHeight * picDivider);
                }

                Double resultWidth = 0.0;
                Double resultHeight = 0.0;
                bitmapWidth = 0.0;
                bitmapHeight = 0.0;

                // 이미지 가로 길이가 더 길면 기준 사진다.(그렇다면 가로 길이를 줄여준다). 즉, 나누는 값이 1보다 큰경우
                if (imgRatio > 1) {
                    // 4:3 가로형은 기준값 정사각형 보다 큼
                    if (picDivider > imgRatio) {
                        resultWidth = landHeight * imgRatio;        // 높이를 기준 스크린
                        resultHeight = landHeight;
                    } else {
                        // Continuing the example, an 800x600 image has the same 1.33 ratio, so it
                        // lands here and gets 720 wide and 720 / 1.33 = 540 high, keeping its
                        // proportions.
                        resultWidth = landWidth;
                        resultHeight = landWidth / imgRatio;
                    }
                } else {
                    // 3:4 세로형
                    if (picDivider > imgRatio) {
                        resultWidth = (portHeight * imgRatio);
                        resultHeight = portHeight;
                    } else {
                        resultWidth = portWidth;
                        resultHeight = portWidth / imgRatio;
                    }
                }

                final Double scaleRatio = resultWidth / resultHeight;
                bitmapWidth = resultWidth;
                bitmapHeight = resultHeight;
                // intValue truncates, and createScaledBitmap throws IllegalArgumentException if
                // either size ends up 0 or less.
                rs = Bitmap.createScaledBitmap(b, bitmapWidth.intValue(), bitmapHeight.intValue(), true);
            } else {
                final Double picDivider = (double) picWidth/picHeight;
                // 스크린 모드가 Portrait이면,
                if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

                    bitmapWidth = Double.valueOf(deviceWidth) - 16.0;
                    // For example, a width of 1080 with picDivider 1.0 gives 1064 * 9/16 = 598.5,
                    // which truncates to 598.
                    bitmapHeight = bitmapWidth * 1.0 / picDivider * 9.0 / 16.0;
                    rs = Bitmap.createScaledBitmap(b, bitmapWidth.intValue(), bitmapHeight.intValue(), true);
                } else {

                    // Landscape takes the screen height less 12 as width; with a height of 1080
                    // and ratio 1.0 that gives 1068 * 9/16 = 600.75, truncated to 600.
                    bitmapWidth = Double.valueOf(deviceHeight) - 12.0;
                    bitmapHeight = bitmapWidth * 1.0 / picDivider * 9.0 / 16.0;
                    rs = Bitmap.createScaledBitmap(b, bitmapWidth.intValue(), bitmapHeight.intValue(), true);
                }
            }

        }
        return rs;
    }
}
