// Stand-in for outside code: Glide's GlideBuilder as the app's Glide module uses it; g is its
// obfuscated decode-format field. Only the used member.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {

    public DecodeFormat g;
}
