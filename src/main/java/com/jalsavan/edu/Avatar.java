/*
 * Shows an avatar made of three ImageViews (picture, badge and profile photo) found inside a given
 * view, loading drawables or downloaded photos into them through Picasso. A constructor reads
 * pixel sizes for one size mode, and every later load is resized to those sizes. setAvatar
 * resolves an id through the avatar array resource with getActive and get, and stores ids of 100
 * or more. setProfilePic reads that stored id for its gender fallback. Otherwise it shows a local
 * copy of the named photo, or downloads the photo, saves it and shows the saved file. setInactive
 * dims all three views.
 */
package com.jalsavan.edu;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.jalsavan.edu.util.Storage;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;

public class Avatar {

    private Context ctx = null;
    /**
     * Set only by setAvatar, and only for ids of 100 or more; it stays 0 until then. setProfilePic
     * reads its first digit.
     */
    private int avatarId = 0;

    private ImageView avatarPic = null;
    private ImageView avatarBadge = null;
    private ImageView avatarProfile = null;
    /**
     * Pixel sizes filled by one of the set...Measurements methods; they stay 0 if no mode was
     * applied.
     */
    private int avatarWidth = 0;
    private int avatarHeight = 0;
    private int avatarProfileMeasurements = 0;
    private int badgeMeasurements = 0;

    /**
     * Mode last applied; setProfilePic chooses padding by it.
     */
    private int measurementsMode = 1;
    
    /**
     * Most recent download target, replaced on each setProfilePic call that has to download.
     */
    private Target targetSave;
    
    public static final String IMAGE_DIRECTORY_NAME = "jalsavan";
    
    public static final int BIG_MEASUREMENTS = 1;
    public static final int SMALL_MEASUREMENTS = 2;
    public static final int MEDIUM_MEASUREMENTS = 3;
    
    /**
     * getBadgeById returns these four for badge ids 1, 3, 2 and 4, and returns the first for any
     * other id.
     */
    public static final int BADGE_STANDARD_NOT_ONLINE = R.drawable.ss99_avatar_badge_not_online_not_pro;
    public static final int BADGE_PREMIUM_NOT_ONLINE = R.drawable.ss99_avatar_badge_not_online_and_pro;
    public static final int BADGE_STANDARD_ONLINE = R.drawable.ss99_avatar_badge_online_not_pro;
    public static final int BADGE_PREMIUM_ONLINE = R.drawable.ss99_avatar_badge_online_and_pro;

    
    /**
     * Highest index that get reads from the avatar array; larger indexes are lowered to it.
     */
    public static int MAX_AVATAR = 100;
    
    /**
     * Uses BIG_MEASUREMENTS.
     */
    public Avatar(Context ctx, View v) {
        this.ctx = ctx;
        this.avatarPic = (ImageView) v.findViewById(R.id.avatarPic);
        this.avatarBadge = (ImageView) v.findViewById(R.id.avatarBadge);
        this.avatarProfile = (ImageView) v.findViewById(R.id.avatarProfilePic);
        setBigMeasurements();
    }

    /**
     * @param mesureModes BIG_MEASUREMENTS / SMALL_MEASUREMENTS / MEDIUM_MEASUREMENTS
     */
    public Avatar(Context ctx, View v, int mesureModes) {
        // A mode other than the three constants applies no sizes, leaving all of them at 0 and
        // measurementsMode at 1.
        this.ctx = ctx;
        this.avatarPic = (ImageView) v.findViewById(R.id.avatarPic);
        this.avatarBadge = (ImageView) v.findViewById(R.id.avatarBadge);
        this.avatarProfile = (ImageView) v.findViewById(R.id.avatarProfilePic);
        if (mesureModes == BIG_MEASUREMENTS) {
            this.setBigMeasurements();
        }
        if (mesureModes == SMALL_MEASUREMENTS) {
            this.setSmallMeasurements();
        }
        if (mesureModes == MEDIUM_MEASUREMENTS) {
            this.setMediumMeasurements();
        }
    }

    /**
     * The id is shown whatever its value, but an id below 100 is not stored, so any earlier stored
     * id stays in use for setProfilePic.
     */
    public void setAvatar(int avatarId) {
        if (avatarId >= 100) {
            this.avatarId = avatarId;
        }

        int r = getActive(ctx, avatarId);

        L.debug("*  "+ avatarWidth + " " + avatarHeight);

        Picasso.with(ctx).load(r).resize(avatarWidth, avatarHeight).into(this.avatarPic);
    }


