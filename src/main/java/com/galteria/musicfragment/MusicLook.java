/*
 * Declares a Look subclass whose static string fields name the image files of the music look, and
 * whose constructor only passes the look's name on to Look.
 */
package com.galteria.musicfragment;

import com.galteria.looks.Look;

/*
 * Asset names of the music look.
 */
public class MusicLook extends Look {
    /**
     * MusicFragment matches this same file name in onAssetUpdated to set its root background; none
     * of the other names below are in its getAssetNames list.
     */
    public static String MUSIC_BG = "music_bg.png";
    public static String MUSIC_ACTION_ICON_LEFT = "music_action_icon_left.png";
    public static String MUSIC_ACTION_ICON_RIGHT = "music_action_icon_right.png";
    public static String MUSIC_ICON_BG = "music_icon_bg.png";
    public static String MUSIC_ICON_PREVIOUS = "icon_music_previous.png";
    public static String MUSIC_ICON_NEXT = "icon_music_next.png";
    public static String MUSIC_ICON_PLAY = "icon_music_play.png";
    public static String MUSIC_ICON_PAUSE = "icon_music_pause.png";
    public static String MUSIC_VOLUME_EMPTY = "music_vol_empty.png";
    public static String MUSIC_VOLUME_FILLED = "music_vol_filled.png";
    public static String MUSIC_ICON_VOL_UP = "icon_music_volume_up.png";
    public static String MUSIC_ICON_VOL_DOWN = "icon_music_volume_down.png";

    public MusicLook(String name) { super(name); }
}
