// Stand-in for outside code: Glide's module interface under its obfuscated name
// com.bumptech.glide.d.a; a(GlideBuilder) applies the module's options. Only the called member.
package com.bumptech.glide.d;

import com.bumptech.glide.GlideBuilder;

public interface a {

    void a(GlideBuilder builder);
}