    /**
     * getDimension returns pixels as a float, and adding 0.5 before the int cast rounds to the
     * nearest value, e.g. 47.6 becomes 48.
     */
    private void setBigMeasurements() {
        this.avatarWidth = (int) (ctx.getResources().getDimension(R.dimen.avatarWidthNeutral) + 0.5f);
        this.avatarHeight = (int) (ctx.getResources().getDimension(R.dimen.avatarHeight) + 0.5f);
        this.avatarProfileMeasurements = (int) (ctx.getResources().getDimension(R.dimen.avatarProfile) + 0.5f);
        this.badgeMeasurements = (int) (ctx.getResources().getDimension(R.dimen.badge) + 0.5f);
        L.debug("setBig  "+ avatarWidth + " " + avatarHeight);
        this.measurementsMode = BIG_MEASUREMENTS;
    }

    private void setSmallMeasurements() {
        this.avatarWidth = (int) (ctx.getResources().getDimension(R.dimen.avatarWidthSmallNeutral) + 0.5f);
        this.avatarHeight = (int) (ctx.getResources().getDimension(R.dimen.avatarHeightSmall) + 0.5f);
        this.avatarProfileMeasurements = (int) (ctx.getResources().getDimension(R.dimen.avatarProfileSmall) + 0.5f);
        this.badgeMeasurements = (int) (ctx.getResources().getDimension(R.dimen.badgeSmall) + 0.5f);
        L.debug("setSmall  "+ avatarWidth + " " + avatarHeight);
        this.measurementsMode = SMALL_MEASUREMENTS;
    }
    
    private void setMediumMeasurements() {
        this.avatarWidth = (int) (ctx.getResources().getDimension(R.dimen.avatarWidthMediumNeutral) + 0.5f);
        this.avatarHeight = (int) (ctx.getResources().getDimension(R.dimen.avatarHeightMedium) + 0.5f);
        this.avatarProfileMeasurements = (int) (ctx.getResources().getDimension(R.dimen.avatarProfileMedium) + 0.5f);
        this.badgeMeasurements = (int) (ctx.getResources().getDimension(R.dimen.badgeMedium) + 0.5f);
        L.debug("setMedium  "+ avatarWidth + " " + avatarHeight);
        this.measurementsMode = MEDIUM_MEASUREMENTS;
    }

    /**
     * Any value other than 2, 3 or 4, including 0 and negatives, gives standard not online.
     */
    public static int getBadgeById(int badgeId) {
        int r = BADGE_STANDARD_NOT_ONLINE;
        if (badgeId == 2) {
            r = BADGE_STANDARD_ONLINE;
        }
        if (badgeId == 3) {
            r = BADGE_PREMIUM_NOT_ONLINE;
        }
        if (badgeId == 4) {
            r = BADGE_PREMIUM_ONLINE;
        }
        return r;
    }

    /**
     * The badge is cleared first, so an id of 0 or less leaves it empty; a positive id loads a
     * square of badgeMeasurements pixels.
     */
    public void setBadge(int badgeId) {
        this.avatarBadge.setImageResource(android.R.color.transparent);
        if (badgeId > 0) {
            int r = getBadgeById(badgeId);
            Picasso.with(ctx).load(r).resize(this.badgeMeasurements, this.badgeMeasurements).into(this.avatarBadge);
        }
    }


