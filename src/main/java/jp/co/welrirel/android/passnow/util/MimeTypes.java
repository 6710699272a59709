/*
 * Sorts MIME types into numeric display categories by testing them, in a fixed order, against the
 * category arrays. A wildcard type is first replaced by the type derived from the file path, when
 * that lookup returns one. Otherwise the wildcard is matched by prefix against each category. A
 * small extension table maps file extensions back to MIME types.
 */
package jp.co.welrirel.android.passnow.util;

import android.graphics.Bitmap;

/**
 * MIMEタイプ関連クラス
 * 
 */
public class MimeTypes {
  
  /**
   * Each array is one category tested by classifyMimeType. An exact type matches only when spelled
   * the same, case included.
   */
  public static final String[] imageMimeTypes = {"image/jpeg", "image/gif", "image/png",
          "image/x-ms-bmp", "image/vnd.wap.wbmp", "image/webp"};
  public static final String[] videoMimeTypes = {"video/mp4", "video/x-ms-wmv", "video/x-ms-asf",
          "video/x-matroska", "video/mp2ts", "video/webm", "video/3gpp", "video/3gpp2"};
  public static final String[] audioMimeTypes = {"audio/amr", "audio/amr-wb", "audio/mp4",
          "audio/mpeg", "audio/x-ms-wma", "audio/x-wma-drm", "audio/x-wma-10-professional", "audio/aac", "audio/midi",
          "audio/x-midi", "audio/mid", "audio/x-mid", "application/ogg", "audio/ogg",
          "audio/imelody", "audio/x-wav", "audio/sp-midi", "audio/x-kddi-chaku",
          "audio/flac", "audio/aac-adts"};
  public static final String[] wordMimeTypes = {"application/msword",
      "application/vnd.openxmlformats-officedocument.wordprocessingml.document"};
  public static final String[] excelMimeTypes = {"application/vnd.ms-excel",
      "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
  public static final String[] powerpointMimeTypes = {"application/vnd.ms-powerpoint", "application/mspowerpoint",
      "application/vnd.openxmlformats-officedocument.presentationml.presentation"};
  public static final String[] pdfMimeTypes = {"application/pdf"};
  public static final String[] textMimeTypes = {"text/plain", "text/comma-separated-values"};
  public static final String[] plainTextMimeTypes = {"text/plain"};

  // 拡張子とMIMEタイプの対応表（先頭要素がnullの行で終端）
  public static final String[][] extensionMimeTypes = new String[][]{new String[]{"image/webp", "webp"}, new String[]{null, null}};

  /**
   * Mime Typeから、表示区分を取得する。
   * 
   * @param aMimeType マイムタイプ
   * @param aBitmap ビットマップ
   * @param aFilePath ファイルパス
   * @return 指定Mime Typeを表す表示区分
   */
  public static int classifyMimeType(String aMimeType, Bitmap aBitmap, String aFilePath) {
    String mimeType = aMimeType != null ? aMimeType : "*/*";
    if (mimeType.endsWith("*") && aFilePath != null) {
      String extMimeType = FileUtils.getMimeType(aFilePath);
      if (extMimeType != null) {
        mimeType = extMimeType;
      }
    }
    // 0 means no category matched. Order settles overlaps: "text/plain" is in both text lists, so
    // it gets 13 when a path is given, and otherwise falls through to 1, or to 2 when a bitmap is
    // present.
    int viewType = 0;
    if (matchesMimeType(mimeType, imageMimeTypes)) {
      viewType = 3;
    } else if (matchesMimeType(mimeType, videoMimeTypes)) {
      viewType = 5;
    } else if (matchesMimeType(mimeType, audioMimeTypes)) {
      viewType = 7;
    } else if (matchesMimeType(mimeType, wordMimeTypes)) {
      viewType = 9;
    } else if (matchesMimeType(mimeType, excelMimeTypes)) {
      viewType = 10;
    } else if (matchesMimeType(mimeType, powerpointMimeTypes)) {
      viewType = 11;
    } else if (matchesMimeType(mimeType, pdfMimeTypes)) {
      viewType = 12;
    } else if (matchesMimeType(mimeType, textMimeTypes) && aFilePath != null) {
      viewType = 13;
    } else if (matchesMimeType(mimeType, plainTextMimeTypes)) {
      viewType = aBitmap != null ? 2 : 1;
    }
    return viewType;
  }

  public static String getMimeTypeForExtension(String anExtension) {
    String[] row;
    int i = 0;
    // Walks rows until the one whose first element is null, so that terminator row must stay last
    // or the index runs past the array. Matching is exact and case-sensitive: "webp" gives
    // "image/webp", while "WEBP" gives null.
    while ((row = extensionMimeTypes[i])[0] != null) {
      if (row[1].equals(anExtension)) {
        return row[0];
      }
      ++i;
    }
    return null;
  }

  public static boolean matchesMimeType(String aMimeType, String[] aTypes) {
    boolean match = false;
    if (aMimeType.endsWith("*")) {
      String prefix = aMimeType.substring(0, aMimeType.lastIndexOf("*"));
      if (!prefix.startsWith("application")) {
        for (int i = 0; i < aTypes.length; ++i) {
          if (aTypes[i].indexOf(prefix) != -1) {
            match = true;
            break;
          }
        }
      }
    } else {
      for (int i = 0; i < aTypes.length; ++i) {
        if (aMimeType.equals(aTypes[i])) {
          match = true;
          break;
        }
      }
    }
    return match;
  }
}
