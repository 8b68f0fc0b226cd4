package pl.melvalix.melvalix;

import android.graphics.Bitmap;

public class CouponsFiles {/* pojedyńczy załącznik */

    /* Kupony zalaczniki odczyt */
    String id,imageBlob,imageType,imageSha1,hash,imageUrl;
    String imageOpenUrl,imageViewUrl,imageViewHeaderText,imageViewName;
    /**
     * Links the attachment to a CouponsAll coupon entry.
     */
    CouponsAll couponsInFiles;
    Boolean tryGet;/* informacja czy próbować pobierać zdjecie*/
    Bitmap picture;

}
