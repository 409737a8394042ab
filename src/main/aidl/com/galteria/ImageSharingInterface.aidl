package com.galteria;

import android.content.Intent;

/**
 * The companion app's look images: for a look and mode, one content URI per image name. The reply
 * carries the names in the String[] extra "image_identifiers" and their URIs, in the same order,
 * in the Parcelable[] extra "image_uris".
 */
interface ImageSharingInterface {
    Intent getImagesUri(String look, String mode, in List<String> names);
}
