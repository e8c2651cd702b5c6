package com.telnelia.cuxiaopeiyin.ui.tts;

/**
 * A paid background-music item waiting to be unlocked with coins: its price, where it comes from
 * (the music store or a local import), the request sequence and the music id recorded after the
 * unlock. TTsSettingsActivity2$5 and $5$1 read and change it.
 */
class AnchorSelectCallback {

    enum SourceType {
        Store, Local
    }

    int coinPrice;
    SourceType sourceType;
    String seq;
    String musicId;
}
