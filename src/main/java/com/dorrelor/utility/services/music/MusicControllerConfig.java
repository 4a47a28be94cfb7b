/*
 * Fixed defaults: the music cover resource id and whether covers are cropped.
 */
package com.dorrelor.utility.services.music;

import com.dorrelor.explorer.R;

public class MusicControllerConfig {
    public static final int DEFAULT_MUSIC_COVER_ID = R.mipmap.ic_music_cover;
    public static final boolean CROP_MUSIC_COVER = true;
}
