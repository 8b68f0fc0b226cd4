/*
 * Plain data holder for one coupon, with its image state and three groups of attachments, made
 * sortable by distance.
 */
package pl.melvalix.melvalix;

import android.graphics.Bitmap;

public class CouponsAll implements Comparable { /* scalenie kuponów i pojedyńczych kuponów */
    /* Kupony odczyt */
    String id,name,description,zip, contactEmail, contactPhone, www
            ,points,pointsForOpen,imageUrl,imageBlob,imageType,imageSha1,available
            ,availableDate,keywords, purchaseDate, realizationDate, info, contact
            ,hash;
    Integer type, activeStatus;
    String color;
    Boolean tryGet;/* informacja czy próbować pobierać zdjecie*/
    Double lat,lon,distance;
    Bitmap picture;
    CouponsFiles[] files;
    CouponsFiles[] filesDescription;
    CouponsFiles[] filesContact;
    Boolean hidden;
    Boolean pointsForOpenActive;
    String validityDays;
    @Override
    public int compareTo(Object another) { /* porównanie dystansu dla funkcji sortowania*/
        double another_distance = ((CouponsAll) another).distance;
        if (another_distance < this.distance)
            return 1;
        else if (another_distance > this.distance)
            return -1;
        else if (another_distance == this.distance)
            return 0;
        return 0;
    }
}