    /**
     * Padding values are dp converted to pixels with the screen density, e.g. density 2.0 gives
     * (int)(2.0 * 2.0 + 0.5) = 4.
     */
    public void setProfilePic(final String file, final String username) {
        float scale = ctx.getResources().getDisplayMetrics().density;

        if (file == null || file.length() <= 0) {
            // the first digit of the avatar id tells the gender
            final int genderDigit = Integer.valueOf(String.valueOf(avatarId).substring(0, 1));
            if (genderDigit == 2) {
                Picasso.with(ctx).load(R.drawable.ss99_avatar_neutral_id_female).resize(this.avatarWidth, this.avatarHeight).into(this.avatarProfile);
            } else {
                Picasso.with(ctx).load(R.drawable.ss99_avatar_neutral_id_male).resize(this.avatarWidth, this.avatarHeight).into(this.avatarProfile);
            }
            // Big mode pads only the left edge; medium and small pad left and bottom by 2 dp each.
            if (measurementsMode == BIG_MEASUREMENTS) {
                this.avatarProfile.setPadding((int) (2.0f * scale + 0.5f), 0, 0, 0);
            } else if (measurementsMode == MEDIUM_MEASUREMENTS){
                this.avatarProfile.setPadding((int) (2.0f * scale + 0.5f), 0, 0, (int) (2.0f * scale + 0.5f));
            } else {
                this.avatarProfile.setPadding((int) (2.0f * scale + 0.5f), 0, 0, (int) (2.0f * scale + 0.5f));
            }
        } else {
        	// Every .jpg in the name becomes .png so the lookup matches the file saved after
        	// download, e.g. user u1 with p1.jpg gives jalsavan/u1/p1.png.
        	String pngFile = file.replace(".jpg", ".png");
        	final String profilePicName = "jalsavan"+File.separator+username+File.separator+pngFile;
            final String chatProfilePicName = "jalsavan"+File.separator+username+File.separator+"profile.png";
        	// A local copy under jalsavan/username is used when present; only otherwise is the
        	// picture downloaded.
        	File profilePic = Storage.retrieveFileFromExternalStorage(profilePicName);
            if(profilePic != null){
            	Picasso.with(ctx).load(profilePic).resize(this.avatarProfileMeasurements, this.avatarProfileMeasurements).into(this.avatarProfile);
            } else {

            	targetSave = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap loadedImage, Picasso.LoadedFrom from) {
                        L.debug("onBitmapLoadedAvatar:"+Environment
                                .getExternalStoragePublicDirectory(
                                        Environment.DIRECTORY_PICTURES)+File.separator+username+File.separator+file);
                        // store the downloaded picture locally, once for the chat and once under its own name
                        // The first save goes to the fixed name profile.png; the second goes to
                        // the picture's own name and its result is what gets displayed.
                        Storage.saveProfilePicToExternalStorage(loadedImage, "jalsavan"+File.separator+username, chatProfilePicName);
                        Picasso.with(ctx).load(Storage.saveProfilePicToExternalStorage(loadedImage, "jalsavan"+File.separator+username, profilePicName)).resize(avatarProfileMeasurements, avatarProfileMeasurements).into(avatarProfile);
                    }
                    // A failed download leaves the profile view as it was.
                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) { }
                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) { }
                };

                // keep a strong reference to the target while Picasso downloads the pic
                this.avatarProfile.setTag(targetSave);
                // The URL is built from the file name as given, not from the .png name used on
                // disk.
                Picasso.with(ctx).load(WebApi.getPicAvatar(file)).into(targetSave);
            }
            // Here padding depends only on big versus any other mode and has no bottom part,
            // unlike the no-file branch.
            if (measurementsMode == BIG_MEASUREMENTS) {
                this.avatarProfile.setPadding((int) (3.0f * scale + 0.5f), 0, 0, 0);
            }else {
                this.avatarProfile.setPadding((int) (2.0f * scale + 0.5f), 0, 0, 0);
            }
        }
    }

    /**
     * Before API 11 View.setAlpha is not available, so a zero-length AlphaAnimation with fillAfter
     * holds 0.65 opacity after it ends.
     */
    public void setInactive() {
        float p = 0.65f;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            AlphaAnimation alpha = new AlphaAnimation(p, p);
            alpha.setDuration(0);
            alpha.setFillAfter(true);
            this.avatarPic.startAnimation(alpha);
            this.avatarBadge.startAnimation(alpha);
            this.avatarProfile.startAnimation(alpha);
        } else {
            this.avatarPic.setAlpha(p);
            this.avatarBadge.setAlpha(p);
            this.avatarProfile.setAlpha(p);
        }
    }

    /**
     * The TypedArray is recycled after get has read from it, because it may not be used once
     * recycled.
     */
    public static int getActive(Context ctx, int id) {
        TypedArray imgs = ctx.getResources().obtainTypedArray(
                R.array.avatar);
        int returnRes = get(imgs, id);
        imgs.recycle();
        return returnRes;
    }

    /**
     * Returns the same drawable as getActive for every id.
     */
    public static int getInactive(Context ctx, int id) {
        return getActive(ctx, id);
    }

    private static int get(TypedArray imgs, int id) {
        if (id > 99) {
            // ids above 99 carry a leading prefix digit; the rest is the index
            String id2 = String.valueOf(id);
            int first = Integer.valueOf(id2.substring(0, 1));
            // For example 215 gives index 15, and 1000 gives 0 from "000".
            id = Integer.valueOf(id2.substring(1));
        }
        // With MAX_AVATAR at 100, id 2150 gives index 150, which is read as 100.
        if (id > MAX_AVATAR) {
            id = MAX_AVATAR;
        }
        // Returns 0 when the entry at that index is not a resource.
        return imgs.getResourceId(id, 0);
    }

}
