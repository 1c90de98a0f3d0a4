// Stand-in for outside code: Glide's DecodeFormat. Only the used constant.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888
}
