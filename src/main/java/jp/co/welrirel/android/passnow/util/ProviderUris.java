/*
 * Re-exposes the provider's files and thumbnails URIs as constants that implementing classes can
 * name directly.
 */
package jp.co.welrirel.android.passnow.util;

import android.net.Uri;

import jp.co.welrirel.android.passnow.provider.PassnowProvider;

public interface ProviderUris {

  Uri filesUri = PassnowProvider.filesUri;
  Uri thumbnailsUri = PassnowProvider.thumbnailsUri;
}
