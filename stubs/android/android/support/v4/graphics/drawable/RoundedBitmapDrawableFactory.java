// Stand-in for android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory.
package android.support.v4.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

public class RoundedBitmapDrawableFactory {

    public static RoundedBitmapDrawable create(Resources res, Bitmap bitmap) {
        // Returns this plain class on every API level, unlike the support factory.
        return new RoundedBitmapDrawable(res, bitmap);
    }
}
